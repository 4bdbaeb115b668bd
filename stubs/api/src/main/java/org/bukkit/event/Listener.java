// Stand-in for the Bukkit/Paper server API type org.bukkit.event.Listener: only the members SentientMobs and bStats call.
package org.bukkit.event;

public interface Listener {
}
