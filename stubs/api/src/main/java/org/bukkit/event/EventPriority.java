// Stand-in for the Bukkit/Paper server API type org.bukkit.event.EventPriority: only the members SentientMobs and bStats call.
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
