// Stand-in for the Bukkit/Paper server API type org.bukkit.scoreboard.Scoreboard: only the members SentientMobs and bStats call.
package org.bukkit.scoreboard;

public interface Scoreboard {

    Team getTeam(String name);

    /** @throws IllegalArgumentException when a team of that name exists */
    Team registerNewTeam(String name);
}
