// Stand-in for the Bukkit/Paper server API type org.bukkit.Chunk: only the members SentientMobs and bStats call.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {

    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    BlockState[] getTileEntities();
}
