/*
 * Works out which server software is running and caches the result in one shared field. Detection
 * tries, in order, a Folia class probe, the version and server-name strings for folia or purpur,
 * two Paper configuration classes, spigot in the version strings, the Spigot config class, then
 * craftbukkit in the version strings, and takes the first match, storing UNKNOWN if none hits.
 * Each is-method and getPlatform goes through detectPlatform, so whichever is called first
 * triggers detection.
 */
package dev.brivitec.sentientmobs.util;

import java.util.Locale;

import org.bukkit.Bukkit;

public final class PlatformUtil {
    
    /**
     * Holds the detected result, where null means not yet detected; volatile so a value written
     * inside the lock is seen by the unsynchronized read at the top of detectPlatform.
     */
    private static volatile ServerPlatform platform = null;
    
    private PlatformUtil() {}

    public static ServerPlatform detectPlatform() {
        // Fast path: after the first detection, callers return here without taking the lock.
        if (platform != null) {
            return platform;
        }

        synchronized (PlatformUtil.class) {
            // Re-checked under the lock because another thread may have finished detection while
            // this one waited; without it detection would run twice.
            if (platform != null) {
                return platform;
            }

            // ── 1. Folia-specific API check ──────────────────────────────────
            try {
                // Only the class's presence matters; any failure to load it, including linkage
                // errors caught as Throwable, means not Folia.
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                // If we reach here the class exists → Folia
                platform = ServerPlatform.FOLIA;
                return platform;
            } catch (Throwable ignored) {
                // Not Folia — continue detection
            }

            // ── 2. Version-string checks (covers edge cases) ─────────────────
            try {
                String version = Bukkit.getVersion();
                String bukkitVersion = Bukkit.getBukkitVersion();
                String serverName = Bukkit.getServer().getName();

                // The purpur test sits before the Paper class probes, so a server that names
                // purpur here reports PURPUR instead of PAPER. If any Bukkit call throws, this
                // whole step is skipped.
                if (containsIgnoreCase(version, "folia")
                        || containsIgnoreCase(bukkitVersion, "folia")
                        || containsIgnoreCase(serverName, "folia")) {
                    platform = ServerPlatform.FOLIA;
                    return platform;
                }

                if (containsIgnoreCase(version, "purpur")
                        || containsIgnoreCase(bukkitVersion, "purpur")
                        || containsIgnoreCase(serverName, "purpur")) {
                    platform = ServerPlatform.PURPUR;
                    return platform;
                }
            } catch (Throwable ignored) {}

            // ── 3. Paper-specific API classes ────────────────────────────────
            try {
                Class.forName("com.destroystokyo.paper.PaperConfig");
                platform = ServerPlatform.PAPER;
                return platform;
            } catch (Throwable ignored) {}

            // Secondary check: newer Paper configuration class
            try {
                Class.forName("io.papermc.paper.configuration.global.PaperGlobalConfiguration");
                platform = ServerPlatform.PAPER;
                return platform;
            } catch (Throwable ignored) {}

            // ── 4. Spigot check ──────────────────────────────────────────────
            try {
                if (containsIgnoreCase(Bukkit.getVersion(), "spigot")
                        || containsIgnoreCase(Bukkit.getBukkitVersion(), "spigot")) {
                    platform = ServerPlatform.SPIGOT;
                    return platform;
                }
            } catch (Throwable ignored) {}

            // SpigotConfig exists on both Spigot AND Paper (inherited),
            // so this only runs as last resort.
            try {
                Class.forName("org.spigotmc.SpigotConfig");
                platform = ServerPlatform.SPIGOT;
                return platform;
            } catch (Throwable ignored) {}

            // ── 5. CraftBukkit fallback ──────────────────────────────────────
            try {
                if (containsIgnoreCase(Bukkit.getVersion(), "craftbukkit")
                        || containsIgnoreCase(Bukkit.getBukkitVersion(), "craftbukkit")) {
                    platform = ServerPlatform.CRAFTBUKKIT;
                    return platform;
                }
            } catch (Throwable ignored) {}

            // UNKNOWN is cached like any other result, so later calls never retry detection.
            platform = ServerPlatform.UNKNOWN;
            return platform;
        }
    }
    
    private static boolean containsIgnoreCase(String src, String sub) {
        // Null on either side counts as no match; Locale.ROOT keeps the lowercasing independent of
        // the server's default locale.
        if (src == null || sub == null) return false;
        return src.toLowerCase(Locale.ROOT).contains(sub.toLowerCase(Locale.ROOT));
    }
    
    public static boolean isPaper() {
        return detectPlatform() == ServerPlatform.PAPER;
    }
    
    public static boolean isFolia() {
        return detectPlatform() == ServerPlatform.FOLIA;
    }
    
    public static boolean isPurpur() {
        return detectPlatform() == ServerPlatform.PURPUR;
    }
    
    public static boolean isSpigot() {
        return detectPlatform() == ServerPlatform.SPIGOT;
    }
    
    public static boolean isCraftBukkit() {
        return detectPlatform() == ServerPlatform.CRAFTBUKKIT;
    }
    
    public static ServerPlatform getPlatform() {
        return detectPlatform();
    }
}
