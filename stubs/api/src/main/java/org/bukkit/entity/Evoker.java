// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Evoker: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Evoker extends Raider {
}
