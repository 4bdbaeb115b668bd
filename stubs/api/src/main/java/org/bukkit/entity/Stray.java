// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Stray: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public interface Stray extends AbstractSkeleton {
}
