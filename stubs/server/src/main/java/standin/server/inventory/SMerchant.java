// Stand-in for the Paper server: a merchant made by Bukkit.createMerchant.
package standin.server.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public class SMerchant implements Merchant {

    private final String title;
    private volatile List<MerchantRecipe> recipes = new ArrayList<>();

    public SMerchant(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }
}
