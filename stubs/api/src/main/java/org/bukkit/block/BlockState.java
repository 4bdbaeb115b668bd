// Stand-in for the Bukkit/Paper server API type org.bukkit.block.BlockState: only the members SentientMobs and bStats call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {

    Block getBlock();

    Material getType();

    World getWorld();

    Location getLocation();

    boolean update();

    boolean update(boolean force, boolean applyPhysics);
}
