// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Projectile: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
