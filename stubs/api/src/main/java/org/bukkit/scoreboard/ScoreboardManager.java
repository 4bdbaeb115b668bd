// Stand-in for the Bukkit/Paper server API type org.bukkit.scoreboard.ScoreboardManager: only the members SentientMobs and bStats call.
package org.bukkit.scoreboard;

public interface ScoreboardManager {

    Scoreboard getMainScoreboard();
}
