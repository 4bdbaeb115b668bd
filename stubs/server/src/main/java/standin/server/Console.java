// Stand-in for the Paper server: the console verbs that a person (or a test) drives the server with.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.VillagerCareerChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;

import standin.server.entity.SEntity;
import standin.server.entity.SItem;
import standin.server.entity.SLivingEntity;
import standin.server.entity.SMob;
import standin.server.entity.SPlayer;
import standin.server.inventory.SInventory;
import standin.server.inventory.SMerchantInventory;
import standin.server.inventory.SView;
import standin.server.world.SBlockData;
import standin.server.world.SWorld;

/** Each line is a verb (see stubs/README.md) or else a command run as the console. */
final class Console {

    private final StandInServer server;

    Console(StandInServer server) {
        this.server = server;
    }

    void run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        String[] w = trimmed.split("\\s+");
        try {
            if (!verb(w, trimmed, line)) {
                server.dispatch(server.getConsoleSender(), trimmed);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException | ClassCastException e) {
            server.out("Cannot run '" + trimmed + "': " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
    }

    private SWorld world() {
        return server.world();
    }

    private Location at(String[] w, int from) {
        return new Location(world(), Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private static String rest(String line, int words) {
        String[] parts = line.split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private SPlayer player(String name) {
        SPlayer player = server.player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) throw new IllegalArgumentException("unknown material " + name);
        return material;
    }

    private boolean verb(String[] w, String line, String raw) {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "stop" -> server.stop();
            case "tick" -> {
                int n = Integer.parseInt(w[1]);
                for (int i = 0; i < n && server.isRunning(); i++) server.tick();
            }
            case "join" -> server.join(w[1], at(w, 2), w.length > 5 && w[5].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(w[1]));
            case "as" -> server.dispatch(player(w[1]), rest(line, 2));
            case "perm" -> {
                boolean value = w.length < 4 || Boolean.parseBoolean(w[3]);
                player(w[1]).permissions().put(w[2].toLowerCase(Locale.ROOT), value);
                server.out(w[1] + " " + w[2] + " = " + value);
            }
            case "summon" -> {
                SEntity entity = server.spawn(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)), at(w, 2));
                server.out("Summoned " + entity.getType() + " " + entity.getEntityId());
            }
            case "setblock" -> setBlock(w);
            case "block" -> server.out(world().describeBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
            case "time" -> {
                if (!w[1].equalsIgnoreCase("set")) throw new IllegalArgumentException("use time set <ticks>");
                // Only a number of ticks is accepted; vanilla /time set also takes day, noon,
                // night and midnight.
                world().setFullTime(Long.parseLong(w[2]));
                server.out("Time set to " + w[2]);
            }
            case "weather" -> {
                String kind = w[1].toLowerCase(Locale.ROOT);
                // Any word other than clear means rain, with no check and no duration; vanilla
                // /weather accepts only clear, rain and thunder.
                world().setWeather(!kind.equals("clear"), kind.equals("thunder"));
                server.out("Weather set to " + kind);
            }
            case "tp" -> {
                SEntity entity = server.target(w[1]);
                entity.teleport(at(w, 2));
                if (entity instanceof SPlayer player) server.loadChunksAround(player);
            }
            case "give" -> {
                SPlayer player = player(w[1]);
                // The stack replaces whatever is in the main hand; vanilla /give adds it to the
                // inventory and drops what does not fit.
                player.getInventory().setItemInMainHand(new ItemStack(material(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            }
            case "damage" -> {
                SEntity target = server.target(w[1]);
                SEntity source = w.length > 4 && w[3].equalsIgnoreCase("by") ? server.target(w[4]) : null;
                ((LivingEntity) target).damage(Double.parseDouble(w[2]), source);
            }
            case "target" -> ((SMob) server.target(w[1])).offerTarget((LivingEntity) server.target(w[2]));
            case "kill" -> ((LivingEntity) server.target(w[1])).damage(Float.MAX_VALUE);
            case "break" -> {
                SPlayer player = player(w[1]);
                Block block = world().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                BlockBreakEvent event = new BlockBreakEvent(block);
                server.getPluginManager().callEvent(event);
                // The block turns to air with no drops, even when the event leaves item drops on;
                // the real server then drops the block's items.
                if (!event.isCancelled()) block.setType(Material.AIR);
            }
            case "profession" -> {
                Villager villager = (Villager) server.target(w[1]);
                VillagerCareerChangeEvent event = new VillagerCareerChangeEvent(villager, Villager.Profession.valueOf(w[2].toUpperCase(Locale.ROOT)));
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) villager.setProfession(event.getProfession());
            }
            case "pickup" -> pickup(w);
            case "interact" -> {
                SPlayer player = player(w[1]);
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, server.target(w[2]), EquipmentSlot.HAND));
            }
            case "open" -> open(w);
            case "take", "put" -> move(w, w[0].equalsIgnoreCase("take"));
            case "close" -> {
                SPlayer player = player(w[1]);
                InventoryView view = player.getOpenView();
                if (view == null) throw new IllegalArgumentException(w[1] + " has nothing open");
                server.getPluginManager().callEvent(new InventoryCloseEvent(view));
                player.setOpenView(null);
            }
            case "trade" -> trade(player(w[1]), Integer.parseInt(w[2]), w.length > 3 && w[3].equalsIgnoreCase("shift"));
            case "list" -> list(w);
            case "effects" -> server.setEffects(w[1].equalsIgnoreCase("on"));
            case "tab" -> {
                // The words after "tab", trailing space kept: "tab sentientmobs " completes the first argument.
                String typed = raw.stripLeading().substring(3).stripLeading();
                List<String> completions = server.complete(server.getConsoleSender(), typed);
                server.out(completions.isEmpty() ? "(no completions)" : String.join(" ", completions));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void setBlock(String[] w) {
        SBlockData data = SBlockData.of(material(w[4]));
        for (int i = 5; i < w.length; i++) {
            String[] pair = w[i].split("=", 2);
            if (pair.length != 2 || !data.apply(pair[0].toLowerCase(Locale.ROOT), pair[1])) {
                throw new IllegalArgumentException(w[4] + " has no property " + w[i]);
            }
        }
        world().getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])).setBlockData(data);
    }

    private void pickup(String[] w) {
        SEntity entity = server.target(w[1]);
        ItemStack stack = new ItemStack(material(w[2]), Integer.parseInt(w[3]));
        SItem item = (SItem) server.dropItem(entity.getLocation(), stack);
        EntityPickupItemEvent event = new EntityPickupItemEvent((LivingEntity) entity, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !item.isValid()) return;
        if (entity instanceof InventoryHolder holder) {
            // Anything addItem cannot fit is lost, since the item entity is removed below
            // regardless; on the real server the remainder stays on the ground.
            holder.getInventory().addItem(item.getItemStack());
        } else if (entity instanceof SLivingEntity living) {
            living.getEquipment().setItemInMainHand(item.getItemStack());
        }
        item.remove();
    }

    private void open(String[] w) {
        SPlayer player = player(w[1]);
        Block block = world().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        PlayerInteractEvent interact = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block);
        server.getPluginManager().callEvent(interact);
        if (interact.isCancelled() || !(block.getState() instanceof InventoryHolder holder)) return;
        SView view = new SView(holder.getInventory(), player);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            player.setOpenView(view);
            server.out(player.getName() + " opened " + block.getType() + ": " + ((SInventory) holder.getInventory()).describe());
        }
    }

