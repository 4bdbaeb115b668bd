// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Mob: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public interface Mob extends LivingEntity {

    void setTarget(LivingEntity target);

    LivingEntity getTarget();

    /** Paper: the mob's pathfinder. */
    Pathfinder getPathfinder();
}
