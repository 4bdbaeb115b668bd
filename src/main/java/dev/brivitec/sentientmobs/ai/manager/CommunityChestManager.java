/*
 * Manages village community chests: it finds or builds a tagged double chest near each bell, then
 * locates the nearest tagged chest through a cached location set, a short per-chunk miss cache and
 * a scan of loaded chunks. Players' chest opens are kept as timed content snapshots so later calls
 * can tell what was added. Villagers can take a capped, rotating supply-manager role, and hungry
 * villagers are matched to suppliers through expiring food claims. Chest stock feeds merchant
 * trades, food withdrawals, raid-loot theft and deposits, and iron golems are spawned around a
 * chest up to configured counts. All state sits in concurrent maps keyed by UUIDs or "world:..."
 * strings; a repeating timer started in the constructor prunes them, and clearWorld depends on
 * that key prefix.
 */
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
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.LocationUtil;
import java.util.ArrayList;
import java.util.HashSet;
import org.bukkit.entity.Entity;
import dev.brivitec.sentientmobs.util.ParticleCompat;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;

/**
 * One instance owns all chest, villager and golem bookkeeping; shutdown cancels the timer started
 * by the constructor and empties every map, while tags stored on blocks and entities stay in the
 * world.
 */
public class CommunityChestManager {

    private final SentientMobs plugin;
    /**
     * Presence of a BYTE under this key on a chest tile state is what marks a community chest;
     * both halves of a generated double chest receive it.
     */
    private final NamespacedKey chestKey;
    /**
     * Villager tag for the supply-manager role; only its presence is checked, so the stored value
     * does not matter.
     */
    private final NamespacedKey supplyManagerKey;
    /**
     * Handle of the repeating cleanup timer; startCleanupTask cancels any earlier handle before
     * replacing it.
     */
    private FoliaScheduler.Handle cleanupTask;
    // Data Storage
    private final Set<Location> knownBells = ConcurrentHashMap.newKeySet();
    /**
     * Locations of tagged chests seen so far; an entry whose block is no longer a tagged chest is
     * removed lazily when findNearestKnownCommunityChest reaches it.
     */
    private final Set<Location> knownCommunityChests = ConcurrentHashMap.newKeySet();

    /** Players who opened any community chest. */
    private final Map<UUID, Boolean> chestOpenedByPlayer = new ConcurrentHashMap<>();

    /**
     * Material counts summed over all slots, the total item count, and the capture time in epoch
     * ms that is compared against CHEST_OPEN_TTL_MS.
     */
    private record ChestOpen(Map<Material, Integer> contents, int totalItems, long at) {}

    /**
     * Per player, a snapshot of each community chest they opened, keyed by chest location.
     */
    // Player -> chest key -> open snapshot
    private final Map<UUID, Map<String, ChestOpen>> chestOpenSnapshot = new ConcurrentHashMap<>();

    // Villager -> time they became hungry
    private final Map<UUID, Long> hungryVillagers = new ConcurrentHashMap<>();
    /**
     * Last golem summon time per village key; raid-defense summons use a ":raid" suffix, so they
     * keep a cooldown separate from ordinary summons.
     */
    private final Map<String, Long> golemSummonCooldowns = new ConcurrentHashMap<>();

    /** Time (ms) when each villager was assigned Supply Manager role. */
    private final Map<UUID, Long> supplyManagerAssignmentTimes = new ConcurrentHashMap<>();
    /**
     * Per-village cleanup cooldowns.
     */
    private final Map<String, Long> supplyManagerCleanupCooldowns = new ConcurrentHashMap<>();

    /**
     * Supply-manager count per supplyCountKey, valid while its entry in supplyCountTimestamps is
     * younger than the TTL; ensureSupplyManager and rotation adjust cached values in place.
     */
    private final Map<String, Integer> supplyCountCache = new ConcurrentHashMap<>();
    /**
     * Time each cached count was computed by a real entity scan; increments and decrements do not
     * refresh it.
     */
    private final Map<String, Long> supplyCountTimestamps = new ConcurrentHashMap<>();
    /**
     * Counts older than 2 s are recomputed by scanning entities.
     */
    private static final long SUPPLY_COUNT_CACHE_TTL_MS = 2000;

    /**
     * Used as the half-size of the entity box for counting, cleaning and rotating managers, and as
     * the chest search radius when opening the supply shop.
     */
    private static final int SUPPLY_ROLE_RADIUS = 48;
    /**
     * Caps the chunk scan: 48 gives a chunk radius of 3, which is a 7 by 7 block of 49 chunks.
     */
    private static final int CHEST_SCAN_MAX_RADIUS = 48;
    /**
     * After a failed scan, lookups from the same chunk return null without scanning for 5 s.
     */
    private static final long CHEST_MISS_CACHE_MS = 5000;
    /**
     * At most one rotation attempt per village key each 60 s.
     */
    private static final long SUPPLY_ROTATION_COOLDOWN_MS = 60000;
    /**
     * A food claim lapses 15 s after it was made or refreshed.
     */
    private static final long FOOD_CLAIM_TTL_MS = 15000;
    /** Maximum Supply Manager villagers per village. Set from config in constructor. */
    private int maxSupplyManagers = 2;

    // Chest key -> last miss time
    private final Map<String, Long> chestMissCache = new ConcurrentHashMap<>();
    /**
     * Hungry villager id to the supplier claiming it; an entry without a matching time in
     * foodClaimTimes is treated as expired and pruned.
     */
    private final Map<UUID, UUID> foodClaims = new ConcurrentHashMap<>();
    /**
     * Claim times keyed by the hungry villager, parallel to foodClaims.
     */
    private final Map<UUID, Long> foodClaimTimes = new ConcurrentHashMap<>();
    /**
     * Last rotation attempt per village key; it is stamped even when the rotation then fails.
     */
    private final Map<String, Long> supplyManagerRotationTimes = new ConcurrentHashMap<>();

    /**
     * How long a snapshot of a community chest is retained for a given player.
     */
    private static final long CHEST_OPEN_TTL_MS = 5 * 60 * 1000L;

    /**
     * Keys are namespaced to the plugin; the cap read here is re-read by supplyManagerCap on every
     * assignment check.
     */
    public CommunityChestManager(SentientMobs plugin) {
        this.plugin = plugin;
        this.chestKey = new NamespacedKey(plugin, "community_chest");
        this.supplyManagerKey = new NamespacedKey(plugin, "supply_manager");
        this.maxSupplyManagers = plugin.getConfigManager().getVillagerSupplyMaxPerVillage();
        // The timer starts at construction, so cleanup runs without any further call.
        startCleanupTask();
    }

    // ── Bell detection and chest generation ──

