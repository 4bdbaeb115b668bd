// Stand-in for the WorldGuard plug-in's main class: sets the platform with the regions of plugins/WorldGuard/regions.yml, and the region command.
package com.sk89q.worldguard.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.RegionContainer;

public final class WorldGuardPlugin extends JavaPlugin implements CommandExecutor {

    private RegionContainer regions;

    @Override
    public void onEnable() {
        // WorldGuard keeps regions in a file for each world; this stub keeps every world's regions
        // in the one regions.yml.
        regions = new RegionContainer(new File(getDataFolder(), "regions.yml"));
        WorldGuard.getInstance().setPlatform(new WorldGuardPlatform(regions));
        getCommand("region").setExecutor(this);
    }

    @Override
    public void onDisable() {
        WorldGuard.getInstance().setPlatform(null);
    }

    /** region define <name> <x1> <y1> <z1> <x2> <y2> <z2>, region flag <name> <flag> allow|deny. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // WorldGuard's define takes the player's WorldEdit selection, not typed corners, and
        // refuses a name already in use; here the corners are typed and an existing region is
        // replaced.
        if (args.length == 8 && args[0].equalsIgnoreCase("define")) {
            int[] a = new int[3];
            int[] b = new int[3];
            try {
                for (int i = 0; i < 3; i++) {
                    a[i] = Integer.parseInt(args[2 + i]);
                    b[i] = Integer.parseInt(args[5 + i]);
                }
            } catch (NumberFormatException e) {
                return false;
            }
            String world = (sender instanceof Player player ? player.getWorld() : getServer().getWorlds().get(0)).getName();
            regions.define(args[1], world, a, b);
            return saved(sender, "Region '" + args[1] + "' defined in " + world + ".");
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("flag") && args[3].matches("(?i)allow|deny")) {
            RegionContainer.Region region = regions.get(args[1]);
            Flag flag = WorldGuard.getInstance().getFlagRegistry().get(args[2]);
            if (region == null) {
                sender.sendMessage("No region named '" + args[1] + "'.");
            } else if (!(flag instanceof StateFlag)) {
                sender.sendMessage("Unknown flag '" + args[2] + "'.");
            } else {
                region.flags().put(flag.getName(), args[3].equalsIgnoreCase("allow"));
                saved(sender, "Region flag " + flag.getName() + " set on '" + args[1] + "' to '" + args[3].toLowerCase(Locale.ROOT) + "'.");
            }
            return true;
        }
        return false;
    }

    private boolean saved(CommandSender sender, String message) {
        try {
            regions.save();
            sender.sendMessage(message);
        } catch (IOException e) {
            sender.sendMessage("Could not save the regions: " + e.getMessage());
        }
        return true;
    }
}
