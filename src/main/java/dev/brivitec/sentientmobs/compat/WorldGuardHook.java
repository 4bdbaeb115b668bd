package dev.brivitec.sentientmobs.compat;

import dev.brivitec.sentientmobs.SentientMobs;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.bukkit.Location;

/**
 * WorldGuardHook
 *
 * Soft-dependency integration for WorldGuard.
 * Provides region-aware safety checks so AI respects the flags server owners configure.
 * All checks default to allowing when WorldGuard is absent.
 */
public class WorldGuardHook 
{
    private final SentientMobs plugin;
    private boolean available = false;

    private Object worldGuardInstance;
    private Method getPlatform;
    private Method getRegionContainer;
    private Method createQuery;
    private Method testState;

    /** The custom 'sentient-ai' StateFlag, or null when not yet registered. */
    private Object sentientAiFlag;

    /** Tracks whether the custom flag was successfully registered. */
    private boolean flagRegistered = false;

    public WorldGuardHook(SentientMobs plugin) 
    {
        this.plugin = plugin;
        try 
        {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Method getInstance = wgClass.getMethod("getInstance");
            worldGuardInstance = getInstance.invoke(null);

            Method getPlatformMethod = wgClass.getMethod("getPlatform");
            Object platform = getPlatformMethod.invoke(worldGuardInstance);
            getPlatform = getPlatformMethod;
            getRegionContainer = platform.getClass().getMethod("getRegionContainer");
            Object container = getRegionContainer.invoke(platform);
            createQuery = container.getClass().getMethod("createQuery");

            // Cache the two-argument testState method of RegionQuery
            Class<?> queryClass = Class.forName("com.sk89q.worldguard.protection.regions.RegionQuery");
            // checkFlag passes the flag in an array of this overload's flag type as the second
            // argument, so the chosen overload must take its flags as an array.
            for (Method m : queryClass.getMethods()) 
            {
                if (m.getName().equals("testState") && m.getParameterCount() == 2) 
                {
                    testState = m;
                    break;
                }
            }

            // Without testState no region check can run, so the whole integration is treated as
            // absent.
            if (testState == null) 
                throw new NoSuchMethodException("testState");

            // This must be set before registerCustomFlag, which returns at once while available is
            // false.
            available = true;
            plugin.getLogger().info("WorldGuard detected — region-aware AI gating enabled.");

            // Attempt to register the optional sentient-ai StateFlag.
            registerCustomFlag(platform);

        } 
        catch (Throwable t) 
        {
            available = false;
            // Any reflective failure above lands here, and every check method then returns true.
            plugin.getLogger().info("WorldGuard not found — region gating disabled.");
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ────────────────────────────────────────────────────────────────────────

    /** Returns true when WorldGuard is present and the integration is enabled. */
    public boolean isAvailable() 
    {
        // The config is read on every call, so a changed worldguard.enabled value applies without
        // recreating the hook.
        if (!plugin.getConfig().getBoolean("worldguard.enabled", true)) return false;
        return available;
    }

    /**
     * Registers a {@code sentient-ai} state flag with WorldGuard's FlagRegistry,
     * or reuses the flag if it is already registered.
     * Uses reflection throughout since WorldGuard is a soft dependency.
     */
    private void registerCustomFlag(Object platform) 
    {
        if (!available) 
            return;

        // When disabled, sentientAiFlag stays null and the custom flag check always allows.
        if (!plugin.getConfig().getBoolean("worldguard.custom-flag-enabled", true))
            return;

        try 
        {
            Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
            Method getFlagRegistry = wgClass.getMethod("getFlagRegistry");
            Object registry = getFlagRegistry.invoke(worldGuardInstance);
            Method get = registry.getClass().getMethod("get", String.class);
            // A flag already registered under this name is reused rather than registered a second
            // time.
            Object existing = get.invoke(registry, "sentient-ai");

            if (existing != null) 
            {
                // The flag is already registered.
                sentientAiFlag = existing;
                flagRegistered = true;
                return;
            }

            // Construct via StateFlag(String, boolean)
            Class<?> stateFlagClass = Class.forName("com.sk89q.worldguard.protection.flags.StateFlag");
            Constructor<?> ctor = stateFlagClass.getConstructor(String.class, boolean.class);
            // The true argument makes the flag allow when no region sets it.
            Object flag = ctor.newInstance("sentient-ai", true); // default = ALLOW

            // Register with the flag registry
            Method register = registry.getClass().getMethod("register",
                    Class.forName("com.sk89q.worldguard.protection.flags.Flag"));
            register.invoke(registry, flag);

            sentientAiFlag = flag;
            flagRegistered = true;
            plugin.getLogger().info("Registered WorldGuard flag 'sentient-ai' (default ALLOW).");

        } 
        catch (Throwable t) 
        {
            // Not fatal; the custom flag check then defaults to allow.
            plugin.getLogger().warning("Could not register 'sentient-ai' flag: " + t.getMessage());
            // sentientAiFlag stays null here, so canAiRun falls back to allowing.
            flagRegistered = false;
        }
    }

    /**
     * Returns true if the AI brain is allowed to run at 'loc'.
     * 
     * Checks in this order:
     * 1) Custom sentient-ai flag (if registered and available)
     * 2) Built-in mob-spawning flag if {@code worldguard.respect-mob-spawning: true} in config
     */
    public boolean canAiRun(Location loc) 
    {
        // A missing location or world allows the action without querying regions.
        if (!available || loc == null || loc.getWorld() == null) 
            return true;

        // Defaults to false, so mob-spawning gates the AI only when this is set explicitly.
        if (!plugin.getConfig().getBoolean("worldguard.respect-mob-spawning", false)) 
        {
            // mob-spawning is not respected; only the custom flag gates the AI
            return this.checkFlag(loc, this.sentientAiFlag, true);
        }

        // Both the custom flag AND mob-spawning must allow AI to run
        if (!this.checkFlag(loc, this.sentientAiFlag, true))
            return false;

        return this.checkBuiltinFlag(loc, "mob-spawning", true);
    }

    /**
     * Returns true if this mob is allowed to grief blocks/entities at 'loc'.
     * Respects 'worldguard.respect-mob-griefing' in config.yml.
     *
     * @param loc Location of the action.
     * @return true if griefing is permitted.
     */
    public boolean canMobGrief(Location loc) 
    {
        if (!available || loc == null || loc.getWorld() == null) 
            return true; // default allow

        if (!plugin.getConfig().getBoolean("worldguard.respect-mob-griefing", true)) 
            return true; // config says ignore regions

        // BUILD is already upper case, so it maps directly to the field of that name.
        return this.checkBuiltinFlag(loc, "BUILD", true);
    }

    /**
     * Returns true if golem-summoning actions are permitted at 'loc'.
     * Respects both mob-spawning flag and ai gating config.
     *
     * @param loc Location of the action.
     * @return true if golem summoning is allowed.
     */
    public boolean canSummonGolem(Location loc) 
    {
        if (!available || loc == null || loc.getWorld() == null) 
            return true; // default allow

        // Use the full AI gate, then also check mob-spawning explicitly
        if (!this.canAiRun(loc)) 
            return false;

        return this.checkBuiltinFlag(loc, "mob-spawning", true);
    }

    /**
     * Returns true if PvP interactions (attacks / retaliation) are allowed at 'loc'.
     * Respects 'worldguard.respect-pvp' in config.yml.
     *
     * @param loc Location of the action.
     * @return true if PvP is permitted.
     */
    public boolean isPvpAllowed(Location loc) 
    {
        if (!available || loc == null || loc.getWorld() == null) 
            return true; // default allow

        if (!plugin.getConfig().getBoolean("worldguard.respect-pvp", true)) 
            return true; // config says ignore regions

        return checkBuiltinFlag(loc, "pvp", true);
    }

    // ────────────────────────────────────────────────────────────────────────
    // INTERNALS
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Tests a WorldGuard StateFlag object at a location.
     * If 'flag' is null (flag not registered), returns 'defaultAllow'.
     */
    private boolean checkFlag(Location loc, Object flag, boolean defaultAllow) 
    {
        if (flag == null)
            return defaultAllow;

        try 
        {
            // Only the Method handles are cached. The platform, container and query are fetched
            // again on every check.
            Object platform = getPlatform.invoke(worldGuardInstance);
            Object container = getRegionContainer.invoke(platform);
            Object query = createQuery.invoke(container);
            Object[] flags = (Object[]) Array.newInstance(testState.getParameterTypes()[1].getComponentType(), 1);
            flags[0] = flag;
            Object result = testState.invoke(query, loc, flags);

            if (result instanceof Boolean allowed) 
                return allowed;

            // A non-Boolean result passes only when its name is ALLOW. A null result, such as when
            // no region sets the flag, counts as deny rather than defaultAllow.
            return result != null && result.toString().equalsIgnoreCase("ALLOW");

        } 
        catch (Throwable t) 
        {
            // Any reflection or query failure yields the caller's default instead of propagating.
            return defaultAllow;
        }
    }

    /**
     * Tests a built-in WorldGuard {@code Flags.*} using reflection.
     * {@code flagName} is converted to the upper-case field name, e.g. "pvp" to "PVP", "mob-spawning" to "MOB_SPAWNING".
     */
    private boolean checkBuiltinFlag(Location loc, String flagName, boolean defaultAllow) 
    {
        try 
        {
            Class<?> flagsClass = Class.forName("com.sk89q.worldguard.protection.flags.Flags");
            // An unknown name throws NoSuchFieldException, which is caught below and gives
            // defaultAllow.
            Field field = flagsClass.getField(flagName.toUpperCase().replace("-", "_"));
            Object flag = field.get(null);
            return this.checkFlag(loc, flag, defaultAllow);
        } 
        catch (Throwable t) 
        {
            return defaultAllow;
        }
    }
}
