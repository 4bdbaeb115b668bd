// Stand-in for the Bukkit/Paper server API type org.bukkit.command.CommandExecutor: only the members SentientMobs and bStats call.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
