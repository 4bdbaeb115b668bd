// Stand-in for the Bukkit/Paper server API type org.bukkit.potion.PotionEffectType: only the members SentientMobs and bStats call.
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;

public abstract class PotionEffectType {

    public static final PotionEffectType SLOW = new Named("SLOW");

    private static final Map<String, PotionEffectType> BY_NAME = Map.of("SLOW", SLOW);

    public abstract String getName();

    /** The type of that name (1.20.4 names), or null. */
    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    private static final class Named extends PotionEffectType {

        private final String name;

        Named(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
