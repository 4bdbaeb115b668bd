// Stand-in for the Paper server: an open window: a top inventory over the player's own.
package standin.server.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class SView implements InventoryView {

    private final Inventory top;
    private final HumanEntity player;

    public SView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    /** Raw slots after the top inventory are the player's: main slots 9..35, then the hot bar 0..8. */
    @Override
    public ItemStack getItem(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return top.getItem(rawSlot);
        }
        return player.getInventory().getItem((rawSlot - top.getSize() + 9) % 36);
    }
}
