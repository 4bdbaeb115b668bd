// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.ItemStack: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;

/**
 * Holds only a type and an amount, with no item meta, so isSimilar and equals compare the type
 * alone plus the amount; Bukkit's also compare meta.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** Same item, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type;
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && isSimilar(other) && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }
}
