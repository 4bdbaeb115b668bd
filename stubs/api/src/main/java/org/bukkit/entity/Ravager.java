// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Ravager: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Ravager extends Raider {
}
