// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.MerchantInventory: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

public interface MerchantInventory extends Inventory {

    Merchant getMerchant();

    MerchantRecipe getSelectedRecipe();
}
