package dev.brivitec.sentientmobs.util;

import org.bukkit.potion.PotionEffectType;

/**
 * Resolution helpers for PotionEffectType that work across multiple Bukkit API versions.
 */
public final class PotionEffectCompat {

    private PotionEffectCompat() {
    }

    /**
     * Try each name with PotionEffectType.getByName and return the first type that resolves,
     * or null if none does.
     */
    public static PotionEffectType byName(String... names) {
        // Names are tried in order and the first match wins. A null array or null entries are
        // skipped, and a lookup that throws counts as not found.
        if (names == null) return null;
        for (String name : names) {
            if (name == null) continue;
            try {
                PotionEffectType t = PotionEffectType.getByName(name);
                if (t != null) return t;
            } catch (Throwable ignored) {}
        }
        return null;
    }
}
