// Stand-in for the Bukkit/Paper server API type org.bukkit.plugin.PluginManager: only the members SentientMobs and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the event's handlers in priority order; a handler that throws is logged and skipped. */
    void callEvent(Event event);
}
