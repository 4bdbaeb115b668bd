// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.HumanEntity: only the members SentientMobs and bStats call.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {

    PlayerInventory getInventory();

    InventoryView openMerchant(Merchant merchant, boolean force);
}
