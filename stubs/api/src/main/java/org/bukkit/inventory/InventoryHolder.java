// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.InventoryHolder: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
