// Stand-in for the Paper server: what a mob holds and wears.
package standin.server.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public final class SEquipment implements EntityEquipment {

    private volatile ItemStack mainHand;
    private volatile ItemStack offHand;
    private volatile ItemStack helmet;

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    private static ItemStack copy(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    @Override
    public ItemStack getItemInMainHand() {
        // Returns the held stack itself, so changing the returned stack changes the equipment; the
        // real server hands back a copy.
        return orAir(mainHand);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        mainHand = copy(item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(offHand);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        offHand = copy(item);
    }

    @Override
    public ItemStack getHelmet() {
        return orAir(helmet);
    }

    public void setHelmet(ItemStack item) {
        helmet = copy(item);
    }
}
