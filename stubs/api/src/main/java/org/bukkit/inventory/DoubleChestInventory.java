// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.DoubleChestInventory: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

public interface DoubleChestInventory extends Inventory {

    Inventory getLeftSide();
}
