// Stand-in for the Bukkit/Paper server API type org.bukkit.Material: only the members SentientMobs and bStats call.
// It holds the materials the plug-in names and the blocks the stand-in world and its console verbs use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(Kind.PASSABLE),
    APPLE(Kind.ITEM),
    ARROW(Kind.ITEM),
    BARREL(Kind.SOLID),
    BEDROCK(Kind.SOLID),
    BEETROOT(Kind.ITEM),
    BEETROOTS(Kind.PASSABLE),
    BEETROOT_SEEDS(Kind.ITEM),
    BELL(Kind.SOLID),
    BLAST_FURNACE(Kind.SOLID),
    BOOK(Kind.ITEM),
    BOW(Kind.ITEM, 1),
    BREAD(Kind.ITEM),
    BREWING_STAND(Kind.SOLID),
    BRICK(Kind.ITEM),
    CARROT(Kind.ITEM),
    CARROTS(Kind.PASSABLE),
    CARTOGRAPHY_TABLE(Kind.SOLID),
    CAULDRON(Kind.SOLID),
    CHEST(Kind.SOLID),
    COAL_BLOCK(Kind.SOLID),
    COBBLESTONE(Kind.SOLID),
    COD(Kind.ITEM),
    COMPOSTER(Kind.SOLID),
    COOKED_BEEF(Kind.ITEM),
    COOKED_PORKCHOP(Kind.ITEM),
    CROSSBOW(Kind.ITEM, 1),
    DIAMOND(Kind.ITEM),
    DIAMOND_BLOCK(Kind.SOLID),
    DIRT(Kind.SOLID),
    DIRT_PATH(Kind.SOLID),
    EMERALD(Kind.ITEM),
    EMERALD_BLOCK(Kind.SOLID),
    FARMLAND(Kind.SOLID),
    FLETCHING_TABLE(Kind.SOLID),
    FLINT(Kind.ITEM),
    GLASS(Kind.SOLID),
    GLOWSTONE_DUST(Kind.ITEM),
    GOLD_BLOCK(Kind.SOLID),
    GOLD_INGOT(Kind.ITEM),
    GRASS_BLOCK(Kind.SOLID),
    GRINDSTONE(Kind.SOLID),
    IRON_BLOCK(Kind.SOLID),
    IRON_INGOT(Kind.ITEM),
    IRON_NUGGET(Kind.ITEM),
    LAPIS_BLOCK(Kind.SOLID),
    LAVA(Kind.PASSABLE),
    LAVA_CAULDRON(Kind.SOLID),
    LEATHER(Kind.ITEM),
    LECTERN(Kind.SOLID),
    LOOM(Kind.SOLID),
    MAP(Kind.ITEM),
    MELON_SEEDS(Kind.ITEM),
    OAK_DOOR(Kind.SOLID),
    OAK_LEAVES(Kind.SOLID),
    OAK_LOG(Kind.SOLID),
    OAK_PLANKS(Kind.SOLID),
    OAK_SIGN(Kind.PASSABLE),
    OAK_WALL_SIGN(Kind.PASSABLE),
    PAPER(Kind.ITEM),
    POTATO(Kind.ITEM),
    POTATOES(Kind.PASSABLE),
    POWDER_SNOW_CAULDRON(Kind.SOLID),
    PUMPKIN_SEEDS(Kind.ITEM),
    RAW_IRON_BLOCK(Kind.SOLID),
    REDSTONE(Kind.ITEM),
    RED_BED(Kind.SOLID),
    SMITHING_TABLE(Kind.SOLID),
    SMOKER(Kind.SOLID),
    STONE(Kind.SOLID),
    STONECUTTER(Kind.SOLID),
    STONE_PICKAXE(Kind.ITEM, 1),
    STONE_SWORD(Kind.ITEM, 1),
    STRING(Kind.ITEM),
    TRIDENT(Kind.ITEM, 1),
    WATER(Kind.PASSABLE),
    WATER_CAULDRON(Kind.SOLID),
    WHEAT(Kind.CROP),
    WHEAT_SEEDS(Kind.ITEM),
    WHITE_BED(Kind.SOLID),
    WHITE_WOOL(Kind.SOLID);

    private enum Kind { ITEM, CROP, SOLID, PASSABLE }

    private final Kind kind;
    private final int maxStackSize;

    /**
     * Every constant built here stacks to 64, beds and signs included, unlike Bukkit, where beds
     * stack to 1 and signs to 16.
     */
    Material(Kind kind) {
        this(kind, 64);
    }

    Material(Kind kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    /** Whether light and sight pass: air, crops, signs and liquids. */
    public boolean isTransparent() {
        return kind != Kind.SOLID && kind != Kind.ITEM;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** The constant of that exact name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Like getMaterial, ignoring case, spaces and a "minecraft:" prefix. */
    public static Material matchMaterial(String name) {
        // Bukkit also strips non-word characters and folds each run of whitespace into one
        // underscore; this stub only trims and turns each single space into an underscore.
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        return getMaterial(key);
    }
}
