// Stand-in for the Bukkit/Paper server API type org.bukkit.block.Biome: only the members SentientMobs and bStats call.
// The stand-in world is all PLAINS.
package org.bukkit.block;

public enum Biome {
    PLAINS
}
