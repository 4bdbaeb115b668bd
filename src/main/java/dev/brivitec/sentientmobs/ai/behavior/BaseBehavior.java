package dev.brivitec.sentientmobs.ai.behavior;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.Behavior;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.ai.navigation.DestinationReason;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;
import dev.brivitec.sentientmobs.util.PlatformAdapter;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;

/**
 * Base class for behavior implementations.
 * Provides common utility methods for pathfinding, scanning, and movement.
 */
public abstract class BaseBehavior implements Behavior {

    protected final String name;
    protected final int priority;
    protected BehaviorContext context;

    /**
     * Caches for the fallback path of moveTo. The tick fields hold moveCallCounter values, not
     * server ticks, so every reuse window is measured in moveTo calls.
     */
    private volatile Location lastRequestedTarget;
    private volatile Location lastRepairedTarget;
    private volatile long lastRepairedTick;

    private volatile long moveCallCounter;
    private volatile Location lastActualMoveTarget;
    private volatile long lastActualMoveTick;

    /**
     * Create a behavior.
     * 
     * @param name     the behavior name
     * @param priority the behavior priority
     */
    public BaseBehavior(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    /**
     * Set the context for this behavior.
     * 
     * @param context the behavior context
     */
    public void setContext(BehaviorContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * Find the nearest player within range.
     * 
     * @param entity the entity searching
     * @param range  the search range
     * @return nearest target or null
     */
    protected LivingEntity findNearestTarget(LivingEntity entity, double range) {
        // Only players qualify; dead, creative and spectator players are skipped. The strict
        // comparison starts at range squared, so a player exactly at range is not picked, and null
        // is returned when nobody qualifies.
        Location loc = entity.getLocation();
        
        World world = loc.getWorld();
        if (world == null) return null;
        
        LivingEntity nearest = null;
        double nearestDist = range * range;

        for (Player player : world.getPlayers()) {
            if (player.isDead()) continue;
            if (player.getGameMode() == GameMode.CREATIVE || 
                player.getGameMode() == GameMode.SPECTATOR) continue;
            
            Location playerLoc = player.getLocation();
            if (playerLoc == null || playerLoc.getWorld() == null) continue;
            if (!playerLoc.getWorld().equals(world)) continue;

            double dist = loc.distanceSquared(playerLoc);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = player;
            }
        }

        return nearest;
    }

    /**
     * Check if entity has clear line of sight to target.
     * 
     * @param entity the entity looking
     * @param target the target
     * @return true if can see target
     */
    protected boolean hasLineOfSight(LivingEntity entity, LivingEntity target) {
        return entity.hasLineOfSight(target);
    }

    /**
     * Move entity towards a location, through the navigation manager when it is
     * enabled for the entity, otherwise with repaired and edge-checked targets.
     * 
     * @param entity   the entity to move
     * @param target   the target location
     * @param speed    the movement speed
     * @return true if movement started
     */
    protected boolean moveTo(LivingEntity entity, Location target, double speed) {
        // When the navigation manager handles this entity it takes over completely, always with
        // RANDOM_ACTIVITY as the reason, and the call counter does not advance.
        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin != null && plugin.getMobNavigationManager() != null
                && plugin.getMobNavigationManager().isEnabledFor(entity)) {
            return navigateTo(entity, target, speed, DestinationReason.RANDOM_ACTIVITY);
        }

        // Advanced before validation, so rejected calls still move the reuse and check windows
        // forward.
        moveCallCounter++;
        if (target == null || target.getWorld() == null) return false;
        if (!target.getWorld().equals(entity.getWorld())) return false;

        // Check if we're already very close - use direct movement
        double distSq = entity.getLocation().distanceSquared(target);
        // 9.0 is 3 blocks squared; targets this close skip repair, caching and the edge check.
        if (distSq < 9.0) { // Within 3 blocks
            return doMove(entity, target, speed);
        }

        // A repaired target is reused while the new request stays within 1.5 blocks on every axis
        // of the last one and fewer than 20 calls have passed. A slowly moving target then does
        // not force a fresh repair on each call. Every 10th call repairs anyway, as the stuck
        // check runs only inside a repair on such a call.
        Location pathTarget;

        // Check if we should reuse a previously repaired target (for stability)
        if (lastRequestedTarget != null && lastRepairedTarget != null 
                && sameRough(lastRequestedTarget, target, 1.5)
                && (moveCallCounter - lastRepairedTick) < 20
                && moveCallCounter % 10 != 0) {
            // Reuse previous repaired target to avoid path thrashing
            pathTarget = lastRepairedTarget;
        } else {
            // Get the best path target (repaired if unsafe)
            pathTarget = repairPathTarget(entity, target);
            // A failed repair leaves the previous cache untouched.
            if (pathTarget == null) return false;
            
            // Cache the repaired target
            lastRequestedTarget = target.clone();
            lastRepairedTarget = pathTarget.clone();
            lastRepairedTick = moveCallCounter;
        }

        // Periodic edge check - only for dangerous drops
        if (moveCallCounter % 15 == 0) {
            // Runs only on every 15th call. An unsafe target is replaced by a waypoint within 12
            // blocks. Failing that, an entity on an edge retreats; otherwise the target stands.
            if (PathfindingUtil.hasDangerousDrop(pathTarget) || 
                !PathfindingUtil.isPathSafe(entity.getLocation(), pathTarget)) {
                Location safeWaypoint = PathfindingUtil.calculateSafeWaypoint(
                        entity.getLocation(), pathTarget, 12);
                if (safeWaypoint != null) {
                    pathTarget = safeWaypoint;
                } else if (PathfindingUtil.isOnEdge(entity.getLocation())) {
                    Location retreat = PathfindingUtil.getRetreatFromEdge(entity.getLocation());
                    if (retreat != null) {
                        pathTarget = retreat;
                    }
                }
            }
        }

        return doMove(entity, pathTarget, speed);
    }

