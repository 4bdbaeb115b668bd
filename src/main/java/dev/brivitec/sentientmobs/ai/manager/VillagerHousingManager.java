/*
 * Gives each villager one bed as a home and finds a spot to stand beside it. assignHome picks the
 * nearest free bed from a per-world bed cache, which a sparse scan fills once per world; if that
 * finds nothing, it falls back to a rate-limited full scan. A claim is recorded in two concurrent
 * maps that mirror each other, villager to bed and bed to villager, both keyed by the bed's head
 * block. Occupancy checks drop entries whose villager can no longer be found, and a global timer
 * runs cleanup every 6000 ticks. Stand spots are scored around both bed halves and cached briefly.
 */
package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.EntityCompat;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Villager;

public class VillagerHousingManager {

    /**
     * Home of each villager. Values are normalized head locations, and bedOccupants holds the
     * reverse entry.
     */
    private final Map<UUID, Location> villagerHomes;
    /**
     * Reverse index; putIfAbsent on this map is what makes a claim exclusive between villagers.
     */
    private final Map<Location, UUID> bedOccupants;
    /**
     * Head locations found by the first sparse scan of each world, keyed by world name. A world is
     * not scanned again while its key exists.
     */
    private final Map<String, Set<Location>> worldBeds;
    /**
     * Time of each villager's last search, which enforces the 10-second throttle in assignHome.
     */
    private final Map<UUID, Long> lastAssignAttemptAt;
    private final Map<Location, CachedStand> standCache;

    private final SentientMobs plugin;
    private FoliaScheduler.Handle cleanupTask;

    private static final int MAX_HOME_SEARCH_RADIUS = 50;
    private static final int MAX_BEDS_PER_VILLAGE = 100;
    private static final long ASSIGN_THROTTLE_MS = 10_000L;
    private static final int BED_SCAN_Y_BELOW = 6;
    private static final int BED_SCAN_Y_ABOVE = 8;
    private static final long STAND_CACHE_MS = 5_000L;
    /**
     * A gap shared by all villagers, not kept per villager.
     */
    private static final long FULL_SCAN_MIN_INTERVAL_MS = 2_000L;

    private record CachedStand(
            Location stand,
            long expiresAt
            ) {

    }

    public VillagerHousingManager(SentientMobs plugin) {
        this.plugin = plugin;
        this.villagerHomes = new ConcurrentHashMap<>();
        this.bedOccupants = new ConcurrentHashMap<>();
        this.worldBeds = new ConcurrentHashMap<>();
        this.lastAssignAttemptAt = new ConcurrentHashMap<>();
        this.standCache = new ConcurrentHashMap<>();
        startCleanupTask();
    }

    /**
     * Returns true only when the villager ends up with a bed it owns. An existing home is kept
     * only while its block is still a bed and bedOccupants still points back to this villager;
     * otherwise both sides are released before a new search.
     */
    public boolean assignHome(Villager villager) {
        UUID villagerId = villager.getUniqueId();

        if (villagerHomes.containsKey(villagerId)) {
            Location existingHome = villagerHomes.get(villagerId);
            if (isValidBed(existingHome) && isBedOwnedBy(existingHome, villagerId)) {
                return true;
            }
            removeHome(villagerId);
        }

        long now = System.currentTimeMillis();
        Long lastAttempt = lastAssignAttemptAt.get(villagerId);
        // A villager without a home is searched for at most once per 10 s. A call 4 s after the
        // last attempt returns false without scanning.
        if (lastAttempt != null && (now - lastAttempt) < ASSIGN_THROTTLE_MS) {

            return false;
        }

        // Recorded before the search, so a failed search also counts toward the throttle.
        lastAssignAttemptAt.put(villagerId, now);

        for (int attempt = 0; attempt < 3; attempt++) {
            Location availableBed = findAvailableBed(villager);
            if (availableBed == null) return false;

            Location normalized = getNormalizedBedLocation(availableBed);

            // If another villager took the bed between the search and this claim, the loop
            // searches again, up to three times.
            UUID existing = bedOccupants.putIfAbsent(normalized, villagerId);
            if (existing == null || existing.equals(villagerId)) {
                villagerHomes.put(villagerId, normalized);
                return true;
            }

        }

        return false;
    }

