/*
 * Tells whether an entity is a Shopkeepers NPC by calling that plugin's registry through
 * reflection, so this plugin runs without it. loadApi clears the cached registry and method, then
 * fills them only when every lookup succeeds. isShopkeeper checks the config switch and the
 * plugin's presence, and retries the lookup while it is unavailable. A failed invocation marks the
 * API unavailable again. The public methods and loadApi share one lock.
 */
package dev.brivitec.sentientmobs.compat;

import dev.brivitec.sentientmobs.SentientMobs;

import java.lang.reflect.Method;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * ShopkeepersHook
 *
 * Soft-dependency integration for Shopkeepers.
 * Checks whether an entity is a Shopkeeper via reflection.
 */
public class ShopkeepersHook
{

    private final SentientMobs plugin;
    /**
     * These are written under the lock in loadApi and read under it in isShopkeeper, so a check
     * never sees the reset of a reload on another thread.
     */
    private volatile Method isShopkeeperMethod;
    private volatile Object shopkeeperRegistry;
    private volatile boolean apiAvailable;

    public ShopkeepersHook(SentientMobs plugin) 
    {
        this.plugin = plugin;
        // If Shopkeepers is not ready yet, the lookup fails here, and the first isShopkeeper call
        // retries it.
        this.loadApi();
    }

    public synchronized void reload()
    {
        this.loadApi();
    }

    public synchronized boolean isShopkeeper(Entity entity)
    {
        if (entity == null || !this.isEnabled())
            return false;

        Plugin shopkeepers = this.plugin.getServer().getPluginManager().getPlugin("Shopkeepers");
        if (shopkeepers == null || !shopkeepers.isEnabled())
            return false;

        // While the API is unavailable, each call repeats the whole reflective lookup.
        if (!this.apiAvailable)
            this.loadApi();

        if (!this.apiAvailable)
            return false;

        try 
        {
            Object result = this.isShopkeeperMethod.invoke(this.shopkeeperRegistry, entity);
            // A null or non-Boolean result counts as not a shopkeeper.
            return result instanceof Boolean isShopkeeper && isShopkeeper;
        }
        catch (Throwable ignored)
        {
            // Marking the API unavailable makes the next call look it up again.
            this.apiAvailable = false;
            return false;
        }
    }

    private boolean isEnabled() 
    {
        // A missing config manager is treated as the feature being off.
        return this.plugin.getConfigManager() != null && this.plugin.getConfigManager().isShopkeepersIgnoreEnabled();
    }

    private synchronized void loadApi() 
    {
        this.apiAvailable = false;
        this.isShopkeeperMethod = null;
        this.shopkeeperRegistry = null;

        try 
        {
            Class<?> apiClass = Class.forName("com.nisovin.shopkeepers.api.ShopkeepersAPI");
            Method getRegistryMethod = apiClass.getMethod("getShopkeeperRegistry");
            Object registry = getRegistryMethod.invoke(null);
            Method isShopkeeper = registry.getClass().getMethod("isShopkeeper", Entity.class);

            // Assigned only after all lookups succeed, so a partial failure leaves all three
            // fields cleared.
            this.shopkeeperRegistry = registry;
            this.isShopkeeperMethod = isShopkeeper;
            this.apiAvailable = true;
        } 
        catch (Throwable ignored)
        {
            // Shopkeepers API unavailable or incompatible.
            this.apiAvailable = false;
        }
    }
}
