// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Tameable: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Tameable extends Animals {

    boolean isTamed();
}