    public void removeHome(UUID villagerId) {
        Location bed = villagerHomes.remove(villagerId);
        if (bed != null) {
            Location normalized = getNormalizedBedLocation(bed);
            // The two-argument remove releases the bed only while it still maps to this villager,
            // so a newer claim by someone else stays intact.
            bedOccupants.remove(normalized, villagerId);
        }
    }

    public Location getHome(Villager villager) {
        return villagerHomes.get(villager.getUniqueId());
    }

    public Location getHomeStandLocation(Villager villager) {
        Location bed = getHome(villager);
        if (bed == null) return null;
        return getBedStandLocation(bed);
    }

    public Location getHome(UUID villagerId) {
        return villagerHomes.get(villagerId);
    }

    public boolean isBedOwnedBy(Location bed, UUID villagerId) {
        Location normalized = getNormalizedBedLocation(bed);
        UUID occupant = bedOccupants.get(normalized);
        return occupant != null && occupant.equals(villagerId);
    }

    public boolean isBedOccupied(Location bed) {
        Location normalized = getNormalizedBedLocation(bed);
        UUID occupant = bedOccupants.get(normalized);
        if (occupant == null) return false;

        // Occupancy is checked lazily. An occupant that can't be resolved, or is dead, loses both
        // its bed entry and its home, so the bed is free for later searches.
        Villager villager = getVillagerByUUID(occupant, bed.getWorld());

        if (villager == null || !villager.isValid() || villager.isDead()) {
            bedOccupants.remove(normalized, occupant);
            villagerHomes.remove(occupant, normalized);
            return false;
        }
        return true;
    }

    public UUID getBedOccupant(Location bed) {
        Location normalized = getNormalizedBedLocation(bed);
        return bedOccupants.get(normalized);
    }

    public boolean isValidBed(Location location) {
        if (location == null || location.getWorld() == null) return false;

        Block block = location.getBlock();
        String typeName = block.getType().name();

        // Matches material names containing BED; the ROCK test rules out BEDROCK. isBedBlock
        // applies the same rule.
        if (!typeName.contains("BED")) return false;

        if (typeName.contains("ROCK")) return false;

        return true;
    }

    public Location getBedStandLocation(Location bed) {
        Location normalized = getNormalizedBedLocation(bed);
        if (normalized == null || normalized.getWorld() == null || !isValidBed(normalized)) return null;

        long now = System.currentTimeMillis();
        CachedStand cachedStand = standCache.get(normalized);
        // A bed's stand spot is reused for 5 s. A null result is not cached, so a bed with no safe
        // spot is computed again on every call.
        if (cachedStand != null && cachedStand.expiresAt() > now) {
            return cachedStand.stand();
        }

        Location stand = computeBedStandLocation(normalized);

        if (stand != null) {
            standCache.put(normalized, new CachedStand(stand, now + STAND_CACHE_MS));
        }

        return stand;
    }

