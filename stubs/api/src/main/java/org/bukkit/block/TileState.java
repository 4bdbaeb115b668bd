// Stand-in for the Bukkit/Paper server API type org.bukkit.block.TileState: only the members SentientMobs and bStats call.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataHolder;

public interface TileState extends BlockState, PersistentDataHolder {
}
