// Stand-in for the Bukkit/Paper server API type org.bukkit.plugin.InvalidPluginException: only the members SentientMobs and bStats call.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
