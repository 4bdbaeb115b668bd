// Stand-in for the Bukkit/Paper server API type org.bukkit.command.CommandSender: only the members SentientMobs and bStats call.
// As on Paper, a sender is an Adventure Audience, so sendMessage(Component) reaches it.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
