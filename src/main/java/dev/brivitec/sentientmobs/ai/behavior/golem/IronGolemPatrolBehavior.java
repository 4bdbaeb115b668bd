/*
 * Iron golem behavior that either chases the best-scoring nearby monster or walks a loop of
 * waypoints around a remembered home point. canStart and onUpdate share detectedThreat: both
 * rescan every SCAN_INTERVAL calls, and a live threat within detectionRange is chased before any
 * patrol step. The patrol builds a randomized ring of validated waypoints, advances through it,
 * and rebuilds it after the last point. The home point is saved to context memory on the first
 * patrol step and restored in onEnter. onExit clears the route so the next activation regenerates
 * it.
 */
package dev.brivitec.sentientmobs.ai.behavior.golem;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;

/**
 * Iron golem patrol behavior with combat amplification.
 * Golems patrol a generated route around their home and actively engage nearby hostiles.
 * When a villager is attacked, golem priority is handled by VillagerDefenseBehavior.
 */
public class IronGolemPatrolBehavior extends BaseBehavior {
    private final double patrolRadius;
    private final double speed;
    private final double detectionRange;

    private final double patrolSpeed;
    private final double chaseSpeed;

    private Location homeLocation;
    private Location currentWaypoint;

    @SuppressWarnings("unused")
    private Location lastWaypoint;
    private List<Location> patrolRoute;
    /**
     * Index into patrolRoute; reset to 0 whenever a route is generated, so it stays valid after a
     * rebuild.
     */
    private int routeIndex;
    /**
     * Counts onUpdate calls since onEnter; it paces scans, stuck checks and attacks, and seeds
     * route randomness.
     */
    private int ticksInState;

    private List<Location> currentPath;
    private int pathIndex;

    /**
     * Counts consecutive stuck checks, 20 ticks apart, with almost no movement; exceeding 30 means
     * 31 checks, about 620 ticks.
     */
    private int stuckTicks;
    private Location lastPosition;
    private static final int STUCK_THRESHOLD = 30;

    /**
     * Advanced only by canStart, so canStart rescans on every 15th call independently of
     * ticksInState.
     */
    private int scanCooldown;
    private static final int SCAN_INTERVAL = 15;
    /**
     * Shared between canStart and onUpdate; it persists until the next scan replaces it or
     * onUpdate finds it dead or out of range.
     */
    private LivingEntity detectedThreat;

    private static final String MEM_HOME_LOCATION = "golem_home_location";
    private static final String MEM_PATROLLING = "golem_patrolling";

