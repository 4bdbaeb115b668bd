// Stand-in for the Paper server: the main scoreboard and its teams (org.bukkit.scoreboard).
package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public final class SScoreboard implements Scoreboard, ScoreboardManager {

    private final Map<String, STeam> teams = new ConcurrentHashMap<>();

    static final class STeam implements Team {
        private final String name;
        private final Set<String> entries = ConcurrentHashMap.newKeySet();

        STeam(String name) {
            this.name = name;
        }

        /**
         * The colour is ignored and not stored, unlike Bukkit, where the team keeps it.
         */
        @Override
        public void setColor(ChatColor color) {
        }

        @Override
        public void addEntry(String entry) {
            entries.add(entry);
        }

        @Override
        public boolean removeEntry(String entry) {
            return entries.remove(entry);
        }
    }

    @Override
    public Scoreboard getMainScoreboard() {
        // The manager and the main scoreboard are one object here, unlike Bukkit.
        return this;
    }

    @Override
    public Team getTeam(String name) {
        return teams.get(name);
    }

    @Override
    public Team registerNewTeam(String name) {
        STeam team = new STeam(name);
        if (teams.putIfAbsent(name, team) != null) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        return team;
    }

    /** The team holding the entry (a player name or an entity UUID), or null. */
    String teamOf(String entry) {
        for (STeam team : teams.values()) {
            if (team.entries.contains(entry)) return team.name;
        }
        return null;
    }
}
