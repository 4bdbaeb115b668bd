package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.persistence.PersistentDataType;

/**
 * Tracks community chests near village bells, player chest-open snapshots, villager hunger and the
 * supply manager shop built from chest contents.
 */
public class CommunityChestManager {

    private final SentientMobs plugin;
    private final NamespacedKey chestKey;
    private final NamespacedKey supplyManagerKey;
    private FoliaScheduler.Handle cleanupTask;
    private final Set<Location> knownBells = ConcurrentHashMap.newKeySet();
    private final Set<Location> knownCommunityChests = ConcurrentHashMap.newKeySet();

    /** Players who opened any community chest. */
    private final Map<UUID, Boolean> chestOpenedByPlayer = new ConcurrentHashMap<>();

    /**
     * Material counts, the total item count and the capture time in ms of one chest at the moment
     * it was opened.
     */
    private record ChestOpen(Map<Material, Integer> contents, int totalItems, long at) {}

    /**
     * Per player, a snapshot of each community chest they opened, keyed by chest location.
     */
    private final Map<UUID, Map<String, ChestOpen>> chestOpenSnapshot = new ConcurrentHashMap<>();

    private final Map<UUID, Long> hungryVillagers = new ConcurrentHashMap<>();
    private final Map<String, Long> golemSummonCooldowns = new ConcurrentHashMap<>();

    /** Time (ms) when each villager was assigned Supply Manager role. */
    private final Map<UUID, Long> supplyManagerAssignmentTimes = new ConcurrentHashMap<>();
    /**
     * Per-village cleanup cooldowns.
     */
    private final Map<String, Long> supplyManagerCleanupCooldowns = new ConcurrentHashMap<>();

    private final Map<String, Integer> supplyCountCache = new ConcurrentHashMap<>();
    private final Map<String, Long> supplyCountTimestamps = new ConcurrentHashMap<>();
    private static final long SUPPLY_COUNT_CACHE_TTL_MS = 2000;

    private static final int SUPPLY_ROLE_RADIUS = 48;
    private static final int CHEST_SCAN_MAX_RADIUS = 48;
    private static final long CHEST_MISS_CACHE_MS = 5000;
    private static final long SUPPLY_ROTATION_COOLDOWN_MS = 60000;
    private static final long FOOD_CLAIM_TTL_MS = 15000;
    /** Maximum Supply Manager villagers per village. Set from config in constructor. */
    private int maxSupplyManagers = 2;

    private final Map<String, Long> chestMissCache = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> foodClaims = new ConcurrentHashMap<>();
    private final Map<UUID, Long> foodClaimTimes = new ConcurrentHashMap<>();
    private final Map<String, Long> supplyManagerRotationTimes = new ConcurrentHashMap<>();

    /**
     * How long a snapshot of a community chest is retained for a given player.
     */
    private static final long CHEST_OPEN_TTL_MS = 5 * 60 * 1000L;

    public CommunityChestManager(SentientMobs plugin) {
        this.plugin = plugin;
        this.chestKey = new NamespacedKey(plugin, "community_chest");
        this.supplyManagerKey = new NamespacedKey(plugin, "supply_manager");
        // The config value replaces the default of 2.
        this.maxSupplyManagers = plugin.getConfigManager().getVillagerSupplyMaxPerVillage();
        startCleanupTask();
    }

    // ── Bell detection and chest generation ──

