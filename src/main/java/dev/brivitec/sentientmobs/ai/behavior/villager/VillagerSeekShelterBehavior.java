/*
 * Moves a villager to shelter while a monster is within its search range, and asks for golem
 * support when it starts and while it runs. canStart gates entry on a nearby monster and a
 * cooldown kept in context memory. onUpdate first picks a target: the home stand, then a
 * remembered shelter, then the best-scoring spot from a block scan. It then walks there, handling
 * stuck detection with waypoints, alternate shelters or random safe spots, and holds the villager
 * in place once it arrives. Arrival writes the memory keys that the cooldown and the
 * remembered-shelter lookup read back later.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.manager.VillagerHousingManager;
import dev.brivitec.sentientmobs.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;

/**
 * Sheltering: villagers go to their home stand first, then a remembered shelter,
 * then the best-scoring bed, door or safe light/enclosed spot nearby.
 */
public class VillagerSeekShelterBehavior extends BaseBehavior {

    /**
     * Used as the radius for monster detection and as the cap for both shelter scans.
     */
    private final int searchRange;
    /**
     * Measured in ticks; it sets both the re-entry cooldown in canStart and how many updates the
     * villager stays sheltered.
     */
    private final int shelterCooldown;
    /**
     * Holds the tags "BED", "DOOR" and "LIGHT_SOURCE", which switch on the matching bonuses in
     * evaluateShelter; when it is empty none of those bonuses apply.
     */
    private final List<String> preferredShelters;
    private final double speed;
    /**
     * Adds a random amount below 1 to each scan score so that equal candidates are not always
     * settled by scan order.
     */
    private final Random random;

    private Location shelterLocation;
    /**
     * Counts onUpdate calls spent travelling; it drives the periodic golem request and the
     * 400-update timeout.
     */
    private int shelterTicks;
    private int shelterTimeRemaining;
    private boolean inShelter;
    private Location lastLocation;
    /**
     * A detour point that onUpdate walks to instead of the shelter until the villager comes within
     * 2.25 of it.
     */
    private Location recoveryTarget;
    /**
     * Goes up by one on each update where the villager moved less than 0.2 blocks and down by two
     * on each update where it moved more.
     */
    private int stuckTicks;
    private int pathFailCount;

    private static final int STUCK_THRESHOLD = 30;
    private static final int MAX_PATH_FAILS = 3;

