// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.Merchant: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

import java.util.List;

public interface Merchant {

    List<MerchantRecipe> getRecipes();

    void setRecipes(List<MerchantRecipe> recipes);
}
