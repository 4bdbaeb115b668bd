// Stand-in for the Bukkit/Paper server API type org.bukkit.block.DoubleChest: only the members SentientMobs and bStats call.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory (no Chest); its halves' holders are the chests. */
public class DoubleChest implements InventoryHolder {

    private final DoubleChestInventory inventory;

    public DoubleChest(DoubleChestInventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryHolder getLeftSide() {
        return inventory.getLeftSide().getHolder();
    }
}
