// Stand-in for the Bukkit/Paper server API type org.bukkit.configuration.ConfigurationSection: only the members SentientMobs and bStats call.
package org.bukkit.configuration;

import java.util.Set;

/** A section of a configuration: paths are keys joined by '.'. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    ConfigurationSection getConfigurationSection(String path);

    String getString(String path);
}
