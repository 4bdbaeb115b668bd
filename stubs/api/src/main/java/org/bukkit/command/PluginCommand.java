// Stand-in for the Bukkit/Paper server API type org.bukkit.command.PluginCommand: only the members SentientMobs and bStats call.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml; the server runs it through the executor set here. */
public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