    public IronGolemPatrolBehavior(double patrolRadius, double speed, double detectionRange) {
        super("IronGolemPatrol", 25);
        this.patrolRadius = patrolRadius;
        this.speed = speed;
        this.detectionRange = detectionRange;
        // With speed 1.0, patrols move at 0.6 and chases at 1.3.
        this.patrolSpeed = speed * 0.6;
        this.chaseSpeed = speed * 1.3;
        this.patrolRoute = new ArrayList<>();
        this.currentPath = new ArrayList<>();
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof IronGolem golem)) return false;
        if (context == null) return false;

        // Defers to VillagerDefenseBehavior while it has assigned this golem a target.
        if (VillagerDefenseBehavior.getGolemTarget(golem) != null) return false;

        if (golem.getTarget() != null) return false;

        scanCooldown++;
        if (scanCooldown >= SCAN_INTERVAL) {
            scanCooldown = 0;
            detectedThreat = scanForThreats(golem);
        }

        if (detectedThreat != null) return true;

        // The target checks above have already passed, so shouldPatrol returns true here and the
        // behavior starts whenever no target is set.
        return shouldPatrol(golem);
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof IronGolem golem)) return false;
        if (context == null) return false;

        // ticksInState starts at 0 in onEnter, so the first rescan here happens on update 15.
        ticksInState++;
        Location currentLoc = golem.getLocation();

        LivingEntity defenseTarget = VillagerDefenseBehavior.getGolemTarget(golem);
        // Returning false releases the golem to the villager-defense target.
        if (defenseTarget != null) return false;

        if (ticksInState % SCAN_INTERVAL == 0) {
            detectedThreat = scanForThreats(golem);
        }

        // A dead, invalid or out-of-range threat is dropped and the patrol resumes in the same
        // tick.
        if (detectedThreat != null && detectedThreat.isValid() && !detectedThreat.isDead()) {
            double distSq = currentLoc.distanceSquared(detectedThreat.getLocation());
            if (distSq <= detectionRange * detectionRange) {
                chaseTarget(golem, detectedThreat);
                return true;
            } else {
                detectedThreat = null;
            }
        }

        return continuePatrol(golem);
    }

    /**
     * Actively scan for nearby hostile mobs to engage independently.
     * Iterates the entities of loaded chunks around the golem; monsters near villagers score higher.
     */
    private LivingEntity scanForThreats(IronGolem golem) {
        Location loc = golem.getLocation();
        World world = loc.getWorld();
        if (world == null) return null;

        // Score is rangeSq minus distSq, so nearer is higher. With detectionRange 16, a monster 10
        // blocks away scores 156, or 390 near villagers, beating an unboosted one 4 blocks away at
        // 240.
        double bestScore = Double.NEGATIVE_INFINITY;
        LivingEntity bestThreat = null;
        double rangeSq = detectionRange * detectionRange;

        int cx = LocationUtil.chunkX(loc);
        int cz = LocationUtil.chunkZ(loc);
        // Only the loaded 5x5 chunk block around the golem is searched, so monsters beyond it are
        // never found even if detectionRange reaches farther.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                Chunk chunk = LocationUtil.getLoadedChunk(world, cx + dx, cz + dz);
                if (chunk == null) continue;
                for (Entity e : chunk.getEntities()) {
                    if (!(e instanceof org.bukkit.entity.Monster monster) || !e.isValid()) {
                        continue;
                    }
                    double distSq = loc.distanceSquared(monster.getLocation());
                    if (distSq > rangeSq) {
                        continue;
                    }
                    double score = rangeSq - distSq;
                    if (isNearVillagers(monster.getLocation(), 12)) {
                        score *= 2.5;
                    }
                    // Strict comparison keeps the first monster found on equal scores.
                    if (score > bestScore) {
                        bestScore = score;
                        bestThreat = monster;
                    }
                }
            }
        }

        return bestThreat;
    }

    private boolean isNearVillagers(Location loc, double radius) {
        // Half-extents: a box radius blocks out horizontally and 5 blocks up and down from loc.
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, radius, 5, radius)) {
            if (entity instanceof Villager) {
                return true;
            }
        }
        return false;
    }

    private void chaseTarget(IronGolem golem, LivingEntity target) {
        Location golemLoc = golem.getLocation();
        Location targetLoc = target.getLocation();
        double distance = golemLoc.distance(targetLoc);

        // Within 2.5 blocks the golem stands still and strikes only on every 15th tick.
        if (distance <= 2.5) {
            if (ticksInState % 15 == 0) {
                golem.attack(target);
            }
            stopMoving(golem);
            return;
        }

        // Setting the golem's own target makes canStart return false until the target is cleared.
        golem.setTarget(target);
        moveTo(golem, targetLoc, chaseSpeed);
    }

    private boolean continuePatrol(IronGolem golem) {
        // The first patrol step fixes home at the golem's current spot and stores it so onEnter
        // can restore it later.
        if (homeLocation == null) {
            homeLocation = golem.getLocation().clone();
            context.setMemory(MEM_HOME_LOCATION, homeLocation);
        }

        // Regenerates when the route is empty, for example after onExit cleared it.
        if (patrolRoute.isEmpty() || routeIndex >= patrolRoute.size()) {
            generatePatrolRoute(golem);
        }

        // Every candidate waypoint was rejected, so the golem falls back to wandering around home.
        if (patrolRoute.isEmpty()) {
            wanderNearHome(golem);
            return true;
        }

        currentWaypoint = patrolRoute.get(routeIndex);
        double distSq = golem.getLocation().distanceSquared(currentWaypoint);

        if (ticksInState % 20 == 0) {
            checkStuck(golem);
        }

        // 4.0 is 2 squared: within 2 blocks the waypoint counts as reached, and this tick makes no
        // move.
        if (distSq <= 4.0) {
            routeIndex++;
            if (routeIndex >= patrolRoute.size()) {
                routeIndex = 0;
                // ticksInState has changed since the last build, so the new seed yields a
                // different loop.
                generatePatrolRoute(golem);
            }
        } else {
            moveWithSmartPath(golem, currentWaypoint, patrolSpeed);
        }

        return true;
    }

    private void generatePatrolRoute(IronGolem golem) {
        patrolRoute.clear();

        if (homeLocation == null) {
            homeLocation = golem.getLocation().clone();
        }

        // The same golem at the same tick count always gets the same route.
        Random random = new Random(golem.getEntityId() + ticksInState);

        // Between 4 and 6 waypoints.
        int numPoints = 4 + random.nextInt(3);

        for (int i = 0; i < numPoints; i++) {
            // Evenly spaced angles with up to 0.25 rad of jitter; with 4 points the bases are 0,
            // π/2, π and 3π/2.
            double angle = (2 * Math.PI * i / numPoints) + (random.nextDouble() * 0.5 - 0.25);
            // From 50% to 100% of patrolRadius; with radius 20 that is 10 to 20 blocks.
            double distance = patrolRadius * (0.5 + random.nextDouble() * 0.5);

            double x = homeLocation.getX() + Math.cos(angle) * distance;
            double z = homeLocation.getZ() + Math.sin(angle) * distance;

            Location waypoint = new Location(homeLocation.getWorld(), x, homeLocation.getY(), z);

            waypoint = LocationUtil.findSafeY(waypoint);

            // Null or invalid points are dropped, so the route may hold fewer than numPoints
            // waypoints, or none.
            if (waypoint != null && isValidPatrolPoint(waypoint)) {
                patrolRoute.add(waypoint);
            }
        }

        routeIndex = 0;
        SentientMobs.getInstance().getDebugLogger().mobAI("IronGolem", golem.getUniqueId().toString(),
            "Generated patrol route with " + patrolRoute.size() + " waypoints");
    }

    private boolean isValidPatrolPoint(Location loc) {
        Block block = loc.getBlock();
        Block below = block.getRelative(0, -1, 0);

        if (!block.isPassable()) {
            return false;
        }

        if (!below.getType().isSolid()) {
            return false;
        }

        if (PathfindingUtil.hasDangerousDrop(loc)) {
            return false;
        }

        if (!PathfindingUtil.isPathSafe(loc, loc)) {
            return false;
        }

        // The distance is three-dimensional, so a height change from findSafeY can push an
        // otherwise in-range point past 1.2 times the radius.
        if (homeLocation != null && loc.distance(homeLocation) > patrolRadius * 1.2) {
            return false;
        }

        return true;
    }

    private void moveWithSmartPath(IronGolem golem, Location target, double moveSpeed) {
        moveTo(golem, target, moveSpeed);
    }

    private void wanderNearHome(IronGolem golem) {
        if (homeLocation == null) return;

        // Seeded only by ticksInState, so golems at the same tick count pick the same angle; the
        // target is always at half the radius.
        Random random = new Random(ticksInState);
        double angle = random.nextDouble() * 2 * Math.PI;
        double distance = patrolRadius * 0.5;

        double x = homeLocation.getX() + Math.cos(angle) * distance;
        double z = homeLocation.getZ() + Math.sin(angle) * distance;

        Location target = new Location(homeLocation.getWorld(), x, homeLocation.getY(), z);
        target = LocationUtil.findSafeY(target);

        if (target != null) {
            moveTo(golem, target, patrolSpeed);
        }
    }

    private void checkStuck(IronGolem golem) {
        Location current = golem.getLocation();

        if (lastPosition != null) {
            double moved = current.distanceSquared(lastPosition);
            // 0.04 is 0.2 squared, so less than 0.2 blocks moved since the previous check counts
            // as stuck.
            if (moved < 0.04) {
                stuckTicks++;
                if (stuckTicks > STUCK_THRESHOLD) {
                    currentPath.clear();
                    pathIndex = 0;

                    // A small random sideways push of up to ±0.15 plus an upward hop of 0.4 to
                    // break free.
                    golem.setVelocity(new org.bukkit.util.Vector(
                        (Math.random() - 0.5) * 0.3,
                        0.4,
                        (Math.random() - 0.5) * 0.3
                    ));

                    stuckTicks = 0;
                }
            } else {
                stuckTicks = 0;
            }
        }

        lastPosition = current.clone();
    }

    private boolean shouldPatrol(IronGolem golem) {
        if (golem.getTarget() != null) return false;
        if (VillagerDefenseBehavior.getGolemTarget(golem) != null) return false;
        return true;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Route and routeIndex are not reset here; onExit has already cleared the route.
        ticksInState = 0;
        scanCooldown = 0;
        pathIndex = 0;
        stuckTicks = 0;
        currentPath.clear();
        detectedThreat = null;

        if (context != null) {
            Object home = context.getMemory(MEM_HOME_LOCATION);
            // Restores the home saved by an earlier patrol, so the route stays centered on the
            // same spot.
            if (home instanceof Location) {
                homeLocation = (Location) home;
            }
        }

        SentientMobs.getInstance().getDebugLogger().mobAI("IronGolem", entity.getUniqueId().toString(),
            "Started patrol");
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        // homeLocation survives in the field and in memory; only the route and threat are dropped.
        currentPath.clear();
        patrolRoute.clear();
        detectedThreat = null;
    }

    public boolean isPatrolling() {
        // True while a route exists; a route in which every point was rejected also reports false.
        return !patrolRoute.isEmpty();
    }

    public Location getCurrentWaypoint() {
        return currentWaypoint;
    }
}
