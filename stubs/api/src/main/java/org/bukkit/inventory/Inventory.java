// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.Inventory: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Fills matching stacks, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A copy of the slots; empty slots are null. */
    ItemStack[] getContents();

    InventoryHolder getHolder();
}
