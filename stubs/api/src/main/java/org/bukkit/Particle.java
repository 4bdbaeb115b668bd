// Stand-in for the Bukkit/Paper server API type org.bukkit.Particle: only the members SentientMobs and bStats call.
// The names are those of the 1.20.4 API, which the plug-in names directly (VILLAGER_HAPPY, FIREWORKS_SPARK).
package org.bukkit;

public enum Particle {
    CLOUD,
    CRIT,
    FIREWORKS_SPARK,
    HEART,
    PORTAL,
    SMOKE_NORMAL,
    SMOKE_LARGE,
    SPELL_MOB,
    VILLAGER_ANGRY,
    VILLAGER_HAPPY,
    WATER_DROP,
    WATER_SPLASH;

    /** The type of data spawnParticle needs; none of these constants takes any, as in 1.20.4. */
    public Class<?> getDataType() {
        return Void.class;
    }
}
