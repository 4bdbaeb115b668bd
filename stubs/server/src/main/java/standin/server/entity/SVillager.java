// Stand-in for the Paper server: a villager (org.bukkit.entity.Villager): profession, inventory, trades, sleep.
package standin.server.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.MerchantRecipe;

import standin.server.StandInServer;
import standin.server.inventory.SInventory;

public final class SVillager extends SMob implements Villager {

    private volatile Profession profession = Profession.NONE;
    private final SInventory inventory = new SInventory(8, this);
    private volatile List<MerchantRecipe> recipes = new ArrayList<>();

    SVillager(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location) {
        super(server, kind, entityId, uuid, location);
    }

    @Override
    public Profession getProfession() {
        return profession;
    }

    @Override
    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    /**
     * Always 1 here, whereas on Paper a villager's level runs from 1 to 5 and can change.
     */
    @Override
    public int getVillagerLevel() {
        return 1;
    }

    /** Lies down on the bed at the location. */
    @Override
    public boolean sleep(Location location) {
        if (sleeping || !location.getBlock().getType().name().endsWith("_BED")) return false;
        teleport(location.clone().add(0.5, 0.5625, 0.5));
        sleeping = true;
        getPathfinder().stopPathfinding();
        return true;
    }

    @Override
    public void wakeup() {
        if (!sleeping) {
            throw new IllegalStateException("Cannot wake up if not sleeping");
        }
        sleeping = false;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public List<MerchantRecipe> getRecipes() {
        return new ArrayList<>(recipes);
    }

    @Override
    public void setRecipes(List<MerchantRecipe> recipes) {
        this.recipes = new ArrayList<>(recipes);
    }

    @Override
    protected void describeMore(StringBuilder line) {
        super.describeMore(line);
        line.append(" profession=").append(profession);
        if (sleeping) line.append(" sleeping");
        String items = inventory.describe();
        if (!items.equals("empty")) line.append(" carries=[").append(items).append(']');
    }

    @Override
    public Map<String, Object> save() {
        Map<String, Object> out = super.save();
        out.put("profession", profession.name());
        return out;
    }

    @Override
    public void load(Map<?, ?> saved) {
        super.load(saved);
        if (saved.get("profession") != null) profession = Profession.valueOf(String.valueOf(saved.get("profession")));
    }
}
