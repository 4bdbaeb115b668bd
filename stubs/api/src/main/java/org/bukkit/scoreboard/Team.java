// Stand-in for the Bukkit/Paper server API type org.bukkit.scoreboard.Team: only the members SentientMobs and bStats call.
package org.bukkit.scoreboard;

import org.bukkit.ChatColor;

/** Entries are player names and entity UUIDs as text. */
public interface Team {

    void setColor(ChatColor color);

    void addEntry(String entry);

    boolean removeEntry(String entry);
}
