// Stand-in for the Bukkit/Paper server API type org.bukkit.projectiles.ProjectileSource: only the members SentientMobs and bStats call.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
