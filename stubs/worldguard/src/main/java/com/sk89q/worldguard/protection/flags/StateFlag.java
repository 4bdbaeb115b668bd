// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.StateFlag: a flag a region sets to allow or deny.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag {

    private final boolean defaultAllow;

    /** defaultAllow is the answer where no region sets the flag. */
    public StateFlag(String name, boolean defaultAllow) {
        super(name);
        this.defaultAllow = defaultAllow;
    }

    public boolean getDefault() {
        return defaultAllow;
    }
}
