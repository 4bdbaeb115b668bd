// Stand-in for WorldGuard's platform (com.sk89q.worldguard.internal.platform.WorldGuardPlatform): only getRegionContainer, which WorldGuardHook calls.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

/**
 * WorldGuard's WorldGuardPlatform is an interface, not this class.
 */
public final class WorldGuardPlatform {

    private final RegionContainer regionContainer;

    public WorldGuardPlatform(RegionContainer regionContainer) {
        this.regionContainer = regionContainer;
    }

    public RegionContainer getRegionContainer() {
        return regionContainer;
    }
}
