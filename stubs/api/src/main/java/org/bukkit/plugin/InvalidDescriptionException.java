// Stand-in for the Bukkit/Paper server API type org.bukkit.plugin.InvalidDescriptionException: only the members SentientMobs and bStats call.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message) {
        super(message);
    }
}
