// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Ageable: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Ageable extends Mob {

    boolean isAdult();
}
