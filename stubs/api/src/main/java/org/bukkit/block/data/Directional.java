// Stand-in for the Bukkit/Paper server API type org.bukkit.block.data.Directional: only the members SentientMobs and bStats call.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {

    BlockFace getFacing();
}
