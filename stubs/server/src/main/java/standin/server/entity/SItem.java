// Stand-in for the Paper server: an item lying on the ground (org.bukkit.entity.Item).
package standin.server.entity;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

import standin.server.StandInServer;

public final class SItem extends SEntity implements Item {

    private volatile ItemStack stack = new ItemStack(Material.STONE);

    SItem(StandInServer server, Kinds.Kind kind, int entityId, UUID uuid, Location location) {
        super(server, kind, entityId, uuid, location);
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    @Override
    protected void describeMore(StringBuilder line) {
        line.append(" item=").append(stack.getAmount()).append(' ').append(stack.getType());
    }

    @Override
    public Map<String, Object> save() {
        Map<String, Object> out = super.save();
        out.put("item", stack.getType().name() + " " + stack.getAmount());
        return out;
    }

    @Override
    public void load(Map<?, ?> saved) {
        super.load(saved);
        String[] item = String.valueOf(saved.get("item")).split(" ");
        stack = new ItemStack(Material.valueOf(item[0]), Integer.parseInt(item[1]));
    }
}
