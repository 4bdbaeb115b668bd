// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Zombie: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Zombie extends Monster, Ageable {
}
