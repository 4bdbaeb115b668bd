// Stand-in for the Bukkit/Paper server API type org.bukkit.command.Command: only the members SentientMobs and bStats call.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
