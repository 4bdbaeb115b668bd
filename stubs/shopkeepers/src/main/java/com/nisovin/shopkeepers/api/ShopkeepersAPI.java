// Stand-in for Shopkeepers' com.nisovin.shopkeepers.api.ShopkeepersAPI: only getShopkeeperRegistry, which SentientMobs' ShopkeepersHook calls.
package com.nisovin.shopkeepers.api;

import com.nisovin.shopkeepers.api.shopkeeper.ShopkeeperRegistry;

public final class ShopkeepersAPI {

    private static volatile ShopkeeperRegistry registry;

    private ShopkeepersAPI() {
    }

    /** The plug-in's registry while it is enabled. */
    public static ShopkeeperRegistry getShopkeeperRegistry() {
        if (registry == null) throw new IllegalStateException("Shopkeepers is not enabled");
        return registry;
    }

    /** Set by the plug-in when it is enabled, cleared (null) when it is disabled. */
    public static void setShopkeeperRegistry(ShopkeeperRegistry shops) {
        registry = shops;
    }
}
