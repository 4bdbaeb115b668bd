package dev.brivitec.sentientmobs.ai.behavior.zombie;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;

/**
 * Sunlight avoidance behavior for zombies and skeletons
 * Finds nearest shade and moves towards it
 */
public class SunlightAvoidanceBehavior extends BaseBehavior {

    private final double shadeSearchRadius;
    private final double retreatSpeed;

    private Location shadeTarget;

    // Vanilla-like physics state
    private Vector currentVelocity;
    private float smoothYaw;

    private int ticksInSunlight;
    private int pathRecalcTicks;
    private static final int MAX_SUNLIGHT_TICKS = 40; // 2 seconds before panic
    private static final int PATH_RECALC_INTERVAL = 10; // ticks

    private boolean isInSunlight;
    private boolean isUrgentRetreat;

    public SunlightAvoidanceBehavior(double shadeSearchRadius, double retreatSpeed) {
        super("SunlightAvoidance", 40);
        this.shadeSearchRadius = shadeSearchRadius;
        this.retreatSpeed = retreatSpeed;
        this.ticksInSunlight = 0;
        this.pathRecalcTicks = 0;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        // Only zombies and skeletons start. Below, a helmet of any type other than AIR, or
        // standing in water, also prevents starting.
        if (!(entity instanceof Zombie) && !(entity instanceof Skeleton)) {
            return false;
        }

        if (context == null) {
            return false;
        }

        // Check if entity is already safe (wearing helmet, in water, etc.)
        if (entity.getEquipment() != null &&
                entity.getEquipment().getHelmet() != null &&
                entity.getEquipment().getHelmet().getType() != Material.AIR) {
            return false; // Protected by helmet
        }

        if (entity.isInWater()) {
            return false; // Protected by water
        }

        // Check if it's daytime
        if (!isDaytime(entity.getWorld())) {
            return false;
        }

        // Check if entity is exposed to sunlight
        Location entityLoc = entity.getLocation();
        if (!isInDirectSunlight(entityLoc)) {
            return false;
        }

        // Check if on fire (urgent retreat)
        this.isUrgentRetreat = entity.getFireTicks() > 0;

        return true;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Zombie) && !(entity instanceof Skeleton)) {
            return false;
        }

        Location entityLoc = entity.getLocation();

        // Check if still in sunlight
        boolean currentlyInSunlight = isInDirectSunlight(entityLoc);
        this.isInSunlight = currentlyInSunlight;

        // Leaving direct light ends the behavior at once and clears the exposure count and
        // urgency.
        if (!currentlyInSunlight) {
            // Safe! Exit behavior
            ticksInSunlight = 0;
            isUrgentRetreat = false;
            return false;
        }

        // Update exposure ticks
        ticksInSunlight++;
        pathRecalcTicks++;

        // Check if on fire (increase urgency)
        if (entity.getFireTicks() > 0) {
            isUrgentRetreat = true;
            // Immediate panic for burning entities
            ticksInSunlight = Math.max(ticksInSunlight, MAX_SUNLIGHT_TICKS);
        }

        // Find or recalculate shade target
        if (shadeTarget == null || pathRecalcTicks >= PATH_RECALC_INTERVAL || !isValidShadeTarget(shadeTarget)) {
            shadeTarget = findNearestShade(entityLoc);
            pathRecalcTicks = 0;
        }

        if (shadeTarget != null) {
            moveToShade(entity, shadeTarget);

            // Arrived at shade?
            if (entityLoc.distanceSquared(shadeTarget) <= 9.0 && !isInDirectSunlight(entityLoc)) {
                // Reached safety
                return false;
            }
        } else {
            // No shade found: look for water or a cave entrance
            emergencyShelter(entity);
        }

        return true;
    }

    /**
     * Check if it's daytime
     */
    private boolean isDaytime(World world) {
        long time = world.getTime();
        // Game time from 12300 to 23850 inclusive counts as night, and every other tick counts as
        // day. For example, 6000 is day and 18000 is night.
        return !(time >= 12300 && time <= 23850);
    }

    /**
     * Check if location is in direct sunlight
     */
    private boolean isInDirectSunlight(Location loc) {
        // Block must have direct sky exposure with MAX light level
        // getLightFromSky() returns 15 for direct sunlight, less for shade
        if (loc.getBlock().getLightFromSky() < 15) {
            // Any sky light below 15 already means shade, so the column scan is skipped.
            return false;
        }

        World world = loc.getWorld();

        // Check if blocks ABOVE are solid (Roofs/Caves)
        for (int y = loc.getBlockY() + 1; y <= world.getMaxHeight(); y++) {
            Block block = world.getBlockAt(loc.getBlockX(), y, loc.getBlockZ());
            if (block.getType().isSolid()) {
                return false; // There's a roof/cover
            }
        }

        return true;
    }

    /**
     * Find nearest shade location (Ring search pattern)
     */
    private Location findNearestShade(Location from) {
        Location bestShade = null;
        // Candidates must lie strictly closer than shadeSearchRadius squared. The ring count
        // truncates, so a radius of 5.7 scans rings 1 to 5.
        double bestDistance = shadeSearchRadius * shadeSearchRadius;
        int searchRadius = (int) shadeSearchRadius;

        World world = from.getWorld();

        // Ring search: 1, 2, 3... blocks away
        for (int radius = 1; radius <= searchRadius; radius++) {
            // Check ring perimeter only (optimization)
            // Top and Bottom
            for (int x = -radius; x <= radius; x++) {
                // Check Z = -radius (Top) and Z = radius (Bottom)
                bestShade = checkRing(world, from, x, -radius, bestShade, bestDistance);
                bestShade = checkRing(world, from, x, radius, bestShade, bestDistance);
            }
            // Left and Right (excluding corners already checked)
            for (int z = -radius + 1; z < radius; z++) {
                // Check X = -radius (Left) and X = radius (Right)
                bestShade = checkRing(world, from, -radius, z, bestShade, bestDistance);
                bestShade = checkRing(world, from, radius, z, bestShade, bestDistance);
            }

            if (bestShade != null && isUrgentRetreat) {
                // If urgent, return immediately to avoid burning
                return bestShade;
            }
        }

        return bestShade;
    }

    /**
     * Returns either a closer spot or the unchanged previous best, so callers must assign the
     * result back.
     */
    private Location checkRing(World world, Location from, int x, int z, Location bestShade, double bestDistance) {
        Location checkLoc = from.clone().add(x, 0, z);
        if (!isInDirectSunlight(checkLoc)) {
            // Is it a valid place to stand?
            checkLoc = LocationUtil.findSafeY(checkLoc); // Ensure Y is not inside floor
            // A null from findSafeY drops this column. Distance is measured after findSafeY moves
            // the spot, so its vertical offset counts.
            if (checkLoc != null && LocationUtil.isSafeLocation(checkLoc)) {
                double dist = from.distanceSquared(checkLoc);
                // Keep whichever spot is closer
                if (dist < bestDistance && (bestShade == null || dist < from.distanceSquared(bestShade))) {
                    return checkLoc;
                }
            }
        }
        return bestShade;
    }

    /**
     * Check if shade location is good
     */
    private boolean isGoodShadeLocation(Location loc) {
        // Not in sunlight
        if (isInDirectSunlight(loc)) {
            return false;
        }

        // Has solid floor
        if (!LocationUtil.isSafeLocation(loc)) {
            return false;
        }

        // Has cover overhead (prefer covered shade)
        Block above = loc.clone().add(0, 1, 0).getBlock();
        boolean hasCover = above.getType().isSolid();

        // Evaluate based on urgency: for casual retreat, prefer covered shade.
        // For urgent retreat (on fire), accept any spot not in direct sunlight.

        if (isUrgentRetreat) {
            return true; // Anything not directly lit is good
        }

        // Casual retreat: prefer covered shade, but accept shade locations (not
        // directly lit)
        return hasCover || loc.getBlock().getLightFromSky() < 15;
    }

    /**
     * Check if the shade target is still valid (safe and not in sunlight)
     */
    private boolean isValidShadeTarget(Location shadeTarget) {
        if (shadeTarget == null) {
            return false;
        }

        // Must not be in direct sunlight
        if (isInDirectSunlight(shadeTarget)) {
            return false;
        }

        // Must be safe location (solid floor)
        if (!LocationUtil.isSafeLocation(shadeTarget)) {
            return false;
        }

        return true;
    }

    /**
     * Move towards shade
     */
    private void moveToShade(LivingEntity entity, Location target) {
        double speedMultiplier = isUrgentRetreat ? 1.5 : 1.0;

        // Use BaseBehavior moveTo for consistent movement physics (retreat style); within the 1.5
        // blocks that navigation counts as arrived, step into the shade directly.
        if (entity.getLocation().distanceSquared(target) <= 2.25) {
            PathfinderCompat.moveTo(entity, target, retreatSpeed * speedMultiplier);
        } else {
            moveTo(entity, target, retreatSpeed * speedMultiplier);
        }

        smoothLookAt(entity, target);
    }

    /**
     * Emergency shelter: Water or Cave
     */
    private void emergencyShelter(LivingEntity entity) {
        // 1. Try to find water nearby (safe haven)
        Location waterLoc = findNearestWater(entity.getLocation());
        if (waterLoc != null) {
            // The water or cave spot becomes shadeTarget and is steered toward at once: it is in
            // the sun or has no room to stand, so the next update's shade check drops it again.
            shadeTarget = waterLoc;
            moveToShade(entity, waterLoc);
            return;
        }

        // 2. Try to find cave entrance (air pocket under solid block)
        Location caveLoc = findNearestCaveEntrance(entity.getLocation());
        if (caveLoc != null) {
            shadeTarget = caveLoc;
            moveToShade(entity, caveLoc);
            return;
        }

        // 3. Last resort: if burning, run to a random safe spot
        if (isUrgentRetreat) {
            // With no water or cave found, only a burning mob moves, toward a random safe spot
            // from LocationUtil. Otherwise it stays put this tick.
            Location fallback = LocationUtil.getRandomSafeLocation(entity.getLocation(), 6);
            if (fallback != null) {
                moveTo(entity, fallback, retreatSpeed);
            }
        }
    }

    private Location findNearestWater(Location from) {
        // Radius 8 ring
        for (int radius = 1; radius <= 8; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // Interior cells are skipped, so each radius scans only its perimeter, nearest
                    // ring first. The first match wins, even if another cell in the same ring is
                    // closer.
                    if (Math.abs(x) != radius && Math.abs(z) != radius)
                        continue;

                    // Check for WATER block
                    Location checkLoc = from.clone().add(x, -1, z); // Water is usually at feet level (y-1)
                    // Matches any material whose name contains WATER, checked one block below the
                    // starting height.
                    if (checkLoc.getBlock().getType().toString().contains("WATER")) {
                        return checkLoc.clone().add(0, 1, 0); // Return spot on top of water
                    }
                }
            }
        }
        return null;
    }

    private Location findNearestCaveEntrance(Location from) {
        // Radius 6 ring, looking 1-3 blocks down for an air block with a solid block above it
        for (int radius = 1; radius <= 6; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) != radius && Math.abs(z) != radius)
                        continue;

                    Location checkLoc = from.clone().add(x, 0, z);
                    // Looks 1, 2, then 3 blocks down. The first air block with a solid block
                    // directly above it counts as an entrance.
                    for (int y = -1; y >= -3; y--) {
                        Location below = checkLoc.clone().add(0, y, 0);
                        if (below.getBlock().getType().isAir()
                                && below.clone().add(0, 1, 0).getBlock().getType().isSolid()) {
                            return below;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Smooth look at target location
     */
    private void smoothLookAt(LivingEntity entity, Location target) {
        PathfinderCompat.lookAt(entity, target);
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Resets per-run state so a previous run's target and urgency do not carry over.
        shadeTarget = null;
        currentVelocity = null;
        smoothYaw = 0;
        ticksInSunlight = 0;
        pathRecalcTicks = 0;
        isUrgentRetreat = false;

        // Clear any existing Bukkit/Vanilla target
        try {
            // Clears the vanilla target. Any Throwable thrown here is ignored so entering never
            // fails.
            if (entity instanceof Mob) {
                ((Mob) entity).setTarget(null);
            }
        } catch (Throwable t) {
            // Ignore
        }

        SentientMobs.getInstance().getDebugLogger().mobAI(entity.getType().toString(),
                entity.getUniqueId().toString(),
                "Starting sunlight avoidance - Urgent: " + isUrgentRetreat);
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        // pathRecalcTicks is left as is here; onEnter resets it.
        shadeTarget = null;
        currentVelocity = null;
        smoothYaw = 0;
        ticksInSunlight = 0;
        isUrgentRetreat = false;
    }

    // Getters
    public boolean isInSunlight() {
        return isInSunlight;
    }

    public int getTicksInSunlight() {
        return ticksInSunlight;
    }

    public boolean isUrgentRetreat() {
        return isUrgentRetreat;
    }
}
