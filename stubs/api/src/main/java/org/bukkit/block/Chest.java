// Stand-in for the Bukkit/Paper server API type org.bukkit.block.Chest: only the members SentientMobs and bStats call.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Chest extends TileState, InventoryHolder {
}
