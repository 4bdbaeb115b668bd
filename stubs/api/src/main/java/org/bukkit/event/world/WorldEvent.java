// Stand-in for the Bukkit/Paper server API type org.bukkit.event.world.WorldEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.world;

import org.bukkit.World;

public abstract class WorldEvent extends org.bukkit.event.Event {

    private final World world;

    protected WorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
