// Stand-in for the Shopkeepers plug-in's main class: creates villager shops with its command and keeps them in plugins/Shopkeepers/shops.yml.
package com.nisovin.shopkeepers;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.plugin.java.JavaPlugin;

import com.nisovin.shopkeepers.api.ShopkeepersAPI;
import com.nisovin.shopkeepers.api.shopkeeper.ShopkeeperRegistry;

/**
 * A shop is a villager this plug-in spawns: its entity is marked a shop as it spawns, before other
 * plug-ins' spawn handlers see it, and stays one across restarts (by UUID).
 */
public final class ShopkeepersPlugin extends JavaPlugin implements CommandExecutor, Listener {

    /**
     * Only entity UUIDs are kept: the stub's shops have no owner, shop type or trades, unlike
     * Shopkeepers' real shops.
     */
    private final Set<UUID> shops = ConcurrentHashMap.newKeySet();
    private File file;
    private boolean creating;

    @Override
    public void onEnable() {
        file = new File(getDataFolder(), "shops.yml");
        YamlConfiguration.loadConfiguration(file).getStringList("shops").forEach(id -> shops.add(UUID.fromString(id)));
        ShopkeepersAPI.setShopkeeperRegistry(new ShopkeeperRegistry(shops));
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("shopkeeper").setExecutor(this);
    }

    @Override
    public void onDisable() {
        ShopkeepersAPI.setShopkeeperRegistry(null);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (creating && event.getEntity().getType() == EntityType.VILLAGER) {
            creating = false;
            shops.add(event.getEntity().getUniqueId());
        }
    }

    /** shopkeeper <x> <y> <z>: a villager shop there. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 3) return false;
        World world = sender instanceof Player player ? player.getWorld() : getServer().getWorlds().get(0);
        Location at;
        try {
            at = new Location(world, Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
        } catch (NumberFormatException e) {
            return false;
        }
        Entity entity;
        creating = true;
        try {
            entity = world.spawnEntity(at, EntityType.VILLAGER);
        } finally {
            creating = false;
        }
        YamlConfiguration out = new YamlConfiguration();
        out.set("shops", shops.stream().map(UUID::toString).toList());
        try {
            out.save(file);
        } catch (IOException e) {
            getLogger().severe("Could not save " + file + ": " + e.getMessage());
        }
        sender.sendMessage("Shopkeeper created: " + entity.getType() + " " + entity.getEntityId());
        return true;
    }
}
