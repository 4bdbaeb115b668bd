// Stand-in for the Paper server: the trade window: two ingredient slots and the result slot.
package standin.server.inventory;

import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantInventory;
import org.bukkit.inventory.MerchantRecipe;

public final class SMerchantInventory extends SInventory implements MerchantInventory {

    private final Merchant merchant;
    private volatile int selected = -1;

    public SMerchantInventory(Merchant merchant) {
        super(3, null);
        this.merchant = merchant;
    }

    @Override
    public Merchant getMerchant() {
        return merchant;
    }

    public void select(int index) {
        selected = index;
    }

    @Override
    public MerchantRecipe getSelectedRecipe() {
        int index = selected;
        return index < 0 || index >= merchant.getRecipes().size() ? null : merchant.getRecipes().get(index);
    }
}
