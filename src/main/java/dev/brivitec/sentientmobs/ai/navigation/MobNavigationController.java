/*
 * Steers one living entity toward a destination by building a short list of waypoints and passing
 * them one at a time to PathfinderCompat.moveToVanilla. Callers invoke navigate repeatedly with a
 * target. Each call checks for arrival, tracks whether the entity has moved and rebuilds the route
 * on a timer or when stuck. After too many failed rebuilds it blocks further attempts for the
 * stuck timeout. The route, index, failure count and stuck flag are mutable state shared by
 * navigate, recalculate and updateProgress, and timings are read from the plugin configuration on
 * every call.
 */
package dev.brivitec.sentientmobs.ai.navigation;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfinderCompat;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

public final class MobNavigationController {

    private final SentientMobs plugin;
    private final LivingEntity entity;
    /**
     * Waypoints that end at the destination; pathIndex points at the next one not yet reached.
     */
    private final List<Location> currentPath = new ArrayList<>();

    private Location destination;
    private DestinationReason destinationReason;
    private int pathIndex;
    /**
     * Time of the last call that saw the entity move at least 0.1 blocks; stuck detection measures
     * from here.
     */
    private long lastSuccessfulMovement;
    private long lastPathRecalculation;
    private int consecutivePathFailures;
    private boolean stuck;
    private Location lastObservedPosition;
    /**
     * Until this time navigate returns false without planning; it is set after maxAttempts failed
     * rebuilds.
     */
    private long blockedUntil;
    private long lastRecoveryAttempt;
    /**
     * Stays zero until the first move command, which keeps a controller that has never moved the
     * entity from counting as stuck.
     */
    private long lastMoveCommand;

    /**
     * The movement clock and observed position start at creation, so stuck detection counts from
     * now rather than from zero.
     */
    public MobNavigationController(SentientMobs plugin, LivingEntity entity) {
        this.plugin = plugin;
        this.entity = entity;
        this.lastSuccessfulMovement = System.currentTimeMillis();
        this.lastObservedPosition = entity.getLocation().clone();
    }

    public boolean navigate(Location requestedDestination, DestinationReason reason, double speed) {
        if (!(entity instanceof Mob mob)) {
            return false;
        }
        if (requestedDestination == null || requestedDestination.getWorld() == null || !requestedDestination.getWorld().equals(entity.getWorld())) {
            return false;
        }

        long now = System.currentTimeMillis();
        DestinationReason newReason = reason != null ? reason : DestinationReason.RANDOM_ACTIVITY;
        // Distances here are squared: a new world, a move of more than 2 blocks or a new reason (no
        // reason counts as RANDOM_ACTIVITY) starts over; smaller moves only update the target.
        if (destination == null || !sameWorld(destination, requestedDestination) || destination.distanceSquared(requestedDestination) > 4.0
                || destinationReason != newReason) {
            // A fresh target lifts any block and failure count left over from the previous one.
            destination = requestedDestination.clone();
            destinationReason = newReason;
            currentPath.clear();
            pathIndex = 0;
            consecutivePathFailures = 0;
            stuck = false;
            blockedUntil = 0L;
        } else {
            // The route is kept and only the end point moves, so the last waypoint stays at the
            // old target until the next rebuild.
            destination = requestedDestination.clone();
        }

        // This must run before the stuck check so that movement since the last call clears the
        // stuck flag and failure count.
        updateProgress(now);
        // Within 1.5 blocks (2.25 squared) counts as arrived; releasing state means the next call
        // starts with a reset.
        if (entity.getLocation().distanceSquared(destination) <= 2.25) {
            PathfinderCompat.stopPathfinding(mob);
            releaseState();
            return true;
        }

        if (now < blockedUntil) {
            return false;
        }

        // Recovery rebuilds with alternate routing at most once per recovery cooldown, and its
        // failures add to the same counter as ordinary rebuilds.
        if (isStuck(now)) {
            stuck = true;
            if (now - lastRecoveryAttempt >= recoveryCooldownMillis()) {
                lastRecoveryAttempt = now;
                if (!recalculate(now, true)) {
                    consecutivePathFailures++;
                    if (consecutivePathFailures >= maxAttempts()) {
                        // After maxAttempts recovery failures the route is also dropped, so the
                        // empty route triggers the rebuild branch below.
                        blockedUntil = now + stuckTimeoutMillis();
                        currentPath.clear();
                        pathIndex = 0;
                    }
                }
            }
        }

        // A rebuild is wanted when there is no route, the route is used up, the next waypoint is
        // unusable, or the recalculation interval has passed.
        if (currentPath.isEmpty() || pathIndex >= currentPath.size() || pathInvalid() || now - lastPathRecalculation >= recalculationIntervalMillis()) {
            // Within the interval, with a route in hand, this branch can only be reached through a
            // used-up route or an unusable waypoint, both of which make pathInvalid true, so the
            // call returns true without issuing a move.
            if (now - lastPathRecalculation < recalculationIntervalMillis() && lastPathRecalculation != 0L && !currentPath.isEmpty()) {
                if (pathInvalid()) {
                    return true;
                }
            } else {
                // Rebuilds use alternate routing while the stuck flag is set; on failure the old
                // route is kept, unlike in the recovery step.
                if (!recalculate(now, stuck)) {
                    consecutivePathFailures++;
                    if (consecutivePathFailures >= maxAttempts()) {
                        blockedUntil = now + stuckTimeoutMillis();
                    }
                    return false;
                }
            }
        }

        // Skips every waypoint already within 1.5 blocks, so the mob is not sent to a point it is
        // standing on.
        while (pathIndex < currentPath.size() && entity.getLocation().distanceSquared(currentPath.get(pathIndex)) <= 2.25) {
            pathIndex++;
        }

        // All waypoints are reached but the destination is not, so this reports success and waits
        // for a rebuild.
        if (pathIndex >= currentPath.size()) {
            return true;
        }

        Location waypoint = currentPath.get(pathIndex);
        // Speeds below 0.1 are raised to 0.1.
        PathfinderCompat.moveToVanilla(mob, waypoint, Math.max(0.1, speed));
        lastMoveCommand = now;
        return true;
    }

