// Stand-in for the Paper server: a player's 36 slots and off hand; the main hand is slot 0.
package standin.server.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class SPlayerInventory extends SInventory implements PlayerInventory {

    private ItemStack offHand;

    public SPlayerInventory(InventoryHolder holder) {
        super(36, holder);
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return empty(offHand) ? new ItemStack(Material.AIR) : offHand;
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return getItemInMainHand();
    }
}