    /** Moves items between the open top inventory and the player's, after an InventoryClickEvent that may cancel it. */
    private void move(String[] w, boolean take) {
        SPlayer player = player(w[1]);
        InventoryView view = player.getOpenView();
        if (view == null) throw new IllegalArgumentException(w[1] + " has nothing open");
        Material material = material(w[2]);
        int count = Integer.parseInt(w[3]);
        SInventory from = (SInventory) (take ? view.getTopInventory() : player.getInventory());
        SInventory to = (SInventory) (take ? player.getInventory() : view.getTopInventory());
        int slot = 0;
        for (int i = 0; i < from.getSize(); i++) {
            ItemStack item = from.getItem(i);
            if (item != null && item.getType() == material) {
                slot = take ? i : view.getTopInventory().getSize() + (i + 27) % 36;
                break;
            }
        }
        InventoryClickEvent click = new InventoryClickEvent(view, slot);
        server.getPluginManager().callEvent(click);
        if (click.isCancelled()) return;
        int moved = from.take(material, count);
        to.addItem(new ItemStack(material, moved)).values().forEach(rest -> from.addItem(rest));
        server.out(player.getName() + (take ? " took " : " put ") + moved + " " + material);
    }

    /**
     * Puts the offer's ingredients from the player in the window and takes the result (InventoryClickEvent on the result slot).
     * A shift-click puts in up to a stack of each and repeats the trade while they cover it.
     */
    private void trade(SPlayer player, int offer, boolean shift) {
        if (!(player.getOpenView() instanceof SView view) || !(view.getTopInventory() instanceof SMerchantInventory window)) {
            throw new IllegalArgumentException(player.getName() + " has no trade window open");
        }
        List<MerchantRecipe> recipes = window.getMerchant().getRecipes();
        if (offer < 1 || offer > recipes.size()) throw new IllegalArgumentException("no offer " + offer);
        MerchantRecipe recipe = recipes.get(offer - 1);
        // The recipe's listed amounts are used; a real villager's price moves with demand and the
        // player's reputation, and a real trade also gives the villager experience.
        List<ItemStack> ingredients = new ArrayList<>(recipe.getIngredients());
        int times = shift ? Integer.MAX_VALUE : 1;
        for (ItemStack ingredient : ingredients) {
            if (player.getInventory().count(ingredient.getType()) < ingredient.getAmount()) {
                server.out(player.getName() + " lacks " + ingredient.getAmount() + " " + ingredient.getType());
                return;
            }
            times = Math.min(times, Math.min(64, player.getInventory().count(ingredient.getType())) / ingredient.getAmount());
        }
        window.select(offer - 1);
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack placed = ingredients.get(i).clone();
            placed.setAmount(placed.getAmount() * times);
            window.setItem(i, placed);
        }
        window.setItem(2, recipe.getResult());
        InventoryClickEvent click = new InventoryClickEvent(view, 2, shift);
        server.getPluginManager().callEvent(click);
        window.setItem(0, null);
        window.setItem(1, null);
        window.setItem(2, null);
        if (click.isCancelled() || recipe.getUses() >= recipe.getMaxUses()) {
            server.out(player.getName() + " could not trade");
            return;
        }
        for (int made = 0; made < times && recipe.getUses() < recipe.getMaxUses(); made++) {
            for (ItemStack ingredient : ingredients) player.getInventory().take(ingredient.getType(), ingredient.getAmount());
            player.getInventory().addItem(recipe.getResult());
            recipe.setUses(recipe.getUses() + 1);
            server.out(player.getName() + " traded for " + recipe.getResult().getAmount() + " " + recipe.getResult().getType());
        }
    }

    private void list(String[] w) {
        Location center = w.length >= 5 ? at(w, 1) : null;
        double radius = w.length >= 5 ? Double.parseDouble(w[4]) : 0;
        List<SEntity> entities = new ArrayList<>(world().entities());
        entities.sort((a, b) -> Integer.compare(a.getEntityId(), b.getEntityId()));
        int shown = 0;
        for (SEntity entity : entities) {
            if (center != null && entity.getLocation().distance(center) > radius) continue;
            server.out(entity.describe());
            shown++;
        }
        if (shown == 0) server.out("(no entities)");
    }
}