    public VillagerSeekShelterBehavior(int searchRange, int shelterCooldown, List<String> preferredShelters, double speed) {
        super("VillagerSeekShelter", 35);
        this.searchRange = searchRange;
        this.shelterCooldown = shelterCooldown;
        // A null list becomes an empty list, so the contains checks in evaluateShelter never see
        // null.
        this.preferredShelters = preferredShelters != null ? preferredShelters : new ArrayList<>();
        this.speed = speed;
        this.random = new Random();
        this.shelterTicks = 0;
        this.inShelter = false;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager)) {
            return false;
        }

        // Only a live Monster within searchRange counts; other hostile entity types never trigger
        // sheltering.
        LivingEntity threat = findNearestDanger(entity);
        if (threat == null) {
            return false;
        }

        // Request golem support
        VillagerDefenseBehavior.requestGolemSupport((Villager) entity, threat);

        // Check cooldown; a villager already in its shelter is not turned out by its own arrival
        if (context != null && !inShelter) {
            Long lastShelter = context.getMemory("last_shelter_time", Long.class);
            if (lastShelter != null) {
                long elapsed = System.currentTimeMillis() - lastShelter;
                // With shelterCooldown 200 the wait is 200 * 50 = 10000 ms, so a villager that
                // sheltered 6 seconds ago cannot start again.
                if (elapsed < shelterCooldown * 50) { // Convert ticks to ms
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager)) {
            return false;
        }

        // While sheltered, the villager stays until the countdown reaches zero or no monster is
        // left nearby, whichever happens first.
        if (inShelter) {
            shelterTimeRemaining--;
            if (shelterTimeRemaining > 0 && isInDanger(entity)) {
                return true;
            }
            inShelter = false;
            return false;
        }

        // Refresh/locate shelter
        if (shelterLocation == null) {
            // The target is chosen once per run and then kept; only the stuck handling below swaps
            // it for an alternate shelter.
            shelterLocation = findNearestShelter(entity);
            if (shelterLocation == null) {
                return false;
            }
        }

        double dist = distanceTo(entity, shelterLocation);

        // Arrival records the time, read by canStart's cooldown, and the spot, read back by
        // findNearestShelter as a remembered shelter.
        if (dist <= 2.25) {
            inShelter = true;
            shelterTimeRemaining = shelterCooldown;
            stopMoving(entity);
            if (context != null) {
                context.setMemory("last_shelter_time", System.currentTimeMillis());
                context.setMemory("current_shelter", shelterLocation);
                context.setMemory("known_shelter", shelterLocation);
            }
            SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                "Reached shelter at " + formatLocation(shelterLocation));
            return true;
        }

        // A recovery move set by the stuck handling below is followed until it is reached; then
        // the villager heads for the shelter again.
        if (recoveryTarget != null && distanceTo(entity, recoveryTarget) <= 2.25) {
            recoveryTarget = null;
        }
        // The result is used below, where a failed move triggers a short waypoint attempt.
        boolean moved = moveTo(entity, recoveryTarget != null ? recoveryTarget : shelterLocation, speed);
        shelterTicks++;

        // Request golem support periodically while running
        if (shelterTicks % 60 == 0) {
            LivingEntity threat = findNearestDanger(entity);
            if (threat != null) {
                VillagerDefenseBehavior.requestGolemSupport((Villager) entity, threat);
            }
        }

        // Stuck detection
        if (lastLocation != null) {
            double movedDist = entity.getLocation().distanceSquared(lastLocation);
            // 0.04 is the squared distance, so any step shorter than 0.2 blocks counts as standing
            // still.
            if (movedDist < 0.04) {
                stuckTicks++;
            } else {
                stuckTicks = Math.max(0, stuckTicks - 2);
                // Any real progress clears the failure count, so the waypoint branch becomes
                // available again.
                pathFailCount = 0;
            }
        }
        lastLocation = entity.getLocation().clone();

        // Handle stuck situations
        if (stuckTicks >= STUCK_THRESHOLD) {
            pathFailCount++;
            stuckTicks = 0;

            // The first three stuck events try a village-aware waypoint within 10 blocks, or else
            // a new shelter close by; later events fall through to a random safe spot.
            if (pathFailCount <= MAX_PATH_FAILS) {
                // Try a waypoint toward the shelter (village-safe)
                Location intermediate = LocationUtil.findVillagerUnstuckWaypoint(entity.getLocation(), shelterLocation, 10);
                if (intermediate != null && isSafeLocation(intermediate)) {
                    recoveryTarget = intermediate;
                    moveTo(entity, intermediate, speed * 1.2);
                    SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                        "Using intermediate waypoint to avoid getting stuck");
                } else {
                    // Can't reach, search for alternate shelter
                    Location alternateShelter = findAlternateShelter(entity);
                    if (alternateShelter != null) {
                        shelterLocation = alternateShelter;
                        recoveryTarget = null;
                        // A new target gets a fresh failure budget, so the waypoint branch is
                        // tried again for it.
                        pathFailCount = 0;
                    }
                }
            } else {
                // Max path fails: pick random safe location
                Location randomSafe = getRandomSafeLocation(entity.getLocation(), 8);
                if (randomSafe != null) {
                    recoveryTarget = randomSafe;
                    moveTo(entity, randomSafe, speed);
                    SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                        "Trying random safe location after path failures");
                }
            }
        }

        // This waypoint is not stored in recoveryTarget, so the next update heads for the shelter
        // or the stored detour again.
        if (!moved && pathFailCount < MAX_PATH_FAILS) {
            Location intermediate = LocationUtil.findVillagerUnstuckWaypoint(entity.getLocation(), shelterLocation, 8);
            if (intermediate != null) {
                moveTo(entity, intermediate, speed * 1.1);
            }
        }

        if (shelterTicks > 400) { // 20 seconds
            SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(),
                "Shelter seek timeout - giving up");
            return false;
        }

        return true;
    }

    /**
     * Try to find alternate shelter when primary path fails (small radius).
     */
    private Location findAlternateShelter(LivingEntity entity) {
        Location entityLoc = entity.getLocation();
        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // With searchRange 16 the radius is 8, giving a 9 by 9 grid of 81 columns at a step of 2.
        int smallRadius = Math.min(searchRange / 2, 12);

        for (int x = -smallRadius; x <= smallRadius; x += 2) {
            for (int z = -smallRadius; z <= smallRadius; z += 2) {
                Location check = entityLoc.clone().add(x, 0, z);
                Location safe = findSafeY(check);
                if (safe == null || !isSafeLocation(safe)) continue;

                // A spot 6 blocks away loses 36 * 0.1 = 3.6 points, so a ceiling (+40) easily
                // outweighs a few extra blocks of distance.
                double distScore = -entityLoc.distanceSquared(safe) * 0.1;
                double safetyScore = evaluateShelterQuick(safe);
                double pathScore = LocationUtil.getVillagePathPreferenceScore(safe) * 0.2;

                double score = distScore + safetyScore + pathScore;

                if (score > bestScore) {
                    bestScore = score;
                    best = safe;
                }
            }
        }

        return best;
    }

    /**
     * Scores a stand quickly: +40 if the block two above it is solid, as a ceiling, and +20 if the
     * stand is lit above 10, for a most of 60.
     */
    private double evaluateShelterQuick(Location loc) {
        double score = 0;
        if (isSolid(loc.getBlock().getRelative(BlockFace.UP, 2))) {
            score += 40; // Has ceiling - good
        }
        if (loc.getBlock().getLightLevel() > 10) {
            score += 20;
        }
        return score;
    }

    private boolean isInDanger(LivingEntity entity) {
        return findNearestDanger(entity) != null;
    }

    private LivingEntity findNearestDanger(LivingEntity entity) {
        Location loc = entity.getLocation();
        LivingEntity nearest = null;
        // Starting at the squared range keeps only monsters inside the sphere of radius
        // searchRange, although getNearbyEntities searches a box; on a tie in distance the later
        // monster wins.
        double nearestDist = searchRange * searchRange;

        List<Entity> nearby = entity.getNearbyEntities(searchRange, searchRange, searchRange);
        for (Entity e : nearby) {
            if (e instanceof Monster monster) {
                if (monster.isDead()) continue;
                double dist = loc.distanceSquared(monster.getLocation());
                if (dist <= nearestDist) {
                    nearestDist = dist;
                    nearest = monster;
                }
            }
        }
        return nearest;
    }

    /**
     * Priority:
     * 1) Home stand from VillagerHousingManager (assigned on demand)
     * 2) Remembered shelter, if still safe
     * 3) Scored scan of nearby beds, doors and safe spots
     */
    private Location findNearestShelter(LivingEntity entity) {
        Location entityLoc = entity.getLocation();
        Location bestShelter = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        VillagerHousingManager housingManager = SentientMobs.getInstance().getVillagerHousingManager();

        // PRIMARY: home bed (ensure assigned)
        if (entity instanceof Villager villager && housingManager != null) {
            Location homeStand = housingManager.getHomeStandLocation(villager);

            // If not assigned yet, try once
            if (homeStand == null) {
                // Assignment is tried on each call that finds no home, but only once within that
                // call.
                if (housingManager.assignHome(villager)) {
                    homeStand = housingManager.getHomeStandLocation(villager);
                }
            }

            if (homeStand != null && isSafeLocation(homeStand)) {
                return homeStand;
            }
        }

        // Use known shelter memory next (if still safe)
        if (context != null) {
            Location knownShelter = context.getMemory("known_shelter", Location.class);
            // A remembered shelter in another world is skipped, since a distance to it would be
            // meaningless.
            if (knownShelter != null && knownShelter.getWorld() != null
                && knownShelter.getWorld().equals(entity.getWorld())) {

                Location safeKnownShelter = findNearestSafeLocation(knownShelter, 4);
                if (safeKnownShelter != null && isSafeLocation(safeKnownShelter)) {
                    return safeKnownShelter;
                }
            }
        }

        // Capped at 25, the scan covers 26 by 26 columns and 7 heights each, which comes to 4732
        // block checks.
        int searchRadius = Math.min(searchRange, 25);

        for (int x = -searchRadius; x <= searchRadius; x += 2) {
            for (int z = -searchRadius; z <= searchRadius; z += 2) {
                for (int y = -3; y <= 3; y++) {
                    Location check = entityLoc.clone().add(x, y, z);
                    Block block = check.getBlock();

                    // Do not target beds owned by others
                    if (isBedOwnedByOther(block, entity)) continue;

                    Location safe = resolveShelterStand(block, check);
                    if (safe == null || !isSafeLocation(safe)) continue;

                    // Falling through here means no home stand or remembered shelter was usable,
                    // so every candidate is scored against the others.
                    double score = evaluateShelter(block, safe, entityLoc, entity) + random.nextDouble();
                    if (score > bestScore) {
                        bestScore = score;
                        bestShelter = safe;
                    }
                }
            }
        }

        return bestShelter;
    }

    private Location resolveShelterStand(Block block, Location check) {
        Material type = block.getType();

        // If it is a bed: return bed stand if known
        if (type.name().contains("BED") && !type.name().contains("ROCK")) {
            VillagerHousingManager housingManager = SentientMobs.getInstance().getVillagerHousingManager();
            if (housingManager != null) {
                Location stand = housingManager.getBedStandLocation(block.getLocation());
                if (stand != null) return stand;
            }
        }

        // If door: find indoor-ish stand near door
        if (type.name().contains("DOOR")) {
            // A door itself is not a stand; the villager is sent to an indoor-looking spot within
            // 3 blocks of it.
            Location indoor = LocationUtil.findBestIndoorStandNear(block.getLocation(), 3);
            if (indoor != null) return indoor;
        }

        // Otherwise find safe Y at the candidate check
        return findSafeY(check);
    }

    /**
     * Adds up type bonuses, enclosure, floor and path preference, then subtracts 0.1 per squared
     * block of distance. For example, the villager's own bed with an indoor stand, four solid
     * walls and a solid floor, 10 blocks away, scores 200 + 55 + 40 + 20 - 10 = 305, plus the path
     * term.
     */
    private double evaluateShelter(Block block, Location safeStand, Location from, LivingEntity entity) {
        double score = 0;
        Material type = block.getType();

        // Beds (preferred)
        if (preferredShelters.contains("BED") && type.name().contains("BED") && !type.name().contains("ROCK")) {
            // An unoccupied bed that is not this villager's still earns half the bonus of its own
            // bed; an occupied one earns nothing here.
            if (isBedOwnedByThis(block, entity)) {
                score += 200;
            } else if (!isBedOccupied(block)) {
                score += 100;
            }
        }

        // Doors
        if (preferredShelters.contains("DOOR") && type.name().contains("DOOR")) {
            score += 80;
        }

        // Well-lit spots
        if (preferredShelters.contains("LIGHT_SOURCE")) {
            // The light of the scanned block counts for any block type, not only for light
            // sources.
            int lightLevel = block.getLightLevel();
            if (lightLevel > 10) score += 60;
        }

        // Strong bonus for indoor-like stands
        if (LocationUtil.isIndoorLike(safeStand)) {
            score += 55;
        } else {
            // Mild bonus if it has a ceiling even if not perfect enclosure
            Block above = safeStand.getBlock().getRelative(BlockFace.UP, 2);
            if (isSolid(above)) score += 35;
        }

        // Prefer enclosed-ish (compact)
        int solidWalls = 0;
        for (BlockFace face : new BlockFace[]{
            BlockFace.NORTH, BlockFace.SOUTH,
            BlockFace.EAST, BlockFace.WEST}) {
            if (isSolid(safeStand.getBlock().getRelative(face))) solidWalls++;
        }
        // Each solid side at stand height adds 10, so a fully walled stand gains 40.
        score += solidWalls * 10;

        // Distance penalty (prefer closer)
        double dist = from.distanceSquared(safeStand);
        score -= dist * 0.1;

        // Solid floor bonus
        Block ground = safeStand.getBlock().getRelative(BlockFace.DOWN);
        if (isSolid(ground)) score += 20;

        // Village path preference
        score += LocationUtil.getVillagePathPreferenceScore(safeStand) * 0.15;

        return score;
    }

    private String formatLocation(Location loc) {
        return String.format("(%d, %d, %d)", loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Every piece of per-run state is reset here, so a new run never follows an old target or
        // inherits stuck counters.
        shelterLocation = null;
        shelterTicks = 0;
        inShelter = false;
        shelterTimeRemaining = 0;
        lastLocation = null;
        recoveryTarget = null;
        stuckTicks = 0;
        pathFailCount = 0;

        SentientMobs.getInstance().getDebugLogger().mobAI("Villager", entity.getUniqueId().toString(), "Seeking shelter");
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        // Clearing inShelter here means canStart applies the cooldown again on the next attempt.
        shelterLocation = null;
        inShelter = false;
    }

    public boolean isInShelter() {
        return inShelter;
    }

    /**
     * Returns true only when the manager records an occupant other than this villager and also
     * reports the bed as occupied; a bed with no occupant or no manager is allowed.
     */
    private boolean isBedOwnedByOther(Block bedBlock, LivingEntity entity) {
        if (!bedBlock.getType().name().contains("BED")) return false;

        VillagerHousingManager housingManager = SentientMobs.getInstance().getVillagerHousingManager();
        if (housingManager == null) return false;

        Location bedLoc = bedBlock.getLocation();
        UUID occupant = housingManager.getBedOccupant(bedLoc);
        if (occupant == null) return false;

        if (entity.getUniqueId().equals(occupant)) return false;
        if (!housingManager.isBedOccupied(bedLoc)) return false;

        return true;
    }

    private boolean isBedOwnedByThis(Block bedBlock, LivingEntity entity) {
        if (!bedBlock.getType().name().contains("BED")) return false;

        VillagerHousingManager housingManager = SentientMobs.getInstance().getVillagerHousingManager();
        if (housingManager == null) return false;

        Location bedLoc = bedBlock.getLocation();
        UUID occupant = housingManager.getBedOccupant(bedLoc);
        // A bed with no recorded occupant gives null here, and equals then returns false.
        return entity.getUniqueId().equals(occupant);
    }

    /**
     * Only the manager's occupancy flag is used; which villager holds the bed does not matter
     * here.
     */
    private boolean isBedOccupied(Block bedBlock) {
        if (!bedBlock.getType().name().contains("BED")) return false;

        VillagerHousingManager housingManager = SentientMobs.getInstance().getVillagerHousingManager();
        if (housingManager == null) return false;

        return housingManager.isBedOccupied(bedBlock.getLocation());
    }
}
