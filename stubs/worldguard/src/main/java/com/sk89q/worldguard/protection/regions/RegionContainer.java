// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionContainer: the cuboid regions, kept in the plug-in's regions.yml.
package com.sk89q.worldguard.protection.regions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * WorldGuard's container gives one region manager per world, each saved in its own file; this stub
 * keeps all worlds' regions in one map and file, so a name is unique across worlds.
 */
public final class RegionContainer {

    /** A box of blocks in a world, both corners included, and the flags it sets (flag name to allow). */
    public record Region(String world, int[] min, int[] max, Map<String, Boolean> flags) {

        boolean contains(Location at) {
            int[] block = {at.getBlockX(), at.getBlockY(), at.getBlockZ()};
            for (int i = 0; i < 3; i++) {
                if (block[i] < min[i] || block[i] > max[i]) return false;
            }
            return at.getWorld().getName().equals(world);
        }
    }

    private final File file;
    private final Map<String, Region> regions = new ConcurrentHashMap<>();

    /** The regions saved in the file, if it exists. */
    public RegionContainer(File file) {
        this.file = file;
        ConfigurationSection saved = YamlConfiguration.loadConfiguration(file).getConfigurationSection("regions");
        if (saved == null) return;
        for (String name : saved.getKeys(false)) {
            ConfigurationSection region = saved.getConfigurationSection(name);
            Region loaded = define(name, region.getString("world"), corner(region.getString("min")), corner(region.getString("max")));
            ConfigurationSection flags = region.getConfigurationSection("flags");
            if (flags != null) {
                flags.getKeys(false).forEach(flag -> loaded.flags().put(flag, "allow".equals(flags.getString(flag))));
            }
        }
    }

    private static int[] corner(String text) {
        String[] parts = text.split(" ");
        return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    /**
     * Every region found counts alike: the stub's regions have no priority, parent or global
     * region, which WorldGuard's have.
     */
    List<Region> regionsAt(Location at) {
        List<Region> found = new ArrayList<>();
        for (Region region : regions.values()) {
            if (region.contains(at)) found.add(region);
        }
        return found;
    }

    /** Defines (or redefines, without flags) the region between two corners. */
    public Region define(String name, String world, int[] a, int[] b) {
        int[] min = new int[3];
        int[] max = new int[3];
        for (int i = 0; i < 3; i++) {
            min[i] = Math.min(a[i], b[i]);
            max[i] = Math.max(a[i], b[i]);
        }
        Region region = new Region(world, min, max, new ConcurrentHashMap<>());
        regions.put(name.toLowerCase(Locale.ROOT), region);
        return region;
    }

    /** The region of that name, or null. */
    public Region get(String name) {
        return regions.get(name.toLowerCase(Locale.ROOT));
    }

    public void save() throws IOException {
        YamlConfiguration out = new YamlConfiguration();
        regions.forEach((name, region) -> {
            String path = "regions." + name + ".";
            out.set(path + "world", region.world());
            out.set(path + "min", region.min()[0] + " " + region.min()[1] + " " + region.min()[2]);
            out.set(path + "max", region.max()[0] + " " + region.max()[1] + " " + region.max()[2]);
            region.flags().forEach((flag, allow) -> out.set(path + "flags." + flag, allow ? "allow" : "deny"));
        });
        out.save(file);
    }
}