    private boolean doMove(LivingEntity entity, Location target, double speed) {

        try {
            if (!(entity instanceof Mob)) {
                return false;
            }

            Mob mob = (Mob) entity;
            
            // Mark as moving
            if (context != null) {
                // Set before the early return below, so the flag is true even when no new path is
                // issued.
                context.setMemory("behavior_moving", true);
            }

            // A request for the same block within 15 calls, while a path is still active, returns
            // without issuing it again, so the active path is not replaced on every call.
            if (lastActualMoveTarget != null
                    && sameBlock(lastActualMoveTarget, target)
                    && (moveCallCounter - lastActualMoveTick) < 15
                    && PlatformAdapter.hasPath(mob)) {
                return true;
            }

            // Sampled before the new move. The intermediate waypoint is tried only when there was
            // no path before and none after.
            boolean hadPath = PlatformAdapter.hasPath(mob);
            PlatformAdapter.safeMoveTo(mob, target, speed);
            lastActualMoveTarget = target != null ? target.clone() : null;
            lastActualMoveTick = moveCallCounter;
            
            // If path couldn't be found or we're stuck, try an intermediate waypoint
            if (!hadPath && !PlatformAdapter.hasPath(mob)) {
                Location waypoint = LocationUtil.findIntermediateWaypoint(entity.getLocation(), target, 8);
                if (waypoint != null) {
                    PlatformAdapter.safeMoveTo(mob, waypoint, speed);
                }
            }
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This is a per-axis box test, not a sphere: offsets of 1.4 on all three axes still match
     * although the points are about 2.4 blocks apart. Both locations must carry a world.
     */
    private boolean sameRough(Location a, Location b, double threshold) {
        if (!a.getWorld().equals(b.getWorld())) return false;
        return Math.abs(a.getX() - b.getX()) < threshold &&
                Math.abs(a.getY() - b.getY()) < threshold &&
                Math.abs(a.getZ() - b.getZ()) < threshold;
    }

    /**
     * The steps run in order. An unsafe target first moves to a safe spot within 4 blocks, then to
     * a waypoint within 12. A villager more than 4 blocks away (16 squared) then prefers a village
     * waypoint, and remembered danger is handled next. Stuck handling can override all of these.
     * Returns null when no step yields a location.
     */
    private Location repairPathTarget(LivingEntity entity, Location target) {
        if (target == null || target.getWorld() == null) return null;
        if (!target.getWorld().equals(entity.getWorld())) return null;

        Location repaired = target;
        if (!LocationUtil.isSafeLocation(target)) {
            repaired = LocationUtil.findNearestSafeLocation(target, 4);
            if (repaired == null) {
                repaired = LocationUtil.findIntermediateWaypoint(entity.getLocation(), target, 12);
            }
        }


        if (isVillager(entity) && repaired != null
                && entity.getLocation().distanceSquared(repaired) > 16.0) {
            Location pathPreferred = LocationUtil.findPreferredVillageWaypoint(
                    entity.getLocation(), repaired, 14);
            if (pathPreferred != null) {
                repaired = pathPreferred;
            }
        }

        repaired = avoidRememberedDanger(entity, repaired);

        // The stuck check runs only on every 10th call and needs eight stuck samples in a row, so
        // at least 80 calls pass before an alternate is chosen.
        if (context != null && moveCallCounter % 10 == 0 && isPathStuck(entity, repaired)) {
            Location alternate = isVillager(entity)
                    ? LocationUtil.findVillagerUnstuckWaypoint(entity.getLocation(), repaired, 14)
                    : LocationUtil.findIntermediateWaypoint(entity.getLocation(), repaired, 14);
            if (alternate == null) {
                alternate = LocationUtil.getRandomSafeLocation(entity.getLocation(), 6);
            }
            if (alternate != null) {
                // Reset so that detection starts again from zero after the detour.
                context.setMemory("path_stuck_ticks", 0);
                return alternate;
            }
        }

        return repaired;
    }

    /**
     * A target closer than 8 blocks to avoid_location is swapped for the nearest safe spot within
     * 8 blocks of the entity. The swap happens only if that spot lies 8 or more blocks from the
     * danger; otherwise the original target is kept.
     */
    private Location avoidRememberedDanger(LivingEntity entity, Location repaired) {
        if (context == null || repaired == null || repaired.getWorld() == null) {
            return repaired;
        }

        Location entityLoc = entity.getLocation();
        Location avoid = context.getMemory("avoid_location", Location.class);
        if (avoid == null || avoid.getWorld() == null || !avoid.getWorld().equals(repaired.getWorld())) {
            return repaired;
        }
        if (!repaired.getWorld().equals(entityLoc.getWorld())) {
            return repaired;
        }

        double distance = repaired.distance(avoid);
        if (distance >= 8.0) {
            return repaired;
        }

        Location alternate = LocationUtil.findNearestSafeLocation(entityLoc, 8);
        if (alternate != null && alternate.getWorld().equals(repaired.getWorld())
                && alternate.distance(avoid) >= 8.0) {
            return alternate;
        }
        return repaired;
    }

    private boolean isVillager(LivingEntity entity) {
        return entity instanceof Villager;
    }

    /**
     * Samples are grouped by target block. A sample counts as stuck when the entity moved less
     * than 0.2 blocks (0.04 squared) from the stored position while still over 3 blocks from the
     * target. Eight stuck samples in a row report true. The stored position changes only on real
     * movement, so slow drift adds up against a fixed point. A new target block restarts the
     * count.
     */
    private boolean isPathStuck(LivingEntity entity, Location target) {
        if (context == null || target == null) return false;

        Location lastLocation = context.getMemory("path_last_location", Location.class);
        Location lastTarget = context.getMemory("path_last_target", Location.class);
        Integer stuckTicks = context.getMemory("path_stuck_ticks", Integer.class);

        if (lastLocation != null && lastTarget != null && sameBlock(lastTarget, target)) {
            double moved = entity.getLocation().distanceSquared(lastLocation);
            int ticks = stuckTicks == null ? 0 : stuckTicks;

            if (moved < 0.04 && entity.getLocation().distanceSquared(target) > 9.0) {
                ticks++;
            } else {
                ticks = 0;
                context.setMemory("path_last_location", entity.getLocation());
            }

            context.setMemory("path_stuck_ticks", ticks);
            return ticks >= 8;
        }

        context.setMemory("path_last_location", entity.getLocation());
        context.setMemory("path_last_target", target.clone());
        context.setMemory("path_stuck_ticks", 0);
        return false;
    }

    private boolean sameBlock(Location first, Location second) {
        return first != null && second != null
                && first.getWorld() != null
                && first.getWorld().equals(second.getWorld())
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Move entity to target location using pathfinding.
     * 
     * @param entity the entity to move
     * @param target target location
     * @param speed movement speed multiplier
     * @return true if movement started
     */
    protected boolean setWalkTarget(LivingEntity entity, Location target, double speed) {
        return moveTo(entity, target, speed);
    }

    /**
     * Move toward a destination through the navigation manager when it is enabled for the entity.
     */
    protected boolean navigateTo(LivingEntity entity, Location target, double speed, DestinationReason reason) {
        // There is no fallback here: without an enabled manager nothing moves and false is
        // returned.
        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null || plugin.getMobNavigationManager() == null
                || !plugin.getMobNavigationManager().isEnabledFor(entity)) {
            return false;
        }

        boolean moving = plugin.getMobNavigationManager().navigate(entity, target, reason, speed);
        if (moving && context != null) {
            context.setMemory("behavior_moving", true);
        }
        return moving;
    }

    /**
     * Stop entity movement completely.
     * 
     * @param entity the entity
     */
    protected void stopMoving(LivingEntity entity) {
        // Stops both the navigation manager and the native path. Failures are swallowed so that
        // exit always completes.
        try {
            SentientMobs plugin = SentientMobs.getInstance();
            if (plugin != null && plugin.getMobNavigationManager() != null && entity != null) {
                plugin.getMobNavigationManager().stop(entity);
            }
            if (entity instanceof Mob) {
                Mob mob = (Mob) entity;
                PlatformAdapter.safeStop(mob);
            }
            if (context != null) {
                context.setMemory("behavior_moving", false);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Make entity look at a location.
     * 
     * @param entity    the entity
     * @param target    the location to look at
     */
    protected void lookAt(LivingEntity entity, Location target) {
        PlatformAdapter.safeLookAt(entity, target);
    }

    /**
     * Make entity look at another entity.
     * 
     * @param entity   the entity
     * @param target   the target entity
     */
    protected void lookAt(LivingEntity entity, LivingEntity target) {
        PlatformAdapter.safeLookAt(entity, target);
    }

    /**
     * Get squared distance between an entity and a location.
     */
    protected double distanceTo(LivingEntity entity, Location target) {
        Location entityLoc = entity.getLocation();
        // Squared distance. Unusable or mismatched worlds give Double.MAX_VALUE, so every range
        // check fails.
        if (target == null || target.getWorld() == null) return Double.MAX_VALUE;
        
        // Different or missing worlds count as infinitely far
        if (entityLoc == null || entityLoc.getWorld() == null) return Double.MAX_VALUE;
        if (!entityLoc.getWorld().equals(target.getWorld())) return Double.MAX_VALUE;
        
        return entityLoc.distanceSquared(target);
    }

    /**
     * Get squared distance between two entities.
     */
    protected double distanceTo(LivingEntity entity, LivingEntity target) {
        // Same rule as the location overload: squared distance, with Double.MAX_VALUE for unusable
        // or mismatched worlds.
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        if (targetLoc == null || targetLoc.getWorld() == null) return Double.MAX_VALUE;
        
        // Different or missing worlds count as infinitely far
        if (entityLoc == null || entityLoc.getWorld() == null) return Double.MAX_VALUE;
        if (!entityLoc.getWorld().equals(targetLoc.getWorld())) return Double.MAX_VALUE;
        
        return entityLoc.distanceSquared(targetLoc);
    }

    protected Vector horizontalDirection(Location from, Location to) {
        Vector direction = to.toVector().subtract(from.toVector());
        direction.setY(0);
        // Below about 0.03 blocks of horizontal separation the direction is undefined, so +X is
        // used to keep the result a unit vector.
        if (direction.lengthSquared() < 0.001) {
            return new Vector(1, 0, 0);
        }
        return direction.normalize();
    }

    /**
     * Find safe Y position for a location.
     */
    protected Location findSafeY(Location location) {
        return LocationUtil.findSafeY(location);
    }

    /**
     * Find nearest safe block.
     */
    protected Location findNearestSafeLocation(Location location, int radius) {
        return LocationUtil.findNearestSafeLocation(location, radius);
    }

    /**
     * Find random safe location.
     */
    protected Location getRandomSafeLocation(Location center, int radius) {
        return LocationUtil.getRandomSafeLocation(center, radius);
    }

    /**
     * Check if location is safe.
     */
    protected boolean isSafeLocation(Location location) {
        return LocationUtil.isSafeLocation(location);
    }

    /**
     * Check if block is solid.
     */
    protected boolean isSolid(Block block) {
        return LocationUtil.isSolid(block);
    }

    /**
     * Check if entity is on ground.
     */
    protected boolean isOnGround(LivingEntity entity) {
        return entity.isOnGround();
    }

    /**
     * Calculates a predicted location based on target's current momentum.
     * 
     * @param target The target entity.
     * @param currentDist Current distance to target.
     * @return Predicted location if safe, else current location.
     */
    protected Location predictTargetLocation(LivingEntity target, double currentDist) {
        if (target == null) return null;

        Location targetLoc = target.getLocation();
        if (currentDist < 3.5) {
            return targetLoc; // Too close for prediction
        }

        Vector velocity = target.getVelocity();
        double speedSq = velocity.clone().setY(0).lengthSquared();
        
        // If target isn't moving much, just use current location
        if (speedSq < 0.001) {
            return targetLoc;
        }

        // Intercept range: 1.2x distance as ticks
        double predictionTicks = Math.min(20.0, currentDist * 1.2);
        
        // Horizontal-only prediction for safety
        Vector prediction = velocity.clone().setY(0).multiply(predictionTicks);
        // The prediction looks at most 20 ticks ahead. For example, currentDist 10 gives 12 ticks,
        // so a horizontal velocity of 0.2 per tick projects 2.4 blocks along that axis.
        Location predicted = targetLoc.clone().add(prediction);

        // Safety check: prediction MUST be on valid ground and within limits
        Location safePredicted = findSafeY(predicted);
        // The prediction is kept only if a safe Y exists there and it stays within 15 blocks (225
        // squared) of the target. Otherwise the current location is returned.
        if (safePredicted != null && isSafeLocation(safePredicted)) {
            // Safety: Don't pursue to infinity
            if (safePredicted.distanceSquared(targetLoc) < 225) { // Max 15m prediction
                return safePredicted;
            }
        }

        return targetLoc;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Override in subclasses
    }

    @Override
    public void onExit(LivingEntity entity) {
        stopMoving(entity);
    }
}
