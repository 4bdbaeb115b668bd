// Stand-in for the Paper server: an inventory of item slots (chests, villagers, players, merchants).
package standin.server.inventory;

import java.util.HashMap;
import java.util.StringJoiner;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots hold the live stacks: a stack returned by getItem or getContents changes the inventory when
 * its amount is changed, as on the real server; a stack of AIR or of no items is an empty slot.
 */
public class SInventory implements Inventory {

    private final ItemStack[] slots;
    private final InventoryHolder holder;

    public SInventory(int size, InventoryHolder holder) {
        this.slots = new ItemStack[size];
        this.holder = holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        synchronized (slots) {
            ItemStack item = slots[index];
            return empty(item) ? null : item;
        }
    }

    @Override
    public void setItem(int index, ItemStack item) {
        synchronized (slots) {
            // The given stack itself is stored, so later changes to it show in the slot; the real
            // server stores a copy.
            slots[index] = empty(item) ? null : item;
        }
    }

    static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here, whereas the real server throws IllegalArgumentException
            // for it.
            if (empty(item)) continue;
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                ItemStack present = getItem(slot);
                if (present != null && present.isSimilar(item) && present.getAmount() < max) {
                    int moved = Math.min(remaining, max - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < getSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    int moved = Math.min(remaining, max);
                    ItemStack stack = item.clone();
                    stack.setAmount(moved);
                    setItem(slot, stack);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** Takes up to amount of the material out; returns how many were taken. */
    public int take(Material material, int amount) {
        int taken = 0;
        for (int slot = 0; slot < getSize() && taken < amount; slot++) {
            ItemStack present = getItem(slot);
            if (present != null && present.getType() == material) {
                int moved = Math.min(amount - taken, present.getAmount());
                present.setAmount(present.getAmount() - moved);
                if (present.getAmount() <= 0) setItem(slot, null);
                taken += moved;
            }
        }
        return taken;
    }

    public int count(Material material) {
        int count = 0;
        for (ItemStack item : getContents()) {
            if (item != null && item.getType() == material) count += item.getAmount();
        }
        return count;
    }

    /** "16 BREAD, 32 WHEAT_SEEDS" with equal items added up, or "empty". */
    public String describe() {
        java.util.Map<Material, Integer> totals = new java.util.LinkedHashMap<>();
        for (ItemStack item : getContents()) {
            if (item != null) totals.merge(item.getType(), item.getAmount(), Integer::sum);
        }
        if (totals.isEmpty()) return "empty";
        StringJoiner text = new StringJoiner(", ");
        totals.forEach((material, amount) -> text.add(amount + " " + material));
        return text.toString();
    }
}