    /**
     * A failed build leaves the old route and counters untouched but still stamps
     * lastPathRecalculation, so the interval also spaces out failed attempts.
     */
    private boolean recalculate(long now, boolean alternate) {
        if (destination == null) {
            return false;
        }
        List<Location> route = buildRoute(entity.getLocation(), destination, alternate);
        lastPathRecalculation = now;
        if (route.isEmpty()) {
            return false;
        }
        currentPath.clear();
        currentPath.addAll(route);
        pathIndex = 0;
        consecutivePathFailures = 0;
        stuck = false;
        return true;
    }

    /**
     * Hops toward the target through PathfindingUtil waypoints with radius 10 (14 when alternate),
     * up to 8 hops (10 when alternate). It stops when a hop fails, stays in the same block, or
     * isPathSafe accepts the rest, and it appends the target unless the last hop is already in the
     * target's block. Example: three hops, then isPathSafe is true, gives [w1, w2, w3, to].
     */
    private List<Location> buildRoute(Location from, Location to, boolean alternate) {
        if (from == null || to == null || !sameWorld(from, to)) {
            return Collections.emptyList();
        }

        List<Location> route = new ArrayList<>();
        Location current = from.clone();
        int maxWaypoints = alternate ? 10 : 8;
        int radius = alternate ? 14 : 10;

        for (int i = 0; i < maxWaypoints && current.distanceSquared(to) > 2.25; i++) {
            Location next;
            // The first alternate hop tries the unstuck helper and falls back to an intermediate
            // waypoint.
            if (alternate && i == 0) {
                next = LocationUtil.findVillagerUnstuckWaypoint(current, to, radius);
                if (next == null) {
                    next = LocationUtil.findIntermediateWaypoint(current, to, radius);
                }
            } else {
                next = PathfindingUtil.calculateSafeWaypoint(current, to, radius);
            }
            if (next == null || sameBlock(current, next)) {
                break;
            }
            if (route.isEmpty() || !sameBlock(route.get(route.size() - 1), next)) {
                route.add(next.clone());
            }
            current = next;
            if (PathfindingUtil.isPathSafe(current, to)) {
                break;
            }
        }

        // No hop was possible and the start is farther than 1.5 blocks away, so there is no route;
        // a start already that close skips the loop and yields just [to].
        if (route.isEmpty() && current.distanceSquared(to) > 2.25) {
            return Collections.emptyList();
        }
        if (route.isEmpty() || !sameBlock(route.get(route.size() - 1), to)) {
            route.add(to.clone());
        }
        return route;
    }

