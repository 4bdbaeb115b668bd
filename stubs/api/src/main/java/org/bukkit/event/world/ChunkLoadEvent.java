// Stand-in for the Bukkit/Paper server API type org.bukkit.event.world.ChunkLoadEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends WorldEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Chunk chunk;

    public ChunkLoadEvent(Chunk chunk) {
        super(chunk.getWorld());
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
