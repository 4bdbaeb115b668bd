// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.MerchantRecipe: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores result, up to two ingredients and uses. Unlike Bukkit, it offers no getters for the
 * experience flag, villager experience or price multiplier, so values set there cannot be read
 * back.
 */
public class MerchantRecipe {

    private final ItemStack result;
    private final List<ItemStack> ingredients = new ArrayList<>();
    private int uses;
    private final int maxUses;
    private boolean experienceReward;
    private int villagerExperience;
    private float priceMultiplier;

    public MerchantRecipe(ItemStack result, int maxUses) {
        this.result = result.clone();
        this.maxUses = maxUses;
    }

    public ItemStack getResult() {
        return result.clone();
    }

    /** At most two ingredients, as in the game. */
    public void addIngredient(ItemStack item) {
        if (ingredients.size() >= 2) {
            throw new IllegalArgumentException("A merchant recipe has at most two ingredients");
        }
        ingredients.add(item.clone());
    }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack item : ingredients) {
            copy.add(item.clone());
        }
        return copy;
    }

    public int getUses() {
        return uses;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void setExperienceReward(boolean flag) {
        this.experienceReward = flag;
    }

    public void setVillagerExperience(int villagerExperience) {
        this.villagerExperience = villagerExperience;
    }

    public void setPriceMultiplier(float priceMultiplier) {
        this.priceMultiplier = priceMultiplier;
    }
}
