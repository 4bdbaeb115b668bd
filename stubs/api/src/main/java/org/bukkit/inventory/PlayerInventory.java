// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.PlayerInventory: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    ItemStack getItem(EquipmentSlot slot);
}
