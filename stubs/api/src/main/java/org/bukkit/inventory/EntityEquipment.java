// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.EntityEquipment: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

public interface EntityEquipment {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    ItemStack getHelmet();
}
