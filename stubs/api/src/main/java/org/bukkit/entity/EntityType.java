// Stand-in for the Bukkit/Paper server API type org.bukkit.entity.EntityType: only the members SentientMobs and bStats call.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND,
    DROPPED_ITEM,
    CAVE_SPIDER,
    COW,
    CREEPER,
    DROWNED,
    ENDERMAN,
    EVOKER,
    HORSE,
    HUSK,
    ILLUSIONER,
    IRON_GOLEM,
    PILLAGER,
    PLAYER,
    RAVAGER,
    SHEEP,
    SKELETON,
    SPIDER,
    STRAY,
    VILLAGER,
    VINDICATOR,
    WITCH,
    WITHER_SKELETON,
    ZOMBIE,
    ZOMBIE_VILLAGER
}
