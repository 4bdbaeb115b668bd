/*
 * Keeps one marker sign per village beside the village chest and tags it with the village id in
 * persistent data so it can be found again. ensureSign is the entry point: it refreshes the stored
 * sign if the block is still a sign, otherwise adopts the nearest sign already belonging to the
 * village, otherwise places a new oak sign by searching rings around the chest. After refreshing
 * or adopting, other matching signs nearby are cleared. Sign text is read and written through
 * reflection, trying the side-based sign API first and then the direct line methods, all resolved
 * once in static fields.
 */
package dev.brivitec.sentientmobs.village;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.LocationUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class VillageSignManager {
    private final SentientMobs plugin;
    /**
     * Key for the village UUID string stored on the sign; when present it decides ownership ahead
     * of the sign text.
     */
    private final NamespacedKey signVillageKey;

    public VillageSignManager(SentientMobs plugin) {
        this.plugin = plugin;
        this.signVillageKey = new NamespacedKey(plugin, "village_sign");
    }

    /**
     * Returns true only when a sign is adopted or placed and a new location is recorded;
     * refreshing the stored sign, a disabled feature, a missing chest or no free spot all return
     * false.
     */
    public boolean ensureSign(Village village) {
        if (village == null || !plugin.getConfigManager().isVillageSignEnabled()) {
            return false;
        }
        Location chestLocation = village.getChestLocation();
        if (chestLocation == null || chestLocation.getWorld() == null) {
            return false;
        }
        Location stored = village.getSignLocation();
        // A stored sign in another world is neither refreshed nor cleared here; the search below
        // runs anyway and overwrites it on success.
        if (stored != null && stored.getWorld() != null && stored.getWorld().equals(chestLocation.getWorld())) {
            if (isSignBlock(stored.getBlock())) {
                updateSign(stored.getBlock(), village);
                removeDuplicateSigns(village, stored);
                return false;
            }
            // Stored location no longer holds a sign; try adopting an existing
            // sign near the chest before placing a new one.
            village.setSignLocation(null);
        }

        Location adopted = findExistingSign(village, chestLocation);
        if (adopted != null) {
            updateSign(adopted.getBlock(), village);
            village.setSignLocation(adopted);
            removeDuplicateSigns(village, adopted);
            plugin.getDebugLogger().debug("Village sign re-adopted for " + village.getName());
            return true;
        }

        int radius = plugin.getConfigManager().getVillageSignSearchRadius();
        // Each pass r checks only the outer edge of the square (|x| or |z| equal to r), so closer
        // rings are tried first; for r = 2 that is 25 - 9 = 16 columns, each tried at heights -1
        // to 2. A configured radius below 1 still searches ring 1.
        for (int r = 1; r <= Math.max(1, radius); r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) != r && Math.abs(z) != r) {
                        continue;
                    }
                    for (int y = -1; y <= 2; y++) {
                        Block candidate = chestLocation.getBlock().getRelative(x, y, z);
                        if (!isValidStandingSignLocation(candidate, chestLocation.getBlock())) {
                            continue;
                        }
                        candidate.setType(Material.OAK_SIGN);
                        // The placed block is confirmed to be a sign before text is written and
                        // its location recorded.
                        if (isSignBlock(candidate)) {
                            updateSign(candidate, village);
                            village.setSignLocation(candidate.getLocation());
                            plugin.getDebugLogger().debug("Village sign placed for " + village.getName());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isSignBlock(Block block) {
        if (block == null) {
            return false;
        }
        Material type = block.getType();
        // Any material whose name ends in _SIGN counts, so standing, wall and hanging variants all
        // match.
        return type != null && type.name().endsWith("_SIGN");
    }

    private Location findExistingSign(Village village, Location chestLocation) {
        int radius = Math.max(1, plugin.getConfigManager().getVillageSignSearchRadius());
        Location best = null;
        double bestDistSq = Double.MAX_VALUE;
        // Scans a cube of the configured horizontal radius and 3 blocks up and down, keeping the
        // closest owned sign; on equal distance the first one found in x, z, y order wins.
        for (Block block : nearbyBlocks(chestLocation, radius, 3)) {
            if (!isSignBlock(block) || !belongsToVillage(block, village)) {
                continue;
            }
            Location loc = block.getLocation();
            // Worlds are compared by reference; every scanned block comes from the chest's world,
            // so the fallback distance only guards a mismatch.
            double distSq = loc.getWorld() == chestLocation.getWorld()
                    ? loc.distanceSquared(chestLocation)
                    : Double.MAX_VALUE;
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = loc;
            }
        }
        return best;
    }

    private void removeDuplicateSigns(Village village, Location keep) {
        if (keep == null || keep.getWorld() == null) {
            return;
        }
        int radius = Math.max(1, plugin.getConfigManager().getVillageSignSearchRadius());
        for (Block block : nearbyBlocks(keep, radius, 3)) {
            // The kept sign is skipped by location equality, so only other signs owned by this
            // village are candidates.
            if (block.getLocation().equals(keep) || !isSignBlock(block) || !belongsToVillage(block, village)) {
                continue;
            }
            // Only remove signs with air above them.
            if (block.getRelative(BlockFace.UP).getType() == Material.AIR) {
                block.setType(Material.AIR);
                plugin.getDebugLogger().debug("Removed duplicate village sign at " + block.getLocation()
                        + " for " + village.getName());
            }
        }
    }

    private boolean belongsToVillage(Block block, Village village) {
        BlockState state = block.getState();
        // A tag decides ownership outright, even when the text would match another village.
        if (state instanceof TileState tileState) {
            String tagged = tileState.getPersistentDataContainer().get(signVillageKey, PersistentDataType.STRING);
            if (tagged != null) {
                return tagged.equals(village.getId().toString());
            }
        }
        // Untagged signs fall back to text: first line "VILLAGE" ignoring case and colours, second
        // line equal to the village name with colours stripped. With no usable sign API this
        // yields null and never matches.
        String[] lines = readSignLines(state);
        return lines != null
                && stripColors(lines[0]).equalsIgnoreCase("VILLAGE")
                && stripColors(lines[1]).equals(stripColors(ChatColor.GOLD + village.getName()));
    }

    private void updateSign(Block block, Village village) {
        BlockState state = block.getState();
        // The fourth line is written as empty so stale text there is cleared.
        String[] lines = {
                ChatColor.DARK_GREEN + "VILLAGE",
                ChatColor.GOLD + village.getName(),
                ChatColor.GRAY + village.getBiome(),
                ""
        };
        // The tag and block update are applied only when the text was written and the state can
        // hold persistent data; update(true, false) forces the snapshot onto the block without
        // physics.
        if (writeSignLines(state, lines) && state instanceof TileState tileState) {
            tileState.getPersistentDataContainer().set(signVillageKey, PersistentDataType.STRING, village.getId().toString());
            state.update(true, false);
            return;
        }
        plugin.getDebugLogger().debug("No usable sign API for village sign at " + block.getLocation());
    }

    private boolean writeSignLines(BlockState state, String[] lines) {
        // A failure partway through returns false with some lines set on the snapshot only; they
        // reach the world only if update is later called.
        Object modernSide = modernSide(state);
        if (modernSide != null && MODERN_SIDE_SET_LINE != null) {
            for (int i = 0; i < Math.min(4, lines.length); i++) {
                try {
                    MODERN_SIDE_SET_LINE.invoke(modernSide, i, lines[i]);
                } catch (Throwable ignored) {
                    return false;
                }
            }
            return true;
        }
        // LEGACY_SET_LINE is non-null only when SIGN resolved, so isInstance always has a
        // class.
        if (LEGACY_SET_LINE != null && SIGN.isInstance(state)) {
            for (int i = 0; i < Math.min(4, lines.length); i++) {
                try {
                    LEGACY_SET_LINE.invoke(state, i, lines[i]);
                } catch (Throwable ignored) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private String[] readSignLines(BlockState state) {
        // Lines start as empty strings; String.valueOf turns a null line into the text "null".
        String[] lines = new String[] {"", "", "", ""};
        Object modernSide = modernSide(state);
        if (modernSide != null && MODERN_SIDE_GET_LINE != null) {
            for (int i = 0; i < lines.length; i++) {
                try {
                    lines[i] = String.valueOf(MODERN_SIDE_GET_LINE.invoke(modernSide, i));
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return lines;
        }
        // Direct line methods on the sign itself are the fallback when the side-based API is
        // unavailable.
        if (LEGACY_GET_LINE != null && SIGN != null && SIGN.isInstance(state)) {
            for (int i = 0; i < lines.length; i++) {
                try {
                    lines[i] = String.valueOf(LEGACY_GET_LINE.invoke(state, i));
                } catch (Throwable ignored) {
                    return null;
                }
            }
            return lines;
        }
        return null;
    }

    private Object modernSide(BlockState state) {
        // MODERN_GET_SIDE resolves only when SIGN did, so isInstance always has a class.
        if (MODERN_GET_SIDE == null || SIGN_SIDE == null || !SIGN.isInstance(state)) {
            return null;
        }
        try {
            // The FRONT constant is looked up by name, so only the front face is read or written.
            return MODERN_GET_SIDE.invoke(state, Enum.valueOf(SIGN_SIDE.asSubclass(Enum.class), "FRONT"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns (2 * radiusXZ + 1)^2 * (2 * radiusY + 1) blocks, e.g. 7 * 7 * 7 = 343 for radius 3
     * and 3; the list is empty when the world is null.
     */
    private Iterable<Block> nearbyBlocks(Location center, int radiusXZ, int radiusY) {
        List<Block> blocks = new ArrayList<>();
        if (center.getWorld() == null) {
            return blocks;
        }
        Block origin = center.getBlock();
        for (int x = -radiusXZ; x <= radiusXZ; x++) {
            for (int z = -radiusXZ; z <= radiusXZ; z++) {
                for (int y = -radiusY; y <= radiusY; y++) {
                    blocks.add(origin.getRelative(x, y, z));
                }
            }
        }
        return blocks;
    }

    /**
     * A spot qualifies when it is not the chest, is air with air above, stands on solid ground
     * that is not the chest, and has no player within 0.7, 1.0, 0.7 of the block centre, so a sign
     * is not placed inside a player.
     */
    private boolean isValidStandingSignLocation(Block candidate, Block chest) {
        if (candidate.equals(chest) || candidate.getType() != Material.AIR) {
            return false;
        }
        if (candidate.getRelative(BlockFace.UP).getType() != Material.AIR) {
            return false;
        }
        Block ground = candidate.getRelative(BlockFace.DOWN);
        if (!LocationUtil.isSolid(ground)) {
            return false;
        }
        if (candidate.getRelative(BlockFace.DOWN).equals(chest)) {
            return false;
        }
        return candidate.getWorld().getNearbyEntities(candidate.getLocation().add(0.5, 0.5, 0.5), 0.7, 1.0, 0.7)
                .stream()
                .noneMatch(entity -> entity instanceof Player);
    }

    private String stripColors(String text) {
        // Null becomes an empty string so the text comparisons in belongsToVillage do not throw.
        return text == null ? "" : ChatColor.stripColor(text);
    }

    /**
     * Resolved once at class load; each is null when the running server lacks that class. The
     * method fields below must stay after the class fields, since static initialisers run in
     * textual order and would otherwise see null owners.
     */
    private static final Class<?> SIGN = resolveClass("org.bukkit.block.Sign");
    private static final Class<?> SIGN_SIDE = resolveClass("org.bukkit.block.sign.Side");
    private static final Class<?> SIGN_SIDE_TYPE = resolveClass("org.bukkit.block.sign.SignSide");
    private static final Method MODERN_GET_SIDE = resolveMethod(SIGN, "getSide", SIGN_SIDE);
    private static final Method MODERN_SIDE_SET_LINE = resolveMethod(SIGN_SIDE_TYPE, "setLine", int.class, String.class);
    private static final Method MODERN_SIDE_GET_LINE = resolveMethod(SIGN_SIDE_TYPE, "getLine", int.class);
    private static final Method LEGACY_SET_LINE = resolveMethod(SIGN, "setLine", int.class, String.class);
    private static final Method LEGACY_GET_LINE = resolveMethod(SIGN, "getLine", int.class);

    private static Class<?> resolveClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getMethod finds public methods, inherited ones included; a null owner or any lookup failure
     * gives null, which callers treat as that API being absent.
     */
    private static Method resolveMethod(Class<?> owner, String name, Class<?>... params) {
        if (owner == null) {
            return null;
        }
        try {
            return owner.getMethod(name, params);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