    /**
     * The next waypoint is unusable when the route is used up, the waypoint has no world or is in
     * another world than the entity, or, unless it lies in the destination block,
     * LocationUtil.isSafeLocation rejects it.
     */
    private boolean pathInvalid() {
        if (pathIndex >= currentPath.size()) {
            return true;
        }
        Location waypoint = currentPath.get(pathIndex);
        return waypoint == null || waypoint.getWorld() == null || !sameWorld(waypoint, entity.getLocation()) || !sameBlock(waypoint, destination) && !LocationUtil.isSafeLocation(waypoint);
    }

    /**
     * A move of at least 0.1 blocks (0.01 squared) counts as progress; after releaseState the
     * position is null, so the next call takes a new baseline and counts it as progress.
     */
    private void updateProgress(long now) {
        Location current = entity.getLocation();
        if (lastObservedPosition == null || current.distanceSquared(lastObservedPosition) >= 0.01) {
            lastSuccessfulMovement = now;
            lastObservedPosition = current.clone();
            stuck = false;
            consecutivePathFailures = 0;
        }
    }

    /**
     * Stuck means away from the destination, at least one move issued, and no progress for the
     * stuck timeout.
     */
    private boolean isStuck(long now) {
        if (destination == null || entity.getLocation().distanceSquared(destination) <= 2.25) {
            return false;
        }
        if (lastMoveCommand <= 0L) {
            return false;
        }
        return now - lastSuccessfulMovement >= stuckTimeoutMillis();
    }

    public void stop() {
        PathfinderCompat.stopPathfinding(entity);
        releaseState();
    }

    /**
     * Clears the route and target but keeps the timings, failure count and blockedUntil; with
     * destination null, the next navigate resets those in its new-target branch.
     */
    private void releaseState() {
        currentPath.clear();
        pathIndex = 0;
        destination = null;
        destinationReason = null;
        lastObservedPosition = null;
    }

    /**
     * Unlike stop, this leaves the entity's pathfinding untouched.
     */
    public void release() {
        releaseState();
    }

    public boolean isEntityValid() {
        return entity != null && entity.isValid() && !entity.isDead();
    }

    public Location getDestination() {
        return destination == null ? null : destination.clone();
    }

    public DestinationReason getDestinationReason() {
        return destinationReason;
    }

    /**
     * Returns clones in an unmodifiable list, so callers cannot alter the live route.
     */
    public List<Location> getCurrentPath() {
        List<Location> copy = new ArrayList<>();
        for (Location location : currentPath) {
            copy.add(location.clone());
        }
        return Collections.unmodifiableList(copy);
    }

    public int getCurrentPathIndex() {
        return pathIndex;
    }

    public long getLastSuccessfulMovement() {
        return lastSuccessfulMovement;
    }

    public long getLastPathRecalculation() {
        return lastPathRecalculation;
    }

    public int getConsecutivePathFailures() {
        return consecutivePathFailures;
    }

    public boolean isStuck() {
        return stuck;
    }

    /**
     * The config value is clamped to at least 1 and multiplied by 50, so 0 gives 50 ms and 20
     * gives 1000 ms.
     */
    private long recalculationIntervalMillis() {
        return Math.max(1, plugin.getConfigManager().getPathfindingRecalculationInterval()) * 50L;
    }

    private long stuckTimeoutMillis() {
        return Math.max(1, plugin.getConfigManager().getPathfindingStuckTimeout()) * 50L;
    }

    /**
     * Never below 250 ms, even when the recalculation interval is shorter.
     */
    private long recoveryCooldownMillis() {
        return Math.max(250L, recalculationIntervalMillis());
    }

    private int maxAttempts() {
        return Math.max(1, plugin.getConfigManager().getPathfindingMaxAttempts());
    }

    private boolean sameWorld(Location first, Location second) {
        return first != null && second != null && first.getWorld() != null && second.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    /**
     * Compares block coordinates only, so any two points inside the same block match.
     */
    private boolean sameBlock(Location first, Location second) {
        return sameWorld(first, second)
                && first.getBlockX() == second.getBlockX()
                && first.getBlockY() == second.getBlockY()
                && first.getBlockZ() == second.getBlockZ();
    }
}
