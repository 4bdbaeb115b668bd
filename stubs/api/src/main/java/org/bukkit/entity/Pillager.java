// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Pillager: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Pillager extends Raider {
}
