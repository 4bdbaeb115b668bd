// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.IronGolem: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface IronGolem extends Mob {

    void setPlayerCreated(boolean playerCreated);
}
