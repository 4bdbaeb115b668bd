// Stand-in for the Bukkit/Paper server API type org.bukkit.block.DoubleChest: only the members SentientMobs and bStats call.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The holder of a double chest's inventory; each half's block state is a Chest. */
public class DoubleChest implements InventoryHolder {

    private final Inventory inventory;
    private final InventoryHolder leftSide;
    private final InventoryHolder rightSide;

    public DoubleChest(Inventory inventory, InventoryHolder leftSide, InventoryHolder rightSide) {
        this.inventory = inventory;
        this.leftSide = leftSide;
        this.rightSide = rightSide;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The half whose slots come first in the inventory. */
    public InventoryHolder getLeftSide() {
        return leftSide;
    }

    /** The other half. */
    public InventoryHolder getRightSide() {
        return rightSide;
    }
}