    private Location computeBedStandLocation(Location normalized) {
        Block head = normalized.getBlock();
        List<Block> bedHalves = new ArrayList<>();
        bedHalves.add(head);
        try {
            // The foot is the block opposite the head's facing, and the sides of both halves
            // become candidates. If reading the block data fails, only the head's sides are tried.
            if (head.getBlockData() instanceof Bed bedData) {
                Block foot = head.getRelative(bedData.getFacing().getOppositeFace());
                if (isBedBlock(foot)) {
                    bedHalves.add(foot);
                }
            }
        } catch (Throwable ignored) {

        }

        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        Set<String> seen = new HashSet<>();

        for (Block half : bedHalves) {
            for (BlockFace face : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
                Block candidateBlock = half.getRelative(face);
                String key = candidateBlock.getX() + ":" + candidateBlock.getY() + ":" + candidateBlock.getZ();
                // Skips a coordinate that has already been tried.
                if (!seen.add(key)) continue;

                Location safe = LocationUtil.findSafeY(candidateBlock.getLocation());
                if (safe == null || !LocationUtil.isSafeLocation(safe)) continue;

                // Score is the negative squared distance to the head, plus 45 if the spot is
                // indoor-like and plus 5 if its light is 8 or more. An indoor lit spot 2 blocks
                // away (squared 4) scores 46 and beats an outdoor dark spot 1 block away at -1.
                double score = -safe.distanceSquared(normalized);
                if (LocationUtil.isIndoorLike(safe)) {
                    score += 45.0;
                }
                if (safe.getBlock().getLightLevel() >= 8) {
                    score += 5.0;
                }

                if (score > bestScore) {
                    bestScore = score;
                    best = safe;
                }
            }
        }

        if (best != null) {
            return best;
        }

        // Used when no side spot is safe: first the best indoor spot within 3, then the nearest
        // safe spot within 3, which may still be null.
        Location indoorFallback = LocationUtil.findBestIndoorStandNear(normalized, 3);
        if (indoorFallback != null) {
            return indoorFallback;
        }

        return LocationUtil.findNearestSafeLocation(normalized, 3);
    }

    private Location findAvailableBed(Villager villager) {
        Location villagerLoc = villager.getLocation();
        World world = villagerLoc.getWorld();
        if (world == null) return null;

        // The first call for a world fills its cache around this villager. Later calls in that
        // world reuse that cache wherever the villager stands.
        ensureCachePopulated(world, villagerLoc);

        Set<Location> cached = worldBeds.get(world.getName());
        Location bestBed = null;
        double bestDistance = Double.MAX_VALUE;
        String villagerGender = getVillagerGender(villager);

        if (cached != null) {
            for (Location bed : cached) {
                if (isBedOccupied(bed)) continue;
                if (!isValidBed(bed)) continue;
                if (!isGenderCompatible(bed, villagerGender, villager.getWorld())) continue;

                double dist = villagerLoc.distanceSquared(bed);
                // 2500 is 50 squared, so cached beds more than 50 blocks away are ignored. The
                // full scan below has no such limit and reaches the corners of its square.
                if (dist < bestDistance && dist <= 2500) {
                    bestDistance = dist;
                    bestBed = bed;
                }
            }
        }

        // Runs only when the cache gives nothing and no villager has started a full scan in the
        // last 2 s. Beds found this way are not added to the cache.
        if (bestBed == null && claimFullScanSlot()) {
            bestBed = scanAndFindNearestBed(villagerLoc, villagerGender, world);
        }

        return bestBed;
    }

    private volatile long lastFullScanAt = 0;

    private static final int HOUSE_RADIUS = 6;

    /**
     * synchronized so that two callers can't both see the slot as free and both scan.
     */
    private synchronized boolean claimFullScanSlot() {
        long now = System.currentTimeMillis();
        if (now - lastFullScanAt < FULL_SCAN_MIN_INTERVAL_MS) return false;
        lastFullScanAt = now;
        return true;
    }

