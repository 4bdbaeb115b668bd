// Stand-in for the Bukkit/Paper server API type org.bukkit.WorldBorder: only the members SentientMobs and bStats call.
package org.bukkit;

public interface WorldBorder {

    boolean isInside(Location location);
}
