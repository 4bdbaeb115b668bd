// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.Flag: the type FlagRegistry.register takes.
package com.sk89q.worldguard.protection.flags;

/** A flag a region can set, known by its name. */
public abstract class Flag {

    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }
}
