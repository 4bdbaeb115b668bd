/*
 * Resolves a Particle from candidate enum names. The first name the running server's Particle enum
 * accepts wins, and CLOUD is returned when none match or none are given.
 */
package dev.brivitec.sentientmobs.util;

import org.bukkit.Particle;

public final class ParticleCompat {
    private ParticleCompat() {}

    public static Particle byName(String... names) {
        Particle fallback = Particle.CLOUD;
        if (names == null || names.length == 0) {
            return fallback;
        }

        for (String name : names) {
            if (name == null) {
                continue;
            }
            try {
                // Names are upper-cased first, so "flame" matches FLAME.
                return Particle.valueOf(name.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                // Try next candidate for compatibility across server API versions.
            }
        }

        return fallback;
    }
}
