// Stand-in for the Bukkit/Paper server API type org.bukkit.GameMode: only the members SentientMobs and bStats call.
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
