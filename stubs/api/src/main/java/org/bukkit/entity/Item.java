// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.Item: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item lying on the ground. */
public interface Item extends Entity {

    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