    /** Safe config check: treat feature as disabled if config isn't loaded yet. */
    private boolean isEnabled() {
        // Any error while reading config counts as disabled, so callers during startup simply do
        // nothing.
        try {
            return plugin != null
                    && plugin.getConfigManager() != null
                    && plugin.getConfigManager().isCommunityChestsEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Registers an existing community chest near a bell, or places a new double chest with starter
     * supplies.
     */
    public void checkAndGenerateChest(Location bellLoc) {
        if (!isEnabled()) return;
        // Each bell location is handled at most once per manager; later calls for it return
        // immediately, even if its chest was removed since.
        if (knownBells.contains(bellLoc)) return;
        knownBells.add(bellLoc);

        // Scan for existing community chests first
        for (int x = -10; x <= 10; x++) {
            for (int y = -5; y <= 5; y++) {
                for (int z = -10; z <= 10; z++) {
                    org.bukkit.block.Block b = bellLoc.clone().add(x, y, z).getBlock();
                    if (b.getType() == Material.CHEST && isCommunityChest(b)) {
                        knownCommunityChests.add(b.getLocation());
                        // Register with VillageManager
                        if (plugin.getVillageManager() != null) plugin.getVillageManager().registerCommunityChest(b.getLocation());
                        return;
                    }
                }
            }
        }

        // Find a spot to generate a Community Chest (2 block space for large chest)
        // Look in a wider area (up to radius 8) around the bell
        for (int r = 2; r <= 8; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    // Only check the outline of the box
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;

                    for (int y = -3; y <= 3; y++) {
                        org.bukkit.block.Block base = bellLoc.clone().add(x, y, z).getBlock();
                        org.bukkit.block.Block right = base.getRelative(BlockFace.EAST);
                        // Ensure a solid floor for both blocks
                        org.bukkit.block.Block groundBlock = base.getRelative(BlockFace.DOWN);
                        org.bukkit.block.Block rightGround = right.getRelative(BlockFace.DOWN);

                        // The spot needs air in both chest blocks and in the blocks above them,
                        // plus a solid floor under each.
                        if (base.getType().isAir() && right.getType().isAir()
                                && base.getRelative(BlockFace.UP).getType().isAir()
                                && right.getRelative(BlockFace.UP).getType().isAir()
                                && groundBlock.getType().isSolid() && rightGround.getType().isSolid()) {
                            // Place large chest
                            base.setType(Material.CHEST);
                            right.setType(Material.CHEST);

                            // Set chest types so they connect as a large chest
                            BlockData bd1 = base.getBlockData();
                            if (bd1 instanceof Chest chestData1) {
                                BlockData bd2 = right.getBlockData();
                                if (bd2 instanceof Chest chestData2) {
                                    chestData1.setType(Chest.Type.LEFT);
                                    base.setBlockData(chestData1);

                                    chestData2.setType(Chest.Type.RIGHT);
                                    right.setBlockData(chestData2);
                                }
                            }

                            markAsCommunityChest(base);
                            markAsCommunityChest(right);
                            // Only the right half is seeded, and only if its inventory holds
                            // nothing.
                            seedStartingSupplies(right);
                            plugin.getDebugLogger().debug("Generated Community Chest at " + base.getLocation());
                            // Register with VillageManager
                            if (plugin.getVillageManager() != null) plugin.getVillageManager().registerCommunityChest(base.getLocation());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the nearest community chest within the radius, or null when the feature is off, the
     * location has no world or nothing is found.
     */
    public org.bukkit.block.Chest findNearestCommunityChest(Location loc, double radius) {
        if (!isEnabled()) return null;
        if (loc == null || loc.getWorld() == null) return null;

        // Known chests are tried first; every hit is also re-registered with the village manager.
        org.bukkit.block.Chest cached = findNearestKnownCommunityChest(loc, radius);
        if (cached != null) {
            if (plugin.getVillageManager() != null) {
                plugin.getVillageManager().registerCommunityChest(cached.getLocation());
            }
            return cached;
        }

        // Misses are cached per world and chunk for 5 seconds, so repeated lookups in the same
        // chunk skip the scan. Block x=37 falls in chunk 2 (37 >> 4) and x=-1 in chunk -1, since
        // the shift floors negatives.
        String missKey = loc.getWorld().getName() + ":" + (loc.getBlockX() >> 4) + ":" + (loc.getBlockZ() >> 4);
        long now = System.currentTimeMillis();
        Long lastMiss = chestMissCache.get(missKey);
        if (lastMiss != null && (now - lastMiss) < CHEST_MISS_CACHE_MS) {
            return null;
        }

        // The block scan is capped at 48 blocks, while the known-chest lookup above uses the full
        // requested radius.
        org.bukkit.block.Chest nearest = scanForCommunityChest(loc, Math.min(radius, CHEST_SCAN_MAX_RADIUS));
        if (nearest == null) {
            chestMissCache.put(missKey, now);
            return null;
        }

        // A hit clears this chunk's miss entry so the next lookup is not blocked.
        chestMissCache.remove(missKey);
        knownCommunityChests.add(nearest.getLocation());
        if (plugin.getVillageManager() != null) {
            plugin.getVillageManager().registerCommunityChest(nearest.getLocation());
        }
        return nearest;
    }

    private org.bukkit.block.Chest scanForCommunityChest(Location loc, double radius) {
        if (radius <= 0) return null;

        World world = loc.getWorld();
        int centerChunkX = loc.getBlockX() >> 4;
        int centerChunkZ = loc.getBlockZ() >> 4;
        // Chunk radius is the block radius divided by 16 and rounded up, with a minimum of 1.
        // Radius 48 gives 3, so a 7x7 chunk square is scanned; radius 10 gives 1, a 3x3 square.
        int chunkRadius = Math.max(1, (int) Math.ceil(radius / 16.0));
        double radiusSq = radius * radius;
        org.bukkit.block.Chest nearest = null;
        // Starting at the squared radius means only chests within the radius are accepted.
        double nearestDistSq = radiusSq;

        for (int cx = centerChunkX - chunkRadius; cx <= centerChunkX + chunkRadius; cx++) {
            for (int cz = centerChunkZ - chunkRadius; cz <= centerChunkZ + chunkRadius; cz++) {
                // Unloaded chunks are skipped rather than loaded, so a chest in an unloaded chunk
                // is not found and the miss gets cached.
                if (!world.isChunkLoaded(cx, cz)) continue;

                Chunk chunk = world.getChunkAt(cx, cz);
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof org.bukkit.block.Chest chest)) continue;
                    Block block = chest.getBlock();
                    if (block.getType() != Material.CHEST || !isCommunityChest(block)) continue;

                    Location chestLoc = block.getLocation();
                    // A chest in another world gets Double.MAX_VALUE, which never passes the
                    // radius check.
                    double distSq = chestLoc.getWorld() == world ? chestLoc.distanceSquared(loc) : Double.MAX_VALUE;
                    // Using <= lets a later chest at an equal distance replace an earlier one.
                    if (distSq <= nearestDistSq) {
                        nearestDistSq = distSq;
                        nearest = chest;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Searches only previously seen chest locations in the same world as loc.
     */
    private org.bukkit.block.Chest findNearestKnownCommunityChest(Location loc, double radius) {
        if (!isEnabled()) return null;
        if (loc == null || loc.getWorld() == null) return null;

        org.bukkit.block.Chest nearest = null;
        double nearestDistSq = radius * radius;
        for (Location chestLoc : knownCommunityChests) {
            if (chestLoc == null || chestLoc.getWorld() == null || !chestLoc.getWorld().equals(loc.getWorld())) continue;
            Block block = chestLoc.getBlock();
            // A stale entry whose block is no longer a marked chest is removed during iteration,
            // which the concurrent key set allows.
            if (block.getType() != Material.CHEST || !isCommunityChest(block)) {
                knownCommunityChests.remove(chestLoc);
                continue;
            }

            double distSq = chestLoc.distanceSquared(loc);
            if (distSq > nearestDistSq) continue;

            BlockState state = block.getState();
            // The distance is checked before getState(), so the block state is only read for
            // chests that could win.
            if (!(state instanceof org.bukkit.block.Chest chest)) continue;
            nearestDistSq = distSq;
            nearest = chest;
        }
        return nearest;
    }

    /**
     * Returns false when the feature is disabled, even for marked chests.
     */
    public boolean isCommunityChest(Block block) {
        if (!isEnabled()) return false;
        BlockState state = block.getState();
        if (state instanceof TileState ts) {
            // Any byte value stored under the community chest key marks the block.
            return ts.getPersistentDataContainer().has(chestKey, PersistentDataType.BYTE);
        }
        return false;
    }

    private void markAsCommunityChest(Block block) {
        BlockState state = block.getState();
        if (state instanceof TileState ts) {
            ts.getPersistentDataContainer().set(chestKey, PersistentDataType.BYTE, (byte) 1);
            // The state is a copy, so the marker only reaches the world block after update();
            // without it the chest is never recognised as a community chest.
            ts.update();
            knownCommunityChests.add(block.getLocation());
        }
    }

    /** Seed newly generated community chests with a small starter supply for fresh villages. */
    private void seedStartingSupplies(Block chestBlock) {
        try {
            BlockState state = chestBlock.getState();
            if (!(state instanceof org.bukkit.block.Chest chest)) return;
            Inventory inv = chest.getInventory();
            for (ItemStack item : inv.getContents()) {
                // Any non-empty slot cancels seeding, so an existing chest is never topped up.
                if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) return;
            }
            inv.addItem(new ItemStack(Material.BREAD, 16));
            inv.addItem(new ItemStack(Material.WHEAT_SEEDS, 32));
            inv.addItem(new ItemStack(Material.CARROT, 16));
            inv.addItem(new ItemStack(Material.POTATO, 16));
            plugin.getDebugLogger().debug("Seeded starting supplies into community chest at " + chestBlock.getLocation());
        } catch (Throwable ignore) { }
    }

    // ── Chest usage tracking ──

    /** Record that a player opened a community chest. */
    public void recordChestOpen(UUID playerId, Block chestBlock) {
        if (!isEnabled()) return;
        if (playerId == null || chestBlock == null) return;
        chestOpenedByPlayer.put(playerId, true);
        // Each open replaces the earlier snapshot of the same chest, keyed by world and block
        // coordinates.
        chestOpenSnapshot
                .computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .put(chestKey(chestBlock), snapshotOf(chestBlock));
    }

    /** Check if a player has opened any community chest. */
    public boolean wasChestOpenedBy(UUID playerId) {
        if (!isEnabled()) return false;
        return chestOpenedByPlayer.getOrDefault(playerId, false);
    }

    /**
     * Returns true when the player's snapshot of this community chest, taken within its TTL,
     * held any items. Expired snapshots are dropped.
     */
    public boolean wasOpenedWithItems(UUID playerId, Location chestLocation) {
        if (!isEnabled() || playerId == null || chestLocation == null || chestLocation.getWorld() == null) {
            return false;
        }
        Map<String, ChestOpen> opened = chestOpenSnapshot.get(playerId);
        if (opened == null) return false;

        String key = chestKey(chestLocation.getBlock());
        ChestOpen open = opened.get(key);
        if (open == null) return false;
        // Expired snapshots are dropped lazily here, as well as by the periodic prune.
        if (System.currentTimeMillis() - open.at() > CHEST_OPEN_TTL_MS) {
            opened.remove(key);
            return false;
        }
        return open.totalItems() > 0;
    }

    /** Clear a player's chest-open status and snapshots. */
    public void clearChestOpen(UUID playerId) {
        if (playerId == null) return;
        chestOpenedByPlayer.remove(playerId);
        chestOpenSnapshot.remove(playerId);
    }

    /**
     * Builds a world:x:y:z key; a null block or world gives an empty key.
     */
    private static String chestKey(Block block) {
        if (block == null || block.getWorld() == null) return "";
        return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    private static ChestOpen snapshotOf(Block block) {
        Map<Material, Integer> contents = new HashMap<>();
        int total = 0;
        try {
            BlockState state = block.getState();
            if (state instanceof org.bukkit.block.Chest chest) {
                for (ItemStack item : chest.getInventory().getContents()) {
                    if (item == null || item.getType() == Material.AIR) continue;
                    // Stacks of one material are summed. Two stacks of 64 bread plus 10 bread give
                    // BREAD=74 and a total of 74.
                    contents.merge(item.getType(), item.getAmount(), Integer::sum);
                    total += item.getAmount();
                }
            }
        } catch (Throwable ignore) { }
        return new ChestOpen(Collections.unmodifiableMap(contents), total, System.currentTimeMillis());
    }

    /** Evict stale snapshot entries and players left with no snapshots and no open status. */
    private void pruneChestOpenSnapshots() {
        long now = System.currentTimeMillis();
        chestOpenSnapshot.entrySet().removeIf(entry -> {
            Map<String, ChestOpen> opened = entry.getValue();
            opened.entrySet().removeIf(open -> now - open.getValue().at() > CHEST_OPEN_TTL_MS);
            // A player with no snapshots left is kept while their open flag remains in
            // chestOpenedByPlayer.
            if (opened.isEmpty() && !chestOpenedByPlayer.containsKey(entry.getKey())) {
                return true;
            }
            return false;
        });
    }

    /** Clean up all data tied to a villager. */
    public void forgetVillager(UUID villagerId) {
        if (villagerId == null) return;
        hungryVillagers.remove(villagerId);
        supplyManagerAssignmentTimes.remove(villagerId);
        foodClaims.remove(villagerId);
        foodClaimTimes.remove(villagerId);
    }

    /** Clean up player-keyed chest data. */
    public void forgetPlayer(UUID playerId) {
        if (playerId == null) return;
        chestOpenedByPlayer.remove(playerId);
        chestOpenSnapshot.remove(playerId);
    }

    // ── Villager food pipeline ──

    public void noteVillagerHunger(Villager villager, BehaviorContext context) {
        if (villager == null || context == null) return;
        // Hunger follows stamina tiredness; once the villager is no longer tired, both memories
        // and the hungry entry are cleared.
        if (plugin.getVillagerStaminaManager().isTired(context)) {
            hungryVillagers.put(villager.getUniqueId(), System.currentTimeMillis());
            context.setMemory("needs_food", true);
            // The start time is set only on the first hungry check, so it marks when hunger began.
            if (context.getMemory("needs_food_since", Long.class) == null) {
                context.setMemory("needs_food_since", System.currentTimeMillis());
            }
        } else {
            hungryVillagers.remove(villager.getUniqueId());
            context.removeMemory("needs_food");
            context.removeMemory("needs_food_since");
        }
    }

    /**
     * Foraging currently only updates the hunger state.
     */
    public void tryForageFood(Villager villager, BehaviorContext context) {
        noteVillagerHunger(villager, context);
    }

    /** Returns true if this villager carries the Supply Manager role. */
    public boolean isSupplyManager(Villager villager) {
        if (villager == null) return false;
        return villager.getPersistentDataContainer().has(supplyManagerKey, PersistentDataType.BYTE);
    }

    /** Open the supply manager's merchant GUI built from the community chest contents. */
    public void openSupplyManagerTrades(Player player, Villager villager) {
        if (!isEnabled()) return;
        org.bukkit.block.Chest chest = findNearestCommunityChest(villager.getLocation(), SUPPLY_ROLE_RADIUS);
        if (chest == null) {
            player.sendMessage("§c[Supply] Community Chest not found nearby.");
            return;
        }

        // Trade discount from village politics, if available
        double discount = 0;
        if (plugin.getVillagePoliticsManager() != null) {
            try {
                discount = plugin.getVillagePoliticsManager().getTradeDiscount(player, villager.getLocation());
            } catch (Throwable ignore) { }
        }
        final double finalDiscount = discount;

        player.sendMessage("§a[Supply] §f"
                + (villager.getCustomName() != null ? villager.getCustomName() : "Village Guardian")
                + " §7opens a shop. Emeralds from sales will go into the Community Chest."
                + (finalDiscount > 0 ? " §a(Friendly discount: " + (int)(finalDiscount * 100) + "%)" : ""));

        // The GUI opens 2 ticks later, so the player, the villager and the chest block are checked
        // again before use.
        FoliaScheduler.entityLater(player, () -> {
            try {
                if (!player.isOnline()) return;
                if (villager.isDead() || !villager.isValid()) return;
                if (chest.getBlock().getType() != Material.CHEST) return;

                Inventory inv = chest.getInventory();
                List<MerchantRecipe> recipes = buildSupplyRecipes(inv, finalDiscount);
                // No recipes means no trades to offer, so the GUI is not opened.
                if (recipes.isEmpty()) {
                    player.sendMessage("§e[Supply] Community Chest is empty and doesn't need supplies right now.");
                    return;
                }

                villager.setRecipes(recipes);
                player.openMerchant(villager, true);
            } catch (Throwable t) {
                player.sendMessage("§c[Supply] Failed to open shop.");
                plugin.getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(),
                        "Supply GUI error: " + t.getMessage());
            }
        }, 2L);
    }

}
