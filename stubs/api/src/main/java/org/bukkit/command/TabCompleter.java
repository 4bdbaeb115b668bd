// Stand-in for the Bukkit/Paper server API type org.bukkit.command.TabCompleter: only the members SentientMobs and bStats call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