    private void scanForBeds(World world, Location center, Set<Location> cache) {
        int searchRadius = MAX_HOME_SEARCH_RADIUS;

        for (int x = -searchRadius; x <= searchRadius; x += 2) {

            for (int z = -searchRadius; z <= searchRadius; z += 2) {
                for (int y = -BED_SCAN_Y_BELOW; y <= BED_SCAN_Y_ABOVE; y++) {
                    Location check = center.clone().add(x, y, z);
                    Block block = check.getBlock();

                    if (isBedBlock(block)) {
                        Location bedLoc = getNormalizedBedLocation(block.getLocation());
                        if (bedLoc != null) {
                            cache.add(bedLoc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads every column in a 101 by 101 square and 15 layers, from 6 below to 8 above, which is
     * 153,015 block reads. It returns the nearest head that is free, valid and gender-compatible.
     */
    private Location scanAndFindNearestBed(Location center, String villagerGender, World world) {
        if (world == null) return null;
        int searchRadius = MAX_HOME_SEARCH_RADIUS;
        Location bestBed = null;
        double bestDistance = Double.MAX_VALUE;

        for (int x = -searchRadius; x <= searchRadius; x++) {

            for (int z = -searchRadius; z <= searchRadius; z++) {
                for (int y = -BED_SCAN_Y_BELOW; y <= BED_SCAN_Y_ABOVE; y++) {
                    Location check = center.clone().add(x, y, z);
                    Block block = check.getBlock();

                    if (isBedBlock(block)) {
                        Location bedLoc = getNormalizedBedLocation(block.getLocation());
                        if (bedLoc == null) continue;
                        if (isBedOccupied(bedLoc)) continue;
                        if (!isValidBed(bedLoc)) continue;
                        if (!isGenderCompatible(bedLoc, villagerGender, world)) continue;

                        double dist = center.distanceSquared(bedLoc);
                        if (dist < bestDistance) {
                            bestDistance = dist;
                            bestBed = bedLoc;
                        }
                    }
                }
            }
        }

        return bestBed;
    }

    private boolean isGenderCompatible(Location candidateBed, String candidateGender, World world) {
        // An unknown gender or world never blocks a bed.
        if (candidateGender == null || world == null) return true;

        // A bed is rejected if a same-gender villager already sleeps within the house radius
        for (Map.Entry<Location, UUID> entry : bedOccupants.entrySet()) {
            Location occupiedBed = entry.getKey();
            UUID occupantId = entry.getValue();
            if (occupiedBed == null || occupantId == null) continue;
            if (!world.equals(occupiedBed.getWorld())) continue;
            // HOUSE_RADIUS 6 gives a squared limit of 36. An occupied bed 5 blocks away (25) is
            // compared, and one 7 blocks away (49) is skipped. An occupant whose gender can't be
            // read does not block.
            if (occupiedBed.distanceSquared(candidateBed) > HOUSE_RADIUS * HOUSE_RADIUS) {
                continue;
            }

            String occupantGender = getBedOccupantGender(occupantId, world);
            if (occupantGender != null && occupantGender.equalsIgnoreCase(candidateGender)) {
                return false;
            }

        }

        return true;
    }

    private String getBedOccupantGender(UUID occupantId, World world) {
        try {
            Villager v = getVillagerByUUID(occupantId, world);
            if (v == null || !v.isValid() || v.isDead()) return null;
            return SentientMobs.getInstance().getVillagerNameGenerator().getOrAssignGender(v);
        } catch (Throwable t) {
            return null;
        }
    }

    private String getVillagerGender(Villager villager) {
        try {
            return SentientMobs.getInstance().getVillagerNameGenerator().getOrAssignGender(villager);
        } catch (Throwable t) {
            return null;
        }
    }

    private boolean isBedBlock(Block block) {
        Material type = block.getType();
        return type.name().contains("BED") && !type.name().contains("ROCK");
    }

    // Maps the foot half of a bed to its head block; other locations are returned unchanged
    public Location getNormalizedBedLocation(Location loc) {
        // Both halves resolve to the head, so maps keyed by this value agree whichever half a
        // caller passes. Any other location, including a head, comes back as given, and Location
        // equality then depends on the caller passing block coordinates.
        if (loc == null) return null;

        Block block = loc.getBlock();
        if (!block.getType().name().contains("BED")) return loc;
        try {
            if (!(block.getBlockData() instanceof Bed bedData)) return loc;
            if (bedData.getPart() != Bed.Part.FOOT) {
                return loc;
            }
            BlockFace facing = bedData.getFacing();
            return block.getRelative(facing).getLocation();
        } catch (Throwable ignored) {
            return loc;
        }
    }

    private boolean shouldRefreshCache(World world) {
        return false;
    }

    private void ensureCachePopulated(World world, Location center) {
        if (world == null || center == null) {
            return;
        }

        String worldName = world.getName();
        // The key being present marks the world as scanned.
        if (worldBeds.containsKey(worldName)) return;

        int searchRadius = MAX_HOME_SEARCH_RADIUS;
        // The set is registered before the scan, so a concurrent caller for the same world returns
        // at the check above and reads a set that may still be filling.
        Set<Location> cache = worldBeds.computeIfAbsent(worldName, k -> ConcurrentHashMap.newKeySet());

        // One Location is moved in place instead of cloning one for each block read.
        Location check = center.clone();
        double originX = center.getX();
        double originY = center.getY();
        double originZ = center.getZ();

        // Samples every second column in x and z from -50 to 50, across 26 layers from 10 below to
        // 15 above: 51 by 51 by 26 is 67,626 block reads. A bed enters the cache only if one of
        // its halves lies on a sampled column.
        for (int x = -searchRadius; x <= searchRadius; x += 2) {

            for (int z = -searchRadius; z <= searchRadius; z += 2) {
                for (int y = -10; y <= 15; y++) {
                    check.setX(originX + x);
                    check.setY(originY + y);
                    check.setZ(originZ + z);
                    Block block = check.getBlock();

                    if (isBedBlock(block)) {
                        Location bedLoc = getNormalizedBedLocation(block.getLocation());
                        if (bedLoc != null) {
                            cache.add(bedLoc);
                        }
                    }
                }
            }
        }
    }

    private Villager getVillagerByUUID(UUID id, World world) {
        if (id == null) return null;

        // Tries EntityCompat first, then a linear search of the world's villagers. An error during
        // that search gives null.
        Entity entity = EntityCompat.getEntity(id);
        if (entity instanceof Villager) {
            return (Villager) entity;
        }

        if (world == null) return null;

        try {
            for (Villager v : world.getEntitiesByClass(Villager.class)) {
                if (v.getUniqueId().equals(id)) {
                    return v;
                }
            }
        } catch (Throwable ignored) {

        }

        return null;
    }

    /**
     * A copy, so callers can iterate it safely; unlike getOccupiedBedCount, it does not check that
     * occupants are alive.
     */
    public Map<Location, UUID> getWorldHomes(World world) {
        Map<Location, UUID> result = new HashMap<>();
        for (Map.Entry<Location, UUID> entry : bedOccupants.entrySet()) {
            if (entry.getKey().getWorld() != null && entry.getKey().getWorld().equals(world)) {
                result.put(entry.getKey(), entry.getValue());
            }

        }

        return result;
    }

    public int getOccupiedBedCount(World world) {
        int count = 0;
        for (Map.Entry<Location, UUID> entry : bedOccupants.entrySet()) {
            if (entry.getKey().getWorld() != null && entry.getKey().getWorld().equals(world)) {
                // Counting through isBedOccupied also purges dead occupants.
                if (isBedOccupied(entry.getKey())) {
                    count++;
                }
            }

        }

        return count;
    }

    public int getAvailableBedCount(World world) {
        Set<Location> beds = worldBeds.get(world.getName());
        if (beds == null) return 0;

        int occupied = getOccupiedBedCount(world);

        // Occupied beds can include beds found only by a full scan and missing from the cache, so
        // the difference is clamped: 10 cached and 12 occupied gives 0. A world that was never
        // scanned gives 0.
        return Math.max(0, beds.size() - occupied);
    }

    public void cleanup() {
        // Homes of villagers that aren't alive go first, so the third pass drops their bed entries
        // because it finds no home.
        villagerHomes.entrySet().removeIf(entry -> !isVillagerAlive(entry.getKey()));

        // Drops bed entries whose block is no longer a bed. The matching home stays until
        // assignHome finds the missing owner and releases it.
        bedOccupants.entrySet().removeIf(entry -> !isBedStillValid(entry.getKey()));

        bedOccupants.entrySet().removeIf(entry -> {
            UUID occupant = entry.getValue();
            return occupant == null || !villagerHomes.containsKey(occupant);
        });

        // Throttle entries are dropped for villagers with a home. Otherwise each is kept for 10 s
        // after the attempt, and an older one is dropped only if its villager isn't alive.
        lastAssignAttemptAt.entrySet().removeIf(entry -> {
            UUID id = entry.getKey();
            if (villagerHomes.containsKey(id)) return true;
            Long at = entry.getValue();
            if (at == null || System.currentTimeMillis() - at < ASSIGN_THROTTLE_MS) return false;
            return !isVillagerAlive(id);
        });

        // Removes only entries whose bed is gone. Expired entries for existing beds stay until the
        // next lookup replaces them.
        standCache.keySet().removeIf(bed -> !isBedStillValid(bed));
    }

    private boolean isVillagerAlive(UUID villagerId) {
        Entity entity = EntityCompat.getEntity(villagerId);
        if (entity == null) {
            // Unresolved entities count as alive on Folia
            return FoliaScheduler.isFolia();
        }
        if (entity instanceof Villager villager) {
            return villager.isValid() && !villager.isDead();
        }
        // An id that resolves to something other than a villager counts as not alive.
        return false;
    }

    private boolean isBedStillValid(Location bed) {
        try {
            return isValidBed(bed);
        } catch (Throwable ignored) {

            // A failed block read counts as still valid, so cleanup keeps the entry.
            return true;
        }
    }

    private void startCleanupTask() {
        if (plugin == null) {
            return;
        }
        // Stopping first leaves at most one cleanup timer when this runs again.
        stopCleanupTask();
        // The first run comes 6000 ticks after start and then every 6000 ticks, five minutes at 20
        // ticks per second.
        cleanupTask = FoliaScheduler.globalTimer(() -> {
            try {
                cleanup();
            } catch (Throwable t) {
                plugin.getLogger().warning("Villager housing cleanup failed: " + t.getMessage());
            }
        }, 6000L, 6000L);
    }

    private void stopCleanupTask() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
    }

    /**
     * Keeps the per-world bed cache and the timer. shutdown drops both.
     */
    public void clear() {
        villagerHomes.clear();
        bedOccupants.clear();
        lastAssignAttemptAt.clear();
        standCache.clear();

    }

    public void shutdown() {
        stopCleanupTask();
        villagerHomes.clear();
        bedOccupants.clear();
        lastAssignAttemptAt.clear();
        standCache.clear();
        worldBeds.clear();
    }

    public void clearWorld(World world) {
        if (world == null) return;
        String name = world.getName();
        // Removing the cache makes the next search in this world scan again around whichever
        // villager asks first.
        worldBeds.remove(name);
        bedOccupants.keySet().removeIf(loc -> isInWorld(loc, name));
        villagerHomes.entrySet().removeIf(entry -> {
            Location home = entry.getValue();
            return home == null || isInWorld(home, name);
        });
        // Throttle entries of villagers now without a home are dropped once older than 10 s.
        // Recent ones stay so the throttle still applies.
        lastAssignAttemptAt.entrySet().removeIf(entry -> {
            if (villagerHomes.containsKey(entry.getKey())) return false;
            Long at = entry.getValue();
            return at == null || System.currentTimeMillis() - at >= ASSIGN_THROTTLE_MS;
        });
        standCache.keySet().removeIf(loc -> isInWorld(loc, name));
    }

    private static boolean isInWorld(Location location, String worldName) {
        // Compares by world name, the same key worldBeds uses.
        return location != null && location.getWorld() != null && worldName.equals(location.getWorld().getName());
    }
}
