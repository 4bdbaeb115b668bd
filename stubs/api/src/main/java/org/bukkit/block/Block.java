// Stand-in for the Bukkit/Paper server API type org.bukkit.block.Block: only the members SentientMobs and bStats call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    /** A snapshot of the block; changes to it apply only on update(). */
    BlockState getState();

    Block getRelative(int modX, int modY, int modZ);

    Block getRelative(BlockFace face);

    Block getRelative(BlockFace face, int distance);

    Biome getBiome();

    byte getLightLevel();

    byte getLightFromSky();

    boolean isLiquid();

    boolean isPassable();
}
