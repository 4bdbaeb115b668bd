// Stand-in for the Bukkit/Paper server API type org.bukkit.configuration.InvalidConfigurationException: only the members SentientMobs and bStats call.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
