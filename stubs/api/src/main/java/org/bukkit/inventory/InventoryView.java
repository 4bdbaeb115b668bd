// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.InventoryView: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open window: the top inventory (chest, merchant) over the player's own. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** The item in a raw slot: top inventory first, then the player's. */
    ItemStack getItem(int rawSlot);
}
