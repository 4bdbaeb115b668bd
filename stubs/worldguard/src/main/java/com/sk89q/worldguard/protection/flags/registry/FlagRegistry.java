// Stand-in for WorldGuard's com.sk89q.worldguard.protection.flags.registry.FlagRegistry: the built-in flags and those plug-ins register.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;

/** Flags by name, case-insensitive. */
public final class FlagRegistry {

    private final Map<String, Flag> flags = new ConcurrentHashMap<>();

    public FlagRegistry() {
        register(Flags.BUILD);
        register(Flags.PVP);
        register(Flags.MOB_SPAWNING);
    }

    /** The flag of that name, or null. */
    public Flag get(String name) {
        return flags.get(name.toLowerCase(Locale.ROOT));
    }

    public void register(Flag flag) {
        if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
            throw new IllegalStateException("A flag named " + flag.getName() + " is already registered");
        }
    }
}
