// Stand-in for WorldGuard's com.sk89q.worldguard.protection.regions.RegionQuery: only testState, which WorldGuardHook calls.
package com.sk89q.worldguard.protection.regions;

import org.bukkit.Location;

import com.sk89q.worldguard.protection.flags.StateFlag;

public final class RegionQuery {

    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * True when every flag allows at the location: a region there that denies it denies; else one
     * that allows it allows; where no region there sets it, the flag's default answers.
     */
    public boolean testState(Location at, StateFlag... flags) {
        for (StateFlag flag : flags) {
            Boolean allow = null;
            for (RegionContainer.Region region : container.regionsAt(at)) {
                Boolean set = region.flags().get(flag.getName());
                if (set != null) allow = allow == null ? set : allow && set;
            }
            if (!(allow != null ? allow : flag.getDefault())) return false;
        }
        return true;
    }
}
