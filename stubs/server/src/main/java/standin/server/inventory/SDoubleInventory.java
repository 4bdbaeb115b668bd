// Stand-in for the Paper server: the 54 slots of a double chest, the RIGHT half's first.
package standin.server.inventory;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class SDoubleInventory extends SInventory {

    private final SInventory first;
    private final SInventory second;

    public SDoubleInventory(SInventory first, SInventory second, InventoryHolder holder) {
        super(0, holder);
        this.first = first;
        this.second = second;
    }

    @Override
    public int getSize() {
        return first.getSize() + second.getSize();
    }

    @Override
    public ItemStack getItem(int index) {
        return index < first.getSize() ? first.getItem(index) : second.getItem(index - first.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < first.getSize()) first.setItem(index, item);
        else second.setItem(index - first.getSize(), item);
    }
}
