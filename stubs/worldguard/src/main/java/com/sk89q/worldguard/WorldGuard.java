// Stand-in for WorldGuard's com.sk89q.worldguard.WorldGuard: only the members SentientMobs' WorldGuardHook calls.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

/** The core: the flag registry, and the platform that the plug-in sets while it is enabled (else null). */
public final class WorldGuard {

    private static final WorldGuard INSTANCE = new WorldGuard();

    private final FlagRegistry flagRegistry = new FlagRegistry();
    private volatile WorldGuardPlatform platform;

    public static WorldGuard getInstance() {
        return INSTANCE;
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(WorldGuardPlatform platform) {
        this.platform = platform;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }
}
