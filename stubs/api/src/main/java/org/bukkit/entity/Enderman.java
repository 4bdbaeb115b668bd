// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Enderman: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Enderman extends Monster {
}