    /** Safe config check: treat feature as disabled if config isn't loaded yet. */
    private boolean isEnabled() {
        // Any failure while reading config, including a config manager that is not ready yet,
        // turns every feature check into false, so each lookup path finds nothing.
        try {
            return plugin != null
                    && plugin.getConfigManager() != null
                    && plugin.getConfigManager().isCommunityChestsEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Each bell location is handled once until knownBells is cleared: an existing tagged chest
     * nearby is adopted, otherwise a new double chest is placed on the nearest free ring.
     */
    public void checkAndGenerateChest(Location bellLoc) {
        if (!isEnabled()) return;
        if (knownBells.contains(bellLoc)) return;
        // The bell is recorded before searching, so a bell with no room for a chest is not
        // searched again until clear or clearWorld removes it.
        knownBells.add(bellLoc);

        // Scan for existing community chests first
        for (int x = -10; x <= 10; x++) {
            // The adoption search covers a 21 by 11 by 21 box, 4851 blocks, and stops at the first
            // tagged chest in loop order rather than the nearest one.
            for (int y = -5; y <= 5; y++) {
                for (int z = -10; z <= 10; z++) {
                    Block b = bellLoc.clone().add(x, y, z).getBlock();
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

                    // Only perimeter columns are visited, for example ring 2 has 16 columns (5 by
                    // 5 minus 3 by 3), each tried at seven heights from 3 below to 3 above the
                    // bell.
                    for (int y = -3; y <= 3; y++) {
                        Block base = bellLoc.clone().add(x, y, z).getBlock();
                        Block right = base.getRelative(BlockFace.EAST);
                        // Ensure a solid floor for both blocks
                        Block groundBlock = base.getRelative(BlockFace.DOWN);
                        Block rightGround = right.getRelative(BlockFace.DOWN);

                        // Both blocks and the blocks above them must be air and both must stand on
                        // solid ground; the east neighbour becomes the second half.
                        if (base.getType().isAir() && right.getType().isAir()
                                && base.getRelative(BlockFace.UP).getType().isAir()
                                && right.getRelative(BlockFace.UP).getType().isAir()
                                && groundBlock.getType().isSolid() && rightGround.getType().isSolid()) {
                            // Place large chest
                            base.setType(Material.CHEST);
                            // If either block's data is not a Chest the halves keep their placed
                            // data, but both are still tagged and registered below.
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

                            // Tagging both halves lets either block pass isCommunityChest; the
                            // starter supply goes in through the right half's inventory.
                            markAsCommunityChest(base);
                            markAsCommunityChest(right);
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
     * Three tiers: a known tagged chest within radius wins, then a recent miss for this chunk
     * returns null, then a loaded-chunk scan runs and its result is cached.
     */
    public org.bukkit.block.Chest findNearestCommunityChest(Location loc, double radius) {
        if (!isEnabled()) return null;
        if (loc == null || loc.getWorld() == null) return null;

        org.bukkit.block.Chest cached = findNearestKnownCommunityChest(loc, radius);
        if (cached != null) {
            if (plugin.getVillageManager() != null) {
                plugin.getVillageManager().registerCommunityChest(cached.getLocation());
            }
            return cached;
        }

        // The miss key is world:chunkX:chunkZ; the shift by 4 is a floor division by 16, so block
        // x 35 is chunk 2 and block x -1 is chunk -1.
        String missKey = loc.getWorld().getName() + ":" + (loc.getBlockX() >> 4) + ":" + (loc.getBlockZ() >> 4);
        long now = System.currentTimeMillis();
        Long lastMiss = chestMissCache.get(missKey);
        // Within 5 s of a miss from the same chunk no scan runs, so a chest tagged in that window
        // is found only through the known set or after the entry ages out.
        if (lastMiss != null && (now - lastMiss) < CHEST_MISS_CACHE_MS) {
            return null;
        }

        // A requested radius of 100 is cut to 48 for the scan, while the known-set lookup above
        // used the full radius.
        org.bukkit.block.Chest nearest = scanForCommunityChest(loc, Math.min(radius, CHEST_SCAN_MAX_RADIUS));
        if (nearest == null) {
            chestMissCache.put(missKey, now);
            return null;
        }

        // A hit clears the miss entry and adds the chest to the known set, so later calls are
        // served from the first tier.
        chestMissCache.remove(missKey);
        knownCommunityChests.add(nearest.getLocation());
        if (plugin.getVillageManager() != null) {
            plugin.getVillageManager().registerCommunityChest(nearest.getLocation());
        }
        return nearest;
    }

    /**
     * Only chunks that are already loaded are read; their tile entities are filtered to tagged
     * chests and the closest by squared distance is kept.
     */
    private org.bukkit.block.Chest scanForCommunityChest(Location loc, double radius) {
        if (radius <= 0) return null;

        World world = loc.getWorld();
        int centerChunkX = loc.getBlockX() >> 4;
        int centerChunkZ = loc.getBlockZ() >> 4;
        // Chunk radius is the block radius divided by 16, rounded up, with a minimum of 1: 48
        // gives 3 and 20 gives 2.
        int chunkRadius = Math.max(1, (int) Math.ceil(radius / 16.0));
        double radiusSq = radius * radius;
        org.bukkit.block.Chest nearest = null;
        // Starting at the squared radius keeps chests beyond the radius out; with the
        // less-or-equal test a chest exactly on the radius qualifies, and among equal distances
        // the later one wins.
        double nearestDistSq = radiusSq;

        for (int cx = centerChunkX - chunkRadius; cx <= centerChunkX + chunkRadius; cx++) {
            for (int cz = centerChunkZ - chunkRadius; cz <= centerChunkZ + chunkRadius; cz++) {
                // Skipping unloaded chunks avoids loading them.
                if (!world.isChunkLoaded(cx, cz)) continue;

                Chunk chunk = world.getChunkAt(cx, cz);
                for (BlockState state : chunk.getTileEntities()) {
                    if (!(state instanceof org.bukkit.block.Chest chest)) continue;
                    Block block = chest.getBlock();
                    if (block.getType() != Material.CHEST || !isCommunityChest(block)) continue;

                    Location chestLoc = block.getLocation();
                    // A chest in another world gets the largest distance and therefore can never
                    // be chosen.
                    double distSq = chestLoc.getWorld() == world ? chestLoc.distanceSquared(loc) : Double.MAX_VALUE;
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
     * Scans the cached locations, dropping those no longer holding a tagged chest; the concurrent
     * key set allows removal during iteration.
     */
    private org.bukkit.block.Chest findNearestKnownCommunityChest(Location loc, double radius) {
        if (!isEnabled()) return null;
        if (loc == null || loc.getWorld() == null) return null;

        org.bukkit.block.Chest nearest = null;
        double nearestDistSq = radius * radius;
        for (Location chestLoc : knownCommunityChests) {
            // Locations in other worlds are skipped but kept.
            if (chestLoc == null || chestLoc.getWorld() == null || !chestLoc.getWorld().equals(loc.getWorld())) continue;
            Block block = chestLoc.getBlock();
            if (block.getType() != Material.CHEST || !isCommunityChest(block)) {
                knownCommunityChests.remove(chestLoc);
                continue;
            }

            double distSq = chestLoc.distanceSquared(loc);
            // Only strictly farther chests are skipped, so one exactly at the radius is accepted.
            if (distSq > nearestDistSq) continue;

            // A fresh block state is read, and only a Chest state is returned.
            BlockState state = block.getState();
            if (!(state instanceof org.bukkit.block.Chest chest)) continue;
            nearestDistSq = distSq;
            nearest = chest;
        }
        return nearest;
    }

    /**
     * Returns false whenever the feature is disabled, whatever the block carries.
     */
    public boolean isCommunityChest(Block block) {
        if (!isEnabled()) return false;
        BlockState state = block.getState();
        if (state instanceof TileState ts) {
            return ts.getPersistentDataContainer().has(chestKey, PersistentDataType.BYTE);
        }
        return false;
    }

    /**
     * Tags the chest and records it in the known set, but only when the block has a tile state.
     */
    private void markAsCommunityChest(Block block) {
        BlockState state = block.getState();
        if (state instanceof TileState ts) {
            ts.getPersistentDataContainer().set(chestKey, PersistentDataType.BYTE, (byte) 1);
            // The tag is written on a block-state snapshot, so update() is needed to store it in
            // the world.
            ts.update();
            knownCommunityChests.add(block.getLocation());
        }
    }

    /** Seed newly generated community chests with a small starter supply for fresh villages. */
    private void seedStartingSupplies(Block chestBlock) {
        // Starter food and seeds go in only when every slot is empty, so an adopted or refilled
        // chest is left alone; any exception is swallowed.
        try {
            BlockState state = chestBlock.getState();
            if (!(state instanceof org.bukkit.block.Chest chest)) return;
            Inventory inv = chest.getInventory();
            // A single occupied slot aborts seeding.
            for (ItemStack item : inv.getContents()) {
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
        // Reopening the same chest replaces that player's earlier snapshot of it; snapshots of
        // other chests stay.
        if (!isEnabled()) return;
        if (playerId == null || chestBlock == null) return;
        // This flag does not expire with the snapshots and lasts until clearChestOpen,
        // forgetPlayer or clear.
        chestOpenedByPlayer.put(playerId, true);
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
        // Expired snapshots are removed here as they are found, in addition to the periodic prune.
        if (!isEnabled() || playerId == null || chestLocation == null || chestLocation.getWorld() == null) {
            return false;
        }
        Map<String, ChestOpen> opened = chestOpenSnapshot.get(playerId);
        if (opened == null) return false;

        // Built from the block at the location, so it matches the key used by recordChestOpen for
        // the same block.
        String key = chestKey(chestLocation.getBlock());
        ChestOpen open = opened.get(key);
        if (open == null) return false;
        // A snapshot older than 5 minutes is dropped and counts as no items.
        if (System.currentTimeMillis() - open.at() > CHEST_OPEN_TTL_MS) {
            opened.remove(key);
            return false;
        }
        return open.totalItems() > 0;
    }

    /**
     * Per material, how many more of it the chest holds now than in the player's snapshot from
     * the open; empty when the open was not recorded.
     */
    public Map<Material, Integer> addedSinceOpen(UUID playerId, Block chestBlock) {
        // Compares a fresh snapshot with the stored one without checking age or the feature flag;
        // for example a stored 10 bread against 13 now gives bread 3, decreases are left out, and
        // a material absent from the snapshot counts fully.
        ChestOpen open = chestOpenSnapshot.getOrDefault(playerId, Map.of()).get(chestKey(chestBlock));
        Map<Material, Integer> added = new HashMap<>();
        if (open == null) return added;
        snapshotOf(chestBlock).contents().forEach((material, count) -> {
            int more = count - open.contents().getOrDefault(material, 0);
            if (more > 0) added.put(material, more);
        });
        return added;
    }

    /** Clear a player's chest-open status and snapshots. */
    public void clearChestOpen(UUID playerId) {
        // Removes both the flag and all snapshots for the player.
        if (playerId == null) return;
        chestOpenedByPlayer.remove(playerId);
        chestOpenSnapshot.remove(playerId);
    }

    /**
     * Key format is world:x:y:z, for example "world:10:64:-3", and it matches the chest key used
     * in snapshot maps.
     */
    private static String chestKey(Block block) {
        if (block == null || block.getWorld() == null) return "";
        return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    /**
     * Sums item amounts per material across slots; a non-chest block gives an empty map with total
     * 0, and an exception leaves whatever was counted so far.
     */
    private static ChestOpen snapshotOf(Block block) {
        Map<Material, Integer> contents = new HashMap<>();
        int total = 0;
        try {
            BlockState state = block.getState();
            if (state instanceof org.bukkit.block.Chest chest) {
                for (ItemStack item : chest.getInventory().getContents()) {
                    if (item == null || item.getType() == Material.AIR) continue;
                    // Stacks of one material merge, so slots of 16 and 5 bread record bread 21.
                    contents.merge(item.getType(), item.getAmount(), Integer::sum);
                    total += item.getAmount();
                }
            }
        } catch (Throwable ignore) { }
        // The capture time is taken after counting and is what the TTL checks measure from.
        return new ChestOpen(Collections.unmodifiableMap(contents), total, System.currentTimeMillis());
    }

    /** Evict stale snapshot entries and players left with no snapshots and no open status. */
    private void pruneChestOpenSnapshots() {
        // First drops each player's expired snapshots, then removes the player only if nothing
        // remains and no open flag is set, so a flagged player keeps an empty map.
        long now = System.currentTimeMillis();
        chestOpenSnapshot.entrySet().removeIf(entry -> {
            Map<String, ChestOpen> opened = entry.getValue();
            opened.entrySet().removeIf(open -> now - open.getValue().at() > CHEST_OPEN_TTL_MS);
            if (opened.isEmpty() && !chestOpenedByPlayer.containsKey(entry.getKey())) {
                return true;
            }
            return false;
        });
    }

    /** Clean up all data tied to a villager. */
    public void forgetVillager(UUID villagerId) {
        // Removes the villager's own hunger, assignment and claim-as-target entries; claims it
        // holds as a supplier stay until they expire or releaseFoodClaim runs.
        if (villagerId == null) return;
        hungryVillagers.remove(villagerId);
        supplyManagerAssignmentTimes.remove(villagerId);
        foodClaims.remove(villagerId);
        foodClaimTimes.remove(villagerId);
    }

    /** Clean up player-keyed chest data. */
    public void forgetPlayer(UUID playerId) {
        // Same effect as clearChestOpen.
        if (playerId == null) return;
        chestOpenedByPlayer.remove(playerId);
        chestOpenSnapshot.remove(playerId);
    }

    // ── Villager food pipeline ──

    public void noteVillagerHunger(Villager villager, BehaviorContext context) {
        // Hunger follows the stamina manager's tired test: tired marks the villager hungry, not
        // tired clears both the map entry and the context memories.
        if (villager == null || context == null) return;
        if (plugin.getVillagerStaminaManager().isTired(context)) {
            // The timestamp is refreshed on each tired call, so the 90 s expiry counts from the
            // last such call.
            hungryVillagers.put(villager.getUniqueId(), System.currentTimeMillis());
            context.setMemory("needs_food", true);
            // The since-time is set once and kept across repeated tired calls.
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
     * Only records hunger state; no food is gathered here.
     */
    public void tryForageFood(Villager villager, BehaviorContext context) {
        noteVillagerHunger(villager, context);
    }

    /** Returns true if this villager carries the Supply Manager role. */
    public boolean isSupplyManager(Villager villager) {
        // The role is stored on the villager, so it persists with the entity independently of the
        // in-memory maps.
        if (villager == null) return false;
        return villager.getPersistentDataContainer().has(supplyManagerKey, PersistentDataType.BYTE);
    }

    /** Open the supply manager's merchant GUI built from the community chest contents. */
    public void openSupplyManagerTrades(Player player, Villager villager) {
        // Finds a chest within 48 blocks of the villager, applies any politics discount, announces
        // the shop, then builds trades two ticks later from the chest's live contents.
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
                // A failing discount lookup leaves the discount at 0.
                discount = plugin.getVillagePoliticsManager().getTradeDiscount(player, villager.getLocation());
            } catch (Throwable ignore) { }
        }
        final double finalDiscount = discount;

        player.sendMessage("§a[Supply] §f"
                + (villager.getCustomName() != null ? villager.getCustomName() : "Village Guardian")
                + " §7opens a shop. Emeralds from sales will go into the Community Chest."
                + (finalDiscount > 0 ? " §a(Friendly discount: " + (int)(finalDiscount * 100) + "%)" : ""));

        // The work runs later on the player's scheduler, so player, villager and chest are
        // rechecked because any may have changed.
        FoliaScheduler.entityLater(player, () -> {
            try {
                if (!player.isOnline()) return;
                if (villager.isDead() || !villager.isValid()) return;
                // Stops if the chest block was broken or replaced in the meantime.
                if (chest.getBlock().getType() != Material.CHEST) return;

                Inventory inv = chest.getInventory();
                List<MerchantRecipe> recipes = buildSupplyRecipes(inv, finalDiscount);
                if (recipes.isEmpty()) {
                    player.sendMessage("§e[Supply] Community Chest is empty and doesn't need supplies right now.");
                    return;
                }

                // The generated recipes replace the villager's current trade list.
                villager.setRecipes(recipes);
                // Passing true opens the trade view even when another player is already trading
                // with this villager.
                player.openMerchant(villager, true);
            } catch (Throwable t) {
                player.sendMessage("§c[Supply] Failed to open shop.");
                plugin.getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(),
                        "Supply GUI error: " + t.getMessage());
            }
        }, 2L);
    }


    /**
     * Immutable pair of a food material and its nutrition value, created only inside this class.
     */
    public static final class SupplyItem {
        private final Material material;
        private final double nutrition;

        private SupplyItem(Material material, double nutrition) {
            this.material = material;
            this.nutrition = nutrition;
        }

        public Material material() {
            return material;
        }

        public double nutrition() {
            return nutrition;
        }
    }




    // Sell offers for each stocked item, then buy offers for staples that run low while emeralds are available.
    private List<MerchantRecipe> buildSupplyRecipes(Inventory inv, double discount) {
        // Sell offers give chest items for emeralds, one per stocked material; buy offers give
        // emeralds for staples the chest holds fewer than 32 of, and only when the chest has
        // enough emeralds for that offer. Example: 16 bread gives 3 bread for 3 emeralds, or 2
        // with a 0.2 discount (2.4 rounds to 2).
        List<MerchantRecipe> recipes = new ArrayList<>();
        Set<Material> seen = new HashSet<>();
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                Material mat = item.getType();
                if (mat != Material.EMERALD) {
                    // Materials spread over several slots still get a single sell offer.
                    if (!seen.add(mat)) {
                        continue;
                    }
                    // Stock is summed over all slots, so the offer size is limited by the whole
                    // chest.
                    int stock = countItems(inv, mat);
                    if (stock > 0) {
                        // An apple stock of 2 makes the sell amount min(2, 4) = 2, priced
                        // round(1.5) = 2 emeralds.
                        int sellAmount = Math.min(stock, sellAmountFor(mat));
                        int emeraldPrice = emeraldPriceFor(mat, sellAmount);
                        if (sellAmount > 0 && emeraldPrice > 0) {
                            if (discount > 0.0d) {
                                // The discount lowers only sell prices, with a floor of 1 emerald.
                                emeraldPrice = Math.max(1, (int) Math.round(emeraldPrice * (1.0d - discount)));
                            }
                            // Unlimited uses; the offer is rebuilt from the chest each time the
                            // shop opens.
                            MerchantRecipe recipe = new MerchantRecipe(new ItemStack(mat, sellAmount), Integer.MAX_VALUE);
                            recipe.setExperienceReward(false);
                            recipe.addIngredient(new ItemStack(Material.EMERALD, emeraldPrice));
                            recipes.add(recipe);
                        }
                    }
                }
            }
        }
        // Each buy offer is compared with the emerald stock separately, not with a running total
        // across offers.
        int emeraldStock = countItems(inv, Material.EMERALD);
        if (emeraldStock > 0) {
            for (Material mat : new Material[]{Material.WHEAT_SEEDS, Material.BEETROOT_SEEDS, Material.WHEAT, Material.CARROT, Material.POTATO, Material.BREAD, Material.APPLE}) {
                // Only staples below 32 in the chest are bought, for example 16 wheat seeds for 4
                // emeralds or 12 wheat for 6.
                if (countItems(inv, mat) < 32) {
                    int buyAmount = buyAmountFor(mat);
                    int emeraldReward = emeraldPriceFor(mat, buyAmount);
                    if (buyAmount > 0 && emeraldReward > 0 && emeraldReward <= emeraldStock) {
                        MerchantRecipe buyRecipe = new MerchantRecipe(new ItemStack(Material.EMERALD, emeraldReward), Integer.MAX_VALUE);
                        buyRecipe.setExperienceReward(false);
                        buyRecipe.addIngredient(new ItemStack(mat, buyAmount));
                        recipes.add(buyRecipe);
                    }
                }
            }
        }
        return recipes;
    }

    /**
     * Items a player hands over per buy offer; any material not listed asks for 8.
     */
    private int buyAmountFor(Material mat) {
        int amount;
        switch (mat) {
            case APPLE:
            case BREAD:
                amount = 4;
                break;
            case WHEAT_SEEDS:
            case BEETROOT_SEEDS:
                amount = 16;
                break;
            case WHEAT:
                amount = 12;
                break;
            case CARROT:
            case POTATO:
            case BEETROOT:
                amount = 8;
                break;
            default:
                amount = 8;
                break;
        }
        return amount;
    }

    /**
     * Items given per sell offer before capping by stock; unlisted materials sell 4 at a time.
     */
    private int sellAmountFor(Material mat) {
        int amount;
        switch (mat) {
            case EMERALD_BLOCK:
            case DIAMOND:
                amount = 1;
                break;
            case APPLE:
            case CARROT:
            case POTATO:
            case BEETROOT:
                amount = 4;
                break;
            case IRON_INGOT:
            case GOLD_INGOT:
                amount = 2;
                break;
            case WHEAT_SEEDS:
            case WHEAT:
            case BEETROOT_SEEDS:
                amount = 8;
                break;
            case BREAD:
                amount = 3;
                break;
            default:
                amount = 4;
                break;
        }
        return amount;
    }

    /**
     * Price is unit value times amount, rounded half up with a floor of 1: 4 carrots cost 3, 1
     * wheat seed rounds 0.25 to 0 and costs 1, and 1 emerald block costs 9.
     */
    private int emeraldPriceFor(Material mat, int amount) {
        double unitValue;
        switch (mat) {
            case EMERALD_BLOCK:
                unitValue = 9.0d;
                break;
            case APPLE:
            case CARROT:
            case POTATO:
            case BEETROOT:
                unitValue = 0.75d;
                break;
            case DIAMOND:
                unitValue = 6.0d;
                break;
            case IRON_INGOT:
            case GOLD_INGOT:
                unitValue = 1.5d;
                break;
            case WHEAT_SEEDS:
            case BEETROOT_SEEDS:
                unitValue = 0.25d;
                break;
            case WHEAT:
                unitValue = 0.5d;
                break;
            case BREAD:
                unitValue = 1.0d;
                break;
            default:
                unitValue = 0.5d;
                break;
        }
        return Math.max(1, (int) Math.round(unitValue * amount));
    }

    /**
     * A leadership member loses the tag and gets false. Returns true for any other villager that
     * is already tagged before the adult and profession checks run. New tags go only to adult,
     * non-leader villagers whose profession is NONE or NITWIT, while the managers within 48 blocks
     * of the chest stay under the cap.
     */
    public boolean ensureSupplyManager(Villager villager, org.bukkit.block.Chest chest) {
        // Leadership removal runs before anything else, and an existing tag returns true without
        // rechecking age or profession.
        if (villager == null || chest == null || villager.isDead() || !villager.isValid()) {
            return false;
        }
        if (this.plugin.getVillagePoliticsManager().isLeadershipMember(villager)) {
            villager.getPersistentDataContainer().remove(this.supplyManagerKey);
            this.supplyManagerAssignmentTimes.remove(villager.getUniqueId());
            return false;
        }
        if (isSupplyManager(villager)) {
            return true;
        }
        if (!villager.isAdult()) {
            return false;
        }
        Villager.Profession profession = villager.getProfession();
        if (profession != Villager.Profession.NONE && profession != Villager.Profession.NITWIT) {
            return false;
        }
        // The chest's block location anchors all counting, cleanup and rotation for this village.
        Location chestLoc = chest.getBlock().getLocation();
        int cap = supplyManagerCap();
        // Village key on a 48-block grid, for example a chest at x 100, z -10 in world "world"
        // gives "world:2:-1:sm".
        String vKey = villageKey(chestLoc, SUPPLY_ROLE_RADIUS) + ":sm";
        long now = System.currentTimeMillis();
        // Stale tags near the chest are cleared at most once per 30 s per village key.
        if (now - this.supplyManagerCleanupCooldowns.getOrDefault(vKey, 0L) > 30000) {
            cleanupStaleSupplyManagers(chestLoc);
            this.supplyManagerCleanupCooldowns.put(vKey, now);
        }
        // The count may come from the 2 s cache rather than a fresh scan.
        int currentCount = countNearbySupplyManagers(chestLoc, SUPPLY_ROLE_RADIUS);
        // At the cap, one rotation attempt is allowed per 60 s; the time is stamped before trying,
        // so a failed rotation still starts the cooldown.
        if (currentCount >= cap) {
            long lastRotation = this.supplyManagerRotationTimes.getOrDefault(vKey, 0L);
            if (now - lastRotation < SUPPLY_ROTATION_COOLDOWN_MS) {
                return false;
            }
            this.supplyManagerRotationTimes.put(vKey, now);
            if (!rotateOutOldestSupplyManager(chestLoc)) {
                return false;
            }
            // Rotation already decremented any cached count, so within the TTL this recount
            // reflects the freed slot.
            currentCount = countNearbySupplyManagers(chestLoc, SUPPLY_ROLE_RADIUS);
        }
        // Covers both a cap reached without rotation and a count still at the cap after rotating.
        if (currentCount >= cap) {
            return false;
        }
        villager.getPersistentDataContainer().set(this.supplyManagerKey, PersistentDataType.BYTE, (byte) 1);
        this.supplyManagerAssignmentTimes.put(villager.getUniqueId(), System.currentTimeMillis());
        // A cached count is bumped so later checks within the TTL include this villager; a missing
        // entry is left for the next scan.
        this.supplyCountCache.computeIfPresent(supplyCountKey(chestLoc), (k, n) -> n + 1);
        this.plugin.getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(), "Became village supply manager");
        return true;
    }

    /**
     * Re-reads config on each call; a non-positive value or a failing read keeps the previous cap,
     * and the result is at least 1, so config 0 with a previous 2 yields 2.
     */
    public int supplyManagerCap() {
        try {
            int configured = this.plugin.getConfigManager().getVillagerSupplyMaxPerVillage();
            if (configured > 0) {
                this.maxSupplyManagers = configured;
            }
        } catch (Throwable th) {
        }
        return Math.max(1, this.maxSupplyManagers);
    }

    public int countSupplyManagersNear(Location chestLoc) {
        // A location without a world counts as zero managers instead of scanning.
        if (chestLoc == null || chestLoc.getWorld() == null) {
            return 0;
        }
        return countNearbySupplyManagers(chestLoc, SUPPLY_ROLE_RADIUS);
    }

    /**
     * Strips the role from tagged villagers in the 48-block box that are dead or invalid, not
     * adult, holding a real profession, or in leadership; the cached count is not adjusted.
     */
    private void cleanupStaleSupplyManagers(Location chestLoc) {
        if (chestLoc == null || chestLoc.getWorld() == null) {
            return;
        }
        for (Entity entity : chestLoc.getWorld().getNearbyEntities(chestLoc, SUPPLY_ROLE_RADIUS, SUPPLY_ROLE_RADIUS, SUPPLY_ROLE_RADIUS)) {
            if (entity instanceof Villager v) {
                if (isSupplyManager(v)) {
                    if (v.isDead() || !v.isValid()) {
                        v.getPersistentDataContainer().remove(this.supplyManagerKey);
                        this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                    } else if (!v.isAdult()) {
                        v.getPersistentDataContainer().remove(this.supplyManagerKey);
                        this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                    } else {
                        Villager.Profession profession = v.getProfession();
                        if (profession != Villager.Profession.NONE && profession != Villager.Profession.NITWIT) {
                            v.getPersistentDataContainer().remove(this.supplyManagerKey);
                            this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                        } else if (this.plugin.getVillagePoliticsManager().isLeadershipMember(v)) {
                            v.getPersistentDataContainer().remove(this.supplyManagerKey);
                            this.supplyManagerAssignmentTimes.remove(v.getUniqueId());
                        }
                    }
                }
            }
        }
    }

    /**
     * The villager with the smallest assignment time loses the role; a tagged villager with no
     * recorded time counts as 0, for example after clear(), and is therefore rotated out first.
     */
    private boolean rotateOutOldestSupplyManager(Location chestLoc) {
        if (chestLoc == null || chestLoc.getWorld() == null) {
            return false;
        }
        Villager oldest = null;
        long oldestAssignment = Long.MAX_VALUE;
        for (Entity entity : chestLoc.getWorld().getNearbyEntities(chestLoc, SUPPLY_ROLE_RADIUS, SUPPLY_ROLE_RADIUS, SUPPLY_ROLE_RADIUS)) {
            if (entity instanceof Villager v) {
                if (isSupplyManager(v) && v.isValid() && !v.isDead()) {
                    long assigned = this.supplyManagerAssignmentTimes.getOrDefault(v.getUniqueId(), 0L);
                    if (assigned < oldestAssignment) {
                        oldestAssignment = assigned;
                        oldest = v;
                    }
                }
            }
        }
        if (oldest == null) {
            return false;
        }
        // Its food claims are released first so its targets can be claimed by other suppliers.
        releaseFoodClaim(oldest.getUniqueId());
        oldest.getPersistentDataContainer().remove(this.supplyManagerKey);
        this.supplyManagerAssignmentTimes.remove(oldest.getUniqueId());
        // Keeps a cached count in step with the removed tag.
        this.supplyCountCache.computeIfPresent(supplyCountKey(chestLoc), (k, n) -> n - 1);
        this.plugin.getDebugLogger().mobAI("Villager", oldest.getUniqueId().toString(), "Removed as supply manager (rotation)");
        return true;
    }

    /**
     * World plus block X and Z of the anchor; Y is ignored, so chests stacked in one column share
     * a count.
     */
    private static String supplyCountKey(Location anchor) {
        return anchor.getWorld().getName() + ":" + anchor.getBlockX() + ":" + anchor.getBlockZ();
    }

    // Counts are cached per world and block column for two seconds.
    private int countNearbySupplyManagers(Location anchor, double radius) {
        // A fresh scan overwrites both the count and its timestamp.
        String key = supplyCountKey(anchor);
        long now = System.currentTimeMillis();
        Integer cached = this.supplyCountCache.get(key);
        long ts = this.supplyCountTimestamps.getOrDefault(key, 0L);
        if (cached != null && now - ts < SUPPLY_COUNT_CACHE_TTL_MS) {
            return cached;
        }
        int count = 0;
        for (Entity entity : anchor.getWorld().getNearbyEntities(anchor, radius, radius, radius)) {
            if (entity instanceof Villager villager && isSupplyManager(villager) && villager.isValid() && !villager.isDead()) {
                count++;
            }
        }
        this.supplyCountCache.put(key, count);
        this.supplyCountTimestamps.put(key, now);
        return count;
    }

    /**
     * Prunes hunger and claim entries, then scores each tired, unclaimed or freely claimable
     * villager nearby as energy plus 0.02 times squared distance and keeps the lowest. Example:
     * energy 20 at 10 blocks scores 22, energy 15 at 30 blocks scores 33, so the nearer one wins.
     * The winner is claimed for this supplier.
     */
    public Villager findHungriestVillagerNear(Villager supplier, double radius) {
        if (supplier == null || supplier.getWorld() == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        this.hungryVillagers.entrySet().removeIf(entry -> {
            // Hunger entries older than 90 s are discarded.
            return now - entry.getValue() > 90000;
        });
        this.foodClaims.entrySet().removeIf(entry -> {
            // Claims are filtered against the claim times before the times themselves are expired
            // below.
            return !this.foodClaimTimes.containsKey(entry.getKey());
        });
        this.foodClaimTimes.entrySet().removeIf(entry -> {
            return now - entry.getValue() > FOOD_CLAIM_TTL_MS;
        });
        UUID selfId = supplier.getUniqueId();
        Villager best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (Entity entity : supplier.getWorld().getNearbyEntities(supplier.getLocation(), radius, radius, radius)) {
            if (entity instanceof Villager villager) {
                if (!villager.isDead() && villager.isValid()) {
                    StateMachine stateMachine = this.plugin.getAiManager().getStateMachine(villager.getUniqueId());
                    if (stateMachine != null && this.plugin.getVillagerStaminaManager().isTired(stateMachine.getContext())) {
                        UUID claimedBy = this.foodClaims.get(villager.getUniqueId());
                        // A villager is available when unclaimed, already claimed by this
                        // supplier, or claimed by a supplier that no longer counts as active.
                        if (claimedBy == null || claimedBy.equals(selfId) || !isSupplierActive(claimedBy)) {
                            double energy = this.plugin.getVillagerStaminaManager().getEnergy(stateMachine.getContext());
                            double distancePenalty = supplier.getLocation().distanceSquared(villager.getLocation()) * 0.02d;
                            double score = energy + distancePenalty;
                            if (score < bestScore) {
                                bestScore = score;
                                best = villager;
                            }
                        }
                    }
                }
            }
        }
        StateMachine selfState = this.plugin.getAiManager().getStateMachine(supplier.getUniqueId());
        // A tired supplier picks itself when its raw energy, with no distance term, is below the
        // best score.
        if (selfState != null && this.plugin.getVillagerStaminaManager().isTired(selfState.getContext())) {
            double selfEnergy = this.plugin.getVillagerStaminaManager().getEnergy(selfState.getContext());
            if (best == null || selfEnergy < bestScore) {
                best = supplier;
            }
        }
        if (best != null) {
            // The chosen villager, possibly the supplier itself, is claimed with a fresh time.
            claimFood(selfId, best.getUniqueId());
        }
        return best;
    }

    private boolean isSupplierActive(UUID supplierId) {
        // A claimant counts as active only if it resolves to a living, valid villager that still
        // carries the role.
        Entity entity = EntityCompat.getEntity(supplierId);
        if (entity instanceof Villager villager && isSupplyManager(villager) && villager.isValid() && !villager.isDead()) {
            return true;
        }
        return false;
    }

    public void claimFood(UUID supplierId, UUID hungryVillagerId) {
        if (supplierId == null || hungryVillagerId == null) {
            return;
        }
        // Replaces any earlier claim on this villager and restarts its 15 s lifetime.
        this.foodClaims.put(hungryVillagerId, supplierId);
        this.foodClaimTimes.put(hungryVillagerId, System.currentTimeMillis());
    }

    /**
     * Removes every claim held by this supplier, deleting each claim's time inside the same pass.
     */
    public void releaseFoodClaim(UUID supplierId) {
        if (supplierId == null) {
            return;
        }
        this.foodClaims.entrySet().removeIf(entry -> {
            if (!entry.getValue().equals(supplierId)) {
                return false;
            }
            this.foodClaimTimes.remove(entry.getKey());
            return true;
        });
    }

    public Location findChestAccessLocation(org.bukkit.block.Chest chest, Location from) {
        // Slot 0 returns the best-scored side directly.
        return findChestAccessLocation(chest, from, 0);
    }

    /**
     * Tries the four sides of the chest block, keeps those with a safe standing spot, scores each
     * by negative squared distance from the origin plus 8 when indoor-like, and returns the best
     * side shifted by the slot.
     */
    public Location findChestAccessLocation(org.bukkit.block.Chest chest, Location from, int slot) {
        if (!isEnabled()) {
            return null;
        }
        if (chest == null) {
            return null;
        }
        Block block = chest.getBlock();
        List<Location> candidates = new ArrayList<>();
        // Scores are stored by candidate index, which advances only when a side is accepted, so
        // indices line up with the candidates list.
        double[] scores = new double[4];
        int index = 0;
        for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Location safe = LocationUtil.findSafeY(block.getRelative(face).getLocation());
            if (safe != null && LocationUtil.isSafeLocation(safe)) {
                // Without a usable origin every side scores 0, leaving only the indoor bonus and
                // then the north, south, east, west order to break ties.
                double score = (from == null || from.getWorld() == null || !from.getWorld().equals(safe.getWorld())) ? 0.0d : -from.distanceSquared(safe);
                if (LocationUtil.isIndoorLike(safe)) {
                    score += 8.0d;
                }
                candidates.add(safe);
                scores[index] = score;
                index++;
            }
        }
        if (candidates.isEmpty()) {
            // With no usable side, falls back to the nearest safe spot within 2 blocks of the
            // chest.
            return LocationUtil.findNearestSafeLocation(chest.getLocation(), 2);
        }
        int bestIndex = 0;
        for (int i = 1; i < candidates.size(); i++) {
            if (scores[i] > scores[bestIndex]) {
                bestIndex = i;
            }
        }
        // Spread several villagers over the sides, starting from the best-scored one.
        int pick = Math.floorMod(slot, candidates.size());
        // Example with 3 candidates and best index 1: slot 4 gives 4 mod 3 = 1 and returns index
        // 2; slot -1 gives floorMod 2 and returns index 0.
        int orderedIndex = (bestIndex + pick) % candidates.size();
        return candidates.get(orderedIndex);
    }

    /**
     * Takes one item of the first food available in the listed order; failing that, 3 wheat are
     * removed and reported as bread; null if neither works.
     */
    public SupplyItem withdrawFoodForDelivery(org.bukkit.block.Chest chest) {
        if (chest == null) {
            return null;
        }
        Inventory inventory = chest.getInventory();
        Material[] preferredOrder = {Material.BREAD, Material.CARROT, Material.POTATO, Material.BEETROOT, Material.APPLE};
        for (Material material : preferredOrder) {
            if (removeItems(inventory, material, 1)) {
                return new SupplyItem(material, nutritionValue(material));
            }
        }
        // The wheat is taken from the chest while the returned item says bread, with bread's
        // nutrition.
        if (removeItems(inventory, Material.WHEAT, 3)) {
            return new SupplyItem(Material.BREAD, nutritionValue(Material.BREAD));
        }
        return null;
    }

    /**
     * Any non-empty slot counts as lootable.
     */
    public boolean hasRaidLoot(org.bukkit.block.Chest chest) {
        if (chest == null) {
            return false;
        }
        for (ItemStack item : chest.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes up to a per-material amount from the first slot of the first priority material
     * present, else up to 4 from the first non-empty slot. Example: a chest with 1 emerald block
     * and 10 emeralds gives up the emerald block.
     */
    public ItemStack withdrawRaidLoot(org.bukkit.block.Chest chest) {
        if (chest == null) {
            return null;
        }
        Inventory inventory = chest.getInventory();
        Material[] priority = {Material.EMERALD_BLOCK, Material.EMERALD, Material.IRON_BLOCK, Material.IRON_INGOT, Material.DIAMOND, Material.GOLD_INGOT, Material.BREAD, Material.CARROT, Material.POTATO, Material.WHEAT, Material.WHEAT_SEEDS, Material.BEETROOT_SEEDS};
        for (Material material : priority) {
            ItemStack stolen = takeRaidLoot(inventory, material, raidLootAmount(material));
            if (stolen != null) {
                return stolen;
            }
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                return takeFromSlot(inventory, slot, Math.min(4, item.getAmount()));
            }
        }
        return null;
    }

    /**
     * Tops up the village golems to the configured raid-defense count.
     */
    public void maintainRaidDefenseGolems(org.bukkit.block.Chest chest) {
        // Spawns golems until the configured raid count is reached, capped by available spawn
        // spots and a 10 s cooldown per raid key; both config toggles must be on.
        if (chest == null || chest.getWorld() == null) return;
        if (!plugin.getConfigManager().isRaidDefenseEnabled()) return;
        if (!plugin.getConfigManager().isVillagerGolemAutoSpawnEnabled()) return;

        int radius = plugin.getConfigManager().getRaidDefenseVillageRadius();
        int desired = Math.max(1, plugin.getConfigManager().getRaidDefenseRequiredGolems());
        // Counts every living iron golem in the box, whether or not it was spawned here.
        int existing = countVillageGolems(chest.getLocation(), radius);
        if (existing >= desired) return;

        // The ":raid" suffix keeps this cooldown apart from maintainVillageGolems, which may also
        // use a different radius and grid.
        String key = villageKey(chest.getLocation(), radius) + ":raid";
        long now = System.currentTimeMillis();
        Long lastSummon = golemSummonCooldowns.get(key);
        if (lastSummon != null && now - lastSummon < 10_000L) return;

        int spawned = 0;
        while (existing + spawned < desired) {
            // Searches rings from 3 out to 10 blocks; the loop stops as soon as no spot is found.
            Location spawnLocation = findGolemSpawnLocation(chest.getLocation(), 10);
            if (spawnLocation == null) break;

            IronGolem golem = (IronGolem) chest.getWorld().spawnEntity(spawnLocation, EntityType.IRON_GOLEM);
            // Spawned golems are marked as not player-created and handed to the AI manager.
            golem.setPlayerCreated(false);
            plugin.getAiManager().registerEntity(golem);
            spawned++;

            chest.getWorld().spawnParticle(
                    ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                    spawnLocation.clone().add(0, 1.8, 0),
                    10,
                    0.4,
                    0.4,
                    0.4,
                    0.0);
            chest.getWorld().playSound(spawnLocation, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0F, 0.9F);
        }

        if (spawned > 0) {
            // The cooldown is stamped only when at least one golem spawned, so a failed attempt
            // can retry on the next call.
            golemSummonCooldowns.put(key, now);
            plugin.getDebugLogger().mobAI("Village", key, "Summoned " + spawned + " raid defense golem(s)");
        }
    }

    public boolean returnSupplyItem(org.bukkit.block.Chest chest, Material material) {
        if (chest == null || material == null || material == Material.AIR) return false;
        // Returns a single item of the material and logs when the chest cannot take it.
        boolean success = depositItem(chest, new ItemStack(material, 1));
        if (!success) {
            plugin.getDebugLogger().mobAI("SupplyManager", "return", "Failed to return " + material + " to chest - inventory full");
        }
        return success;
    }

    public boolean depositItem(org.bukkit.block.Chest chest, ItemStack stack) {
        // Null, air or empty stacks count as success with nothing added; otherwise capacity is
        // simulated first so a partial insert is not attempted.
        if (chest == null || stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return true;
        if (!canAcceptItems(chest, List.of(stack))) return false;
        Map<Integer, ItemStack> leftover = chest.getInventory().addItem(stack);
        return leftover.isEmpty();
    }

    public boolean depositItems(org.bukkit.block.Chest chest, java.util.Collection<ItemStack> stacks) {
        // The combined capacity check runs first, then each valid stack is added as a clone,
        // leaving the caller's stacks unchanged.
        if (chest == null || stacks == null || stacks.isEmpty()) return true;
        if (!canAcceptItems(chest, stacks)) return false;

        for (ItemStack stack : stacks) {
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) continue;
            if (!chest.getInventory().addItem(stack.clone()).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Simulates insertion on cloned contents, carrying the simulated state across incoming stacks
     * so their combined space is checked. Example: one free slot and a 60-bread stack take 10
     * bread (4 top up, 6 in the free slot), but a following 64 wheat then finds no room and
     * returns false.
     */
    public boolean canAcceptItems(org.bukkit.block.Chest chest, java.util.Collection<ItemStack> stacks) {
        if (chest == null || stacks == null || stacks.isEmpty()) return true;
        Inventory inventory = chest.getInventory();
        ItemStack[] simulated = inventory.getContents();
        for (int i = 0; i < simulated.length; i++) {
            // Cloning keeps the simulation from changing the real inventory's items.
            simulated[i] = simulated[i] != null ? simulated[i].clone() : null;
        }

        for (ItemStack incoming : stacks) {
            if (incoming == null || incoming.getType() == Material.AIR || incoming.getAmount() <= 0) continue;
            int remaining = incoming.getAmount();
            int maxStack = incoming.getMaxStackSize();

            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                ItemStack slot = simulated[i];
                if (slot == null || slot.getType() != incoming.getType() || !slot.isSimilar(incoming)) continue;
                // Room uses the smaller of the two max stack sizes.
                int room = Math.max(0, Math.min(maxStack, slot.getMaxStackSize()) - slot.getAmount());
                int put = Math.min(room, remaining);
                slot.setAmount(slot.getAmount() + put);
                remaining -= put;
            }

            // Empty slots are filled only after similar stacks are topped up, mirroring how stacks
            // merge before new slots are used.
            for (int i = 0; i < simulated.length && remaining > 0; i++) {
                if (simulated[i] != null) continue;
                int put = Math.min(maxStack, remaining);
                ItemStack placed = incoming.clone();
                placed.setAmount(put);
                simulated[i] = placed;
                remaining -= put;
            }

            if (remaining > 0) return false;
        }

        return true;
    }

    /**
     * Nothing is removed unless the full amount is present; items are then taken from the earliest
     * slots. Example: slots of 5 and 3 bread, removing 6, empties the first and leaves 2 in the
     * second.
     */
    public boolean removeItems(Inventory inventory, Material material, int amount) {
        if (inventory == null || material == null || amount <= 0) return false;
        // Matches by material only, so stacks with different metadata all count and can be taken.
        if (countItems(inventory, material) < amount) return false;

        int remaining = amount;
        for (int i = 0; i < inventory.getSize() && remaining > 0; i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType() != material) continue;
            int take = Math.min(item.getAmount(), remaining);
            item.setAmount(item.getAmount() - take);
            remaining -= take;
            // Emptied slots are set to null and reduced stacks are written back into the
            // inventory.
            inventory.setItem(i, item.getAmount() <= 0 ? null : item);
        }
        return true;
    }

    /**
     * Sums amounts by material regardless of metadata; a null inventory or material gives 0.
     */
    public int countItems(Inventory inventory, Material material) {
        if (inventory == null || material == null) return 0;
        int count = 0;
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * The same five materials that withdrawFoodForDelivery takes one at a time.
     */
    public boolean isPreparedVillagerFood(Material mat) {
        return mat == Material.BREAD
                || mat == Material.POTATO
                || mat == Material.CARROT
                || mat == Material.BEETROOT
                || mat == Material.APPLE;
    }

    public void maintainVillageGolems(Villager villager, BehaviorContext context) {
        // Checks at most once per 20 s per villager through its context memory, then tops up
        // golems around the nearest chest within the configured radius.
        if (villager == null || context == null || villager.getWorld() == null) return;
        if (!plugin.getConfigManager().isVillagerGolemAutoSpawnEnabled()) return;

        Long lastCheck = context.getMemory("village_golem_check_ms", Long.class);
        long now = System.currentTimeMillis();
        if (lastCheck != null && now - lastCheck < 20_000L) return;
        // Stamped before the chest search, so failed searches also wait 20 s.
        context.setMemory("village_golem_check_ms", now);

        int radius = plugin.getConfigManager().getVillagerGolemVillageRadius();
        org.bukkit.block.Chest chest = findNearestCommunityChest(villager.getLocation(), radius);
        if (chest == null) return;

        maintainVillageGolems(chest);
    }

    /**
     * Spawns at most one golem per call, bounded by the per-village maximum and the configured
     * cooldown.
     */
    public void maintainVillageGolems(org.bukkit.block.Chest chest) {
        if (chest == null || chest.getWorld() == null) return;
        if (!plugin.getConfigManager().isVillagerGolemAutoSpawnEnabled()) return;

        int radius = plugin.getConfigManager().getVillagerGolemVillageRadius();
        int maxGolems = Math.max(1, plugin.getConfigManager().getVillagerGolemMaxPerVillage());
        int existing = countVillageGolems(chest.getLocation(), radius);
        if (existing >= maxGolems) return;

        String key = villageKey(chest.getLocation(), radius);
        long now = System.currentTimeMillis();
        Long lastSummon = golemSummonCooldowns.get(key);
        // Ticks are converted at 50 ms each, so 600 ticks give a 30000 ms cooldown.
        long cooldownMs = plugin.getConfigManager().getVillagerGolemSummonCooldownTicks() * 50L;
        if (lastSummon != null && now - lastSummon < cooldownMs) return;

        // Rings reach 8 blocks here, against 10 for raid defense.
        Location spawnLocation = findGolemSpawnLocation(chest.getLocation(), 8);
        if (spawnLocation == null) return;

        IronGolem golem = (IronGolem) chest.getWorld().spawnEntity(spawnLocation, EntityType.IRON_GOLEM);
        golem.setPlayerCreated(false);
        plugin.getAiManager().registerEntity(golem);
        golemSummonCooldowns.put(key, now);

        chest.getWorld().spawnParticle(
                ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY"),
                spawnLocation.clone().add(0, 1.8, 0),
                12,
                0.4,
                0.4,
                0.4,
                0.0);
        chest.getWorld().playSound(spawnLocation, Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0F, 0.9F);
        plugin.getDebugLogger().mobAI("Village", key, "Summoned an iron golem for village defense");
    }

    /**
     * Counts living, valid iron golems in a box whose half-size is the radius.
     */
    private int countVillageGolems(Location center, int radius) {
        int count = 0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof IronGolem golem && !golem.isDead() && golem.isValid()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks ring perimeters from radius 3 outward at the center's height and returns the first
     * safe spot whose block two above the feet is passable and that is neither a chest nor
     * directly above one.
     */
    private Location findGolemSpawnLocation(Location center, int radius) {
        for (int r = 3; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                for (int z = -r; z <= r; z++) {
                    if (Math.abs(x) != r && Math.abs(z) != r) continue;
                    Location safe = LocationUtil.findSafeY(center.clone().add(x, 0, z));
                    if (safe == null || !LocationUtil.isSafeLocation(safe)) continue;
                    Block feet = safe.getBlock();
                    if (!LocationUtil.isPassable(feet.getRelative(BlockFace.UP, 2))) continue;
                    if (feet.getType() == Material.CHEST || feet.getRelative(BlockFace.DOWN).getType() == Material.CHEST) continue;
                    return safe;
                }
            }
        }
        return null;
    }

    private String villageKey(Location location, int radius) {
        // The grid cell is at least 16 blocks wide, so radius 8 gives 16 and radius 48 gives 48;
        // locations in one cell share cooldowns.
        int grid = Math.max(16, radius);
        return location.getWorld().getName() + ":"
                + Math.floorDiv(location.getBlockX(), grid) + ":"
                + Math.floorDiv(location.getBlockZ(), grid);
    }

    /**
     * Bread 42, apple 32, carrot or potato 26, beetroot 18; any other material gets 24.
     */
    private double nutritionValue(Material mat) {
        if (mat == Material.BREAD) return 42.0D;
        if (mat == Material.APPLE) return 32.0D;
        if (mat == Material.CARROT || mat == Material.POTATO) return 26.0D;
        if (mat == Material.BEETROOT) return 18.0D;
        return 24.0D;
    }

    /**
     * Takes from the first slot holding the material, up to maxAmount.
     */
    private ItemStack takeRaidLoot(Inventory inventory, Material material, int maxAmount) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() != material || item.getAmount() <= 0) continue;
            return takeFromSlot(inventory, slot, Math.min(maxAmount, item.getAmount()));
        }
        return null;
    }

    /**
     * At least one item is taken; the returned clone carries the taken amount, and an emptied slot
     * is set to null.
     */
    private ItemStack takeFromSlot(Inventory inventory, int slot, int amount) {
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return null;
        int taken = Math.max(1, Math.min(amount, item.getAmount()));
        ItemStack stolen = item.clone();
        stolen.setAmount(taken);
        item.setAmount(item.getAmount() - taken);
        inventory.setItem(slot, item.getAmount() <= 0 ? null : item);
        return stolen;
    }

    /**
     * Valuable blocks and diamonds go one at a time, emeralds and ingots two, seeds eight,
     * everything else four.
     */
    private int raidLootAmount(Material material) {
        if (material == Material.EMERALD_BLOCK || material == Material.IRON_BLOCK || material == Material.DIAMOND) return 1;
        if (material == Material.EMERALD || material == Material.IRON_INGOT || material == Material.GOLD_INGOT) return 2;
        if (material == Material.WHEAT_SEEDS || material == Material.BEETROOT_SEEDS) return 8;
        return 4;
    }

    // --- Maintenance ---

    public void cleanup() {
        // Run by the timer every 1200 ticks; each map is pruned against its own TTL so entries do
        // not build up between uses.
        long now = System.currentTimeMillis();
        
        // Cleanup hungry villager registry (Remove if hungry for > 90 seconds)
        hungryVillagers.entrySet().removeIf(entry -> now - entry.getValue() > 90000); 

        // Cleanup supply manager assignments for dead villagers
        supplyManagerAssignmentTimes.keySet().removeIf(id -> {
            // The supply-manager assignment entry is kept only while the id resolves to a living,
            // valid villager that still has the tag.
            Entity entity = EntityCompat.getEntity(id);
            if (entity == null) {
                // On Folia an unresolved entity keeps its entry
                return !FoliaScheduler.isFolia();
            }
            // Any resolved entity that fails these checks loses its assignment time.
            if (!(entity instanceof Villager v) || !v.isValid() || v.isDead() || !isSupplyManager(v)) {
                return true;
            }
            return false;
        });

        // Expire stale food claims and villager->claim mappings
        foodClaimTimes.entrySet().removeIf(entry -> now - entry.getValue() > FOOD_CLAIM_TTL_MS);
        // Times are expired first, so each lapsed claim is removed in the same pass.
        foodClaims.keySet().removeIf(id -> !foodClaimTimes.containsKey(id));

        // Clean chest miss cache
        chestMissCache.entrySet().removeIf(entry -> now - entry.getValue() > CHEST_MISS_CACHE_MS);
        supplyCountTimestamps.entrySet().removeIf(entry -> now - entry.getValue() > SUPPLY_COUNT_CACHE_TTL_MS);
        // Cached counts are dropped together with their expired timestamps.
        supplyCountCache.keySet().removeIf(key -> !supplyCountTimestamps.containsKey(key));
        supplyManagerRotationTimes.entrySet().removeIf(entry -> now - entry.getValue() > SUPPLY_ROTATION_COOLDOWN_MS);
        // 30 s matches the cleanup spacing used by ensureSupplyManager.
        supplyManagerCleanupCooldowns.entrySet().removeIf(entry -> now - entry.getValue() > 30_000L);

        // Clean chest open snapshots
        pruneChestOpenSnapshots();
        golemSummonCooldowns.entrySet().removeIf(entry -> {
            // Keeps each golem cooldown for at least 10 s, covering the raid cooldown, or the
            // configured cooldown if longer; config is read once per entry.
            long cooldownMs = Math.max(10_000L, plugin.getConfigManager().getVillagerGolemSummonCooldownTicks() * 50L);
            return now - entry.getValue() > cooldownMs;
        });
    }

    /**
     * Cancels any earlier timer, then runs cleanup after 1200 ticks and every 1200 ticks after
     * that; exceptions are caught and logged as warnings.
     */
    private void startCleanupTask() {
        if (plugin == null) return;
        stopCleanupTask();
        cleanupTask = FoliaScheduler.globalTimer(() -> {
            try {
                cleanup();
            } catch (Throwable t) {
                plugin.getLogger().warning("Community chest cleanup failed: " + t.getMessage());
            }
        }, 1200L, 1200L);
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    public void shutdown() {
        // Stops the timer before clearing so no cleanup pass runs against emptied maps.
        stopCleanupTask();
        clear();
    }

    /**
     * Empties in-memory state only; chest and villager tags stay in the world and are found again
     * by scans and tag checks.
     */
    public void clear() {
        knownBells.clear();
        knownCommunityChests.clear();
        chestOpenedByPlayer.clear();
        chestOpenSnapshot.clear();
        hungryVillagers.clear();
        golemSummonCooldowns.clear();
        supplyManagerAssignmentTimes.clear();
        supplyManagerCleanupCooldowns.clear();
        supplyCountCache.clear();
        supplyCountTimestamps.clear();
        chestMissCache.clear();
        foodClaims.clear();
        foodClaimTimes.clear();
        supplyManagerRotationTimes.clear();
        // The cap is re-read from config after clearing.
        maxSupplyManagers = plugin.getConfigManager().getVillagerSupplyMaxPerVillage();
    }

    /**
     * Removes known bells and chests in the world plus every string-keyed entry starting with
     * "name:"; UUID-keyed maps such as claims, hunger and snapshots are left as they are.
     */
    public void clearWorld(World world) {
        if (world == null) return;
        String name = world.getName();
        // The trailing colon keeps world "w" from matching keys of world "w2".
        String prefix = name + ":";

        knownBells.removeIf(loc -> isInWorld(loc, name));
        knownCommunityChests.removeIf(loc -> isInWorld(loc, name));

        chestMissCache.keySet().removeIf(key -> key != null && key.startsWith(prefix));

        supplyCountCache.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        supplyCountTimestamps.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        supplyManagerRotationTimes.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        golemSummonCooldowns.keySet().removeIf(key -> key != null && key.startsWith(prefix));
        supplyManagerCleanupCooldowns.keySet().removeIf(key -> key != null && key.startsWith(prefix));
    }

    private static boolean isInWorld(Location location, String worldName) {
        // False for a null location or one without a world.
        return location != null && location.getWorld() != null
                && worldName.equals(location.getWorld().getName());
    }
}
