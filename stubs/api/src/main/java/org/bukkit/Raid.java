// Stand-in for the Bukkit/Paper server API type org.bukkit.Raid: only the members SentientMobs and bStats call.
package org.bukkit;

public interface Raid {

    Location getLocation();

    RaidStatus getStatus();

    enum RaidStatus {
        ONGOING,
        VICTORY,
        LOSS,
        STOPPED
    }
}
