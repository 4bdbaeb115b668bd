// Stand-in for Shopkeepers' com.nisovin.shopkeepers.api.shopkeeper.ShopkeeperRegistry: only isShopkeeper(Entity), which ShopkeepersHook calls.
package com.nisovin.shopkeepers.api.shopkeeper;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;

/** The shops' entities, by UUID. */
public final class ShopkeeperRegistry {

    private final Set<UUID> shopEntities;

    public ShopkeeperRegistry(Set<UUID> shopEntities) {
        this.shopEntities = shopEntities;
    }

    public boolean isShopkeeper(Entity entity) {
        return entity != null && shopEntities.contains(entity.getUniqueId());
    }
}
