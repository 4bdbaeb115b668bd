// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.Flags: the built-in flags WorldGuardHook reads.
package com.sk89q.worldguard.protection.flags;

public final class Flags {

    public static final StateFlag BUILD = new StateFlag("build", true);
    public static final StateFlag PVP = new StateFlag("pvp", true);
    public static final StateFlag MOB_SPAWNING = new StateFlag("mob-spawning", true);

    private Flags() {
    }
}
