// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Raider: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Raider extends Monster {

    boolean isPatrolLeader();
}
