// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Vindicator: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Vindicator extends Raider {
}
