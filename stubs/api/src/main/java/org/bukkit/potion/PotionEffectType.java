// Stand-in for the Bukkit/Paper server API type org.bukkit.potion.PotionEffectType: only the members SentientMobs and bStats call.
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {

    public static final PotionEffectType SLOW = new PotionEffectType();

    private static final Map<String, PotionEffectType> BY_NAME = Map.of("SLOW", SLOW);

    private PotionEffectType() {
    }

    /** The type of that name (1.20.4 names), or null. */
    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }
}
