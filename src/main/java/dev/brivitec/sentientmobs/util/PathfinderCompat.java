package dev.brivitec.sentientmobs.util;

import dev.brivitec.sentientmobs.SentientMobs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Soft-detection compatibility layer that uses Paper/Purpur pathfinding APIs when available
 * and falls back to safe vanilla control (velocity nudges) otherwise. No compile-time
 * dependency on Paper classes — everything is accessed reflectively.
 */
public final class PathfinderCompat {

    private PathfinderCompat() {}

    // Cache reflected methods to avoid repeated reflection
    private static final ConcurrentMap<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
    // Cache last Paper-issued destination per-entity to avoid repeated expensive moveTo calls
    private static final ConcurrentMap<UUID, Location> PAPER_DEST_CACHE = new ConcurrentHashMap<>();
    /**
     * Overloads are keyed by name and parameter count only.
     */
    private static Method findMethodCached(Class<?> cls, String name, Class<?>... params) {
        String key = cls.getName() + ":" + name + ":" + params.length;
        // When the lookup fails the function returns null, and computeIfAbsent then records
        // nothing. A missing method is looked up again on every call.
        return METHOD_CACHE.computeIfAbsent(key, k -> {
            try {
                return cls.getMethod(name, params);
            } catch (NoSuchMethodException ex) {
                return null;
            }
        });
    }

    private static Method findGetPathfinderMethod(Class<?> cls) {
        return findMethodCached(cls, "getPathfinder");
    }

    // Whether we should use Paper's pathfinder for this server. Uses platform detection,
    // guarded if a plugin instance isn't available.
    private static boolean shouldUsePaperPathfinder() {
        // Any failure in detection returns false, which sends every call to the vanilla fallback.
        try {
            SentientMobs inst = SentientMobs.getInstance();
            ServerPlatform eff = null;
            if (inst != null) {
                // The configured effective platform wins. PlatformUtil is used when it is null or
                // throws.
                try { eff = inst.getConfigManager().getEffectivePlatform(); } catch (Throwable ignored) {}
            }
            if (eff == null) eff = PlatformUtil.getPlatform();
            // Folia is handled like Paper and Purpur here.
            return eff == ServerPlatform.PAPER || eff == ServerPlatform.PURPUR || eff == ServerPlatform.FOLIA;
        } catch (Throwable t) {
            return false;
        }
    }

    // Async pathfinding is disabled.
    private static boolean shouldUseAsyncPathfinding() {
        return false;
    }

    // Track Navigator tasks per-entity (used when Paper's API is not available)
    private static final ConcurrentMap<UUID, Navigator> NAVIGATORS = new ConcurrentHashMap<>();
    private static final ConcurrentMap<UUID, Location> PENDING_ASYNC_DESTS = new ConcurrentHashMap<>();

    /**
     * The result is never null. It is empty only when either end is null or the two ends are in
     * different worlds; otherwise the destination is always the last element. Waypoints are added
     * while more than 4 blocks (16 squared) remain, at most 16 times. A waypoint within 1 block of
     * the previous one is dropped.
     */
    private static List<Location> computePath(Location from, Location to) {
        List<Location> path = new ArrayList<>();
        if (from == null || to == null || from.getWorld() == null || !from.getWorld().equals(to.getWorld())) {
            return path;
        }

        Location current = from;
        int iterations = 0;
        while (current.distanceSquared(to) > 16 && iterations < 16) {
            Location next = PathfindingUtil.calculateSafeWaypoint(current, to, 12);
            // A null waypoint ends the walk early, and the destination is still appended after it.
            if (next == null) {
                break;
            }
            if (path.isEmpty() || path.get(path.size() - 1).distanceSquared(next) > 1) {
                // The identity check clones the caller's destination so that the path never
                // aliases it.
                path.add(next == to ? to.clone() : next);
            }
            current = next;
            iterations++;
        }

        path.add(to.clone());
        return path;
    }

    /**
     * Move the entity toward the provided destination. If Paper's pathfinder API is present,
     * use it; otherwise fall back to issuing small velocity nudges in the direction of the
     * destination to produce simple, safe movement suitable for vanilla servers.
     */
    public static void moveTo(Entity entity, Location dest, double speed) {
        if (entity == null || dest == null) return;

        // Prefer Paper's pathfinder if available ONLY when Paper is the detected server implementation
        if (shouldUsePaperPathfinder()) {
            try {
                // If Paper already had a pending path to the same destination, avoid re-issuing
                if (entity instanceof LivingEntity le && hasPath(le)) {
                    Location lastDest = PAPER_DEST_CACHE.get(le.getUniqueId());
                    if (lastDest != null && lastDest.getWorld().equals(dest.getWorld()) && lastDest.distanceSquared(dest) < 0.25) {
                        // already navigating to a very similar destination; no work required
                        return;
                    }
                }
                Method gp = findGetPathfinderMethod(entity.getClass());
                if (gp != null) {
                    Object pathfinder = gp.invoke(entity);
                    if (pathfinder != null) {
                        // Try moveTo(Location, double) first
                        Method move = findMethodCached(pathfinder.getClass(), "moveTo", Location.class, double.class);
                        if (move == null) {
                            // Try moveTo(Location) variant without speed
                            move = findMethodCached(pathfinder.getClass(), "moveTo", Location.class);
                        }
                        if (move != null) {
                            Object result;
                            // The parameter count tells which of the two moveTo variants was
                            // found.
                            if (move.getParameterCount() == 2) {
                                result = move.invoke(pathfinder, dest, speed);
                            } else {
                                result = move.invoke(pathfinder, dest);
                            }
                            // cache issued paper destination for this entity to avoid future re-issuance
                            if (entity instanceof LivingEntity le) {
                                PAPER_DEST_CACHE.put(le.getUniqueId(), dest.clone());
                            }
                            // Only an explicit false falls through to the vanilla navigator. A
                            // non-Boolean result, such as from a void method, counts as success.
                            if (result instanceof Boolean) {
                                boolean ok = (Boolean) result;
                                if (!ok) {
                                    // fallback to vanilla movement below
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
                // fall through to fallback
            }
        }

        // If we have a non-Paper server (or Paper pathfinder missing/failed), use a vanilla Navigator
        try {
            // Non-living entities get no fallback movement at all.
            if (!(entity instanceof LivingEntity le)) return;
            UUID id = le.getUniqueId();

            // Disabled: enqueue/compute paths off-thread. Always attempt synchronous vanilla pathfinding.
            if (shouldUseAsyncPathfinding() && !shouldUsePaperPathfinder()) {
                Location lastPending = PENDING_ASYNC_DESTS.get(id);
                if (lastPending == null || !sameWorld(lastPending, dest) || lastPending.distanceSquared(dest) >= 1.0) {
                    PENDING_ASYNC_DESTS.put(id, dest.clone());
                    submitAsyncPath(le, dest, speed);
                }

                Navigator nav = NAVIGATORS.get(id);
                if (nav == null) {
                    nav = new Navigator(le, new ArrayList<>(), speed);
                    NAVIGATORS.put(id, nav);
                    nav.start();
                    return;
                }

                nav.updatePath(new ArrayList<>(), speed);
                return;
            }

            Navigator nav = NAVIGATORS.get(id);
            if (nav != null && nav.hasSameDestination(dest) && !nav.isFinished()) {
                nav.setSpeed(speed);
                return;
            }

            List<Location> path = computePath(le.getLocation(), dest);
            // Reached only for different worlds. With the vertical part zeroed, speed 1.0 gives
            // 0.35 and speed 0.4 gives 0.14, which is raised to the 0.2 floor.
            if (path == null || path.isEmpty()) {
                // fallback immediate small directional nudge
                Vector dir = dest.toVector().subtract(entity.getLocation().toVector());
                dir.setY(0);
                if (dir.lengthSquared() > 0.0001) {
                    dir.normalize();
                    double v = Math.max(0.2, speed * 0.35);
                    le.setVelocity(dir.multiply(v));
                }
                return;
            }
            if (nav != null) {
                nav.updatePath(path, speed);
            } else {
                Navigator n = new Navigator(le, path, speed);
                NAVIGATORS.put(id, n);
                n.start();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears the cached Paper destination and stops our own Navigator first, whichever stop path
     * follows.
     */
    public static void stopPathfinding(Entity entity) {
        if (entity == null) return;

        // Clear Paper destination cache for this entity
        if (entity instanceof LivingEntity le) {
            PAPER_DEST_CACHE.remove(le.getUniqueId());
        }
        // Our own Navigator may steer on Paper too, after a move Paper found no path for.
        Navigator nav = NAVIGATORS.remove(entity.getUniqueId());
        if (nav != null) nav.cancelSelf();

        // Try Paper stopPathfinding if available and Paper is detected
        if (shouldUsePaperPathfinder()) {
            try {
                Method gp = findGetPathfinderMethod(entity.getClass());
                if (gp != null) {
                    Object pathfinder = gp.invoke(entity);
                    if (pathfinder != null) {
                        Method stop = findMethodCached(pathfinder.getClass(), "stopPathfinding");
                        if (stop != null) {
                            stop.invoke(pathfinder);
                            // The entity's velocity is left untouched when Paper handles the stop.
                            return;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Fallback: clear velocity
        try {
            Vector velocity = entity.getVelocity();
            // Only horizontal motion is cleared. Vertical velocity is kept so that falling or
            // jumping continues.
            if (velocity.getX() != 0 || velocity.getZ() != 0) {
                entity.setVelocity(new Vector(0, velocity.getY(), 0));
            }
        } catch (Throwable ignored) {}
    }

    public static void moveToVanilla(Entity entity, Location dest, double speed) {
        // simple synonym to moveTo; kept for compatibility
        moveTo(entity, dest, speed);
    }

    /**
     * Paper's answer is used when it is available. Otherwise a path counts only while our
     * Navigator exists and is unfinished.
     */
    public static boolean hasPath(Entity entity) {
        if (entity == null) return false;

        // Prefer Paper's pathfinder if available and Paper detected
        if (shouldUsePaperPathfinder()) {
            try {
                Method gp = findGetPathfinderMethod(entity.getClass());
                if (gp != null) {
                    Object pathfinder = gp.invoke(entity);
                    if (pathfinder != null) {
                        Method hasPath = findMethodCached(pathfinder.getClass(), "hasPath");
                        if (hasPath != null) {
                            Object res = hasPath.invoke(pathfinder);
                            // A non-Boolean result falls through to the internal navigator state.
                            if (res instanceof Boolean) return (Boolean) res;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Otherwise check our internal Navigator state
        try {
            if (!(entity instanceof LivingEntity le)) return false;
            Navigator nav = NAVIGATORS.get(le.getUniqueId());
            if (nav == null) return false;
            return !nav.isFinished();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Cancels every navigator and empties all per-entity maps.
     */
    public static void stopAllNavigators() {
        // Iterates over a snapshot, because the map can change while navigators are cancelled.
        for (Navigator nav : new ArrayList<>(NAVIGATORS.values())) {
            if (nav != null) nav.cancelSelf();
        }
        NAVIGATORS.clear();
        PAPER_DEST_CACHE.clear();
        PENDING_ASYNC_DESTS.clear();
    }

    /**
     * Works from a UUID alone, so no live entity is needed.
     */
    public static void clearEntity(UUID entityId) {
        if (entityId == null) return;
        PAPER_DEST_CACHE.remove(entityId);
        PENDING_ASYNC_DESTS.remove(entityId);
        Navigator nav = NAVIGATORS.remove(entityId);
        if (nav != null) nav.cancelSelf();
    }

    private static boolean sameWorld(Location a, Location b) {
        // A location with a null world never counts as the same world.
        return a != null && b != null && a.getWorld() != null && b.getWorld() != null && a.getWorld().equals(b.getWorld());
    }

    private static void submitAsyncPath(LivingEntity entity, Location dest, double speed) {
        SentientMobs plugin = SentientMobs.getInstance();
        if (plugin == null) return;

        UUID id = entity.getUniqueId();
        // The start location is read on the calling thread. Only the finished path is applied back
        // on the entity's own scheduler.
        Location from = entity.getLocation();
        FoliaScheduler.asyncLater(() -> {
            final List<Location> computedPath = new ArrayList<>();

            try {
                List<Location> result = PathfinderCompat.computePath(from, dest);
                if (result != null) {
                    computedPath.addAll(result);
                }
            } catch (Throwable t) {
                computedPath.clear();
            }

            Runnable apply = () -> {
                if (plugin == null || plugin.isEnabled()) {
                    Navigator nav = NAVIGATORS.get(id);
                    if (nav != null) {
                        nav.updatePath(computedPath, speed);
                    }
                    PENDING_ASYNC_DESTS.remove(id);
                }
            };

            FoliaScheduler.entityNow(entity, apply);
        }, 1L);
    }

    /**
     * Per-entity task that runs every tick and steers by setting velocity toward successive
     * waypoints. It removes its map entries once it finishes, loses its entity or throws.
     */
    private static final class Navigator implements Runnable {
        private final LivingEntity entity;
        private final List<Location> path = new ArrayList<>();
        private int index = 0;
        private double speed;
        private boolean finished = false;
    private boolean waitingForPath = false;
    private volatile boolean cancelled = false;
        // scheduler handle when using FoliaScheduler.entityTimer
        private volatile FoliaScheduler.Handle handle = null;

        /**
         * Starts with no delay and repeats every tick.
         */
        void start() {
            // Start the navigator using the platform-aware entity scheduler
            this.handle = FoliaScheduler.entityTimer(entity, this, 0L, 1L);
        }

        // package-private: attempt to cancel the platform handle if set
        void cancelSelf() {
            // The flag is set before the handle is cancelled. A run already queued then returns at
            // once, even when the handle is not yet assigned or cancel throws.
            this.cancelled = true;
            FoliaScheduler.Handle h = this.handle;
            if (h != null) {
                try { h.cancel(); } catch (Throwable ignored) {}
            }
        }

        // track last location and stuck ticks to detect complete stalls
        private Location lastLocation = null;
        private int stuckTicks = 0;
    private int jumpCooldown = 0; // ticks

        /**
         * With an empty initial path the navigator idles (waitingForPath) until updatePath
         * supplies a non-empty one.
         */
        Navigator(LivingEntity entity, List<Location> initialPath, double speed) {
            this.entity = entity;
            if (initialPath != null && !initialPath.isEmpty()) {
                this.path.addAll(initialPath);
            } else {
                this.waitingForPath = true;
            }
            this.speed = speed;
        }

        synchronized void updatePath(List<Location> newPath, double newSpeed) {
            // The old path and index are kept. Only the waiting flag stops movement.
            if (newPath == null || newPath.isEmpty()) {
                // Pending request could not produce a route; stay idle until new data arrives.
                this.waitingForPath = true;
                this.speed = newSpeed;
                this.finished = false;
                return;
            }

            // Only treat as a continuation if the new path ends very close to the old end.
            if (!this.path.isEmpty()) {
                try {
                    Location oldLast = this.path.get(this.path.size() - 1);
                    Location newLast = newPath.get(newPath.size() - 1);
                    if (oldLast.getWorld() != null && newLast.getWorld() != null &&
                        oldLast.getWorld().equals(newLast.getWorld()) &&
                        oldLast.distanceSquared(newLast) < 1.0d) {
                        this.speed = newSpeed;
                        return;
                    }
                } catch (Throwable ignored) {}
            }

            // New destination → replace path entirely
            this.path.clear();
            if (newPath != null) this.path.addAll(newPath);
            this.index = 0;
            this.speed = newSpeed;
            this.finished = false;
            this.waitingForPath = false;
        }

        synchronized boolean isFinished() { return finished; }

        synchronized boolean hasSameDestination(Location destination) {
            if (destination == null || path.isEmpty()) return false;

            Location finalTarget = path.get(path.size() - 1);
            if (finalTarget.getWorld() == null || destination.getWorld() == null) {
                return false;
            }

            return finalTarget.getWorld().equals(destination.getWorld())
                    && finalTarget.distanceSquared(destination) < 1.0d;
        }

        synchronized void setSpeed(double speed) {
            this.speed = speed;
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                // A gone or dead entity clears all three per-entity maps, so later moveTo calls
                // start fresh.
                if (entity == null || !entity.isValid() || entity.isDead()) {
                    finished = true;
                    cancelSelf();
                    if (entity != null) {
                        NAVIGATORS.remove(entity.getUniqueId());
                        PAPER_DEST_CACHE.remove(entity.getUniqueId());
                        PENDING_ASYNC_DESTS.remove(entity.getUniqueId());
                    }
                    return;
                }

                // If we're currently waiting for pending pathdata (async) just idle until next tick.
                if (waitingForPath) {
                    return;
                }

                // Past the last waypoint counts as arrival, and the entry is removed so that
                // hasPath reports false.
                if (index >= path.size()) {
                    finished = true;
                    cancelSelf();
                    NAVIGATORS.remove(entity.getUniqueId());
                    PAPER_DEST_CACHE.remove(entity.getUniqueId());
                    PENDING_ASYNC_DESTS.remove(entity.getUniqueId());
                    return;
                }

                Location current = entity.getLocation();
                Location target = path.get(index);
                if (current.getWorld() == null || !current.getWorld().equals(target.getWorld())) {
                    finished = true;
                    cancelSelf();
                    NAVIGATORS.remove(entity.getUniqueId());
                    return;
                }

                double distSq = current.distanceSquared(target);
                // 0.60 squared is about 0.77 blocks.
                double advanceThreshold = 0.60; // distance^2 when waypoint considered reached
                if (distSq < advanceThreshold) {
                    index++;
                    stuckTicks = 0;
                    lastLocation = current.clone();
                    return;
                }

                // Stuck detection: if we haven't moved in several ticks, try alternate approaches
                if (lastLocation != null) {
                    double moved = lastLocation.distanceSquared(current);
                    // Under 0.1 block of movement per tick (0.01 squared) counts as a stalled
                    // tick.
                    if (moved < 0.01) stuckTicks++;
                    else stuckTicks = 0;
                }
                lastLocation = current.clone();

                Vector delta = target.toVector().subtract(current.toVector());
                // normalize horizontal direction
                Vector dir = new Vector(delta.getX(), 0, delta.getZ());
                // A target directly above or below, within 0.01 block horizontally, is skipped
                // instead of steered to.
                if (dir.lengthSquared() < 1.0e-4) {
                    index++;
                    return;
                }
                dir.normalize();

                // base speed (target horizontal speed)
                double targetV = Math.max(0.15, speed * 0.7);

                // current horizontal velocity (we'll blend from it for smoother transitions)
                Vector currentVel = entity.getVelocity();
                Vector currentHoriz = new Vector(currentVel.getX(), 0, currentVel.getZ());

                // blending factor depends on server type (smooth on Paper, slightly snappier on vanilla)
                double alpha = PlatformUtil.isPaper() ? 0.75 : 0.55;

                // target velocity vector
                Vector targetVel = dir.clone().multiply(targetV);

                // blended horizontal velocity
                double newVx = currentHoriz.getX() * (1 - alpha) + targetVel.getX() * alpha;
                double newVz = currentHoriz.getZ() * (1 - alpha) + targetVel.getZ() * alpha;

                // keep vertical velocity as-is
                double newVy = currentVel.getY();

                // jump cooldown handling
                if (jumpCooldown > 0) jumpCooldown--;

                // If on ground, check for step
                if (entity.isOnGround() && jumpCooldown == 0) {
                    // A waypoint more than 0.25 block higher triggers a jump of at least 0.75 with
                    // a 12% horizontal boost. The cooldown then blocks another jump for 4 ticks.
                    double yDiff = target.getY() - current.getY();
                    // jump higher for taller steps (vanilla needs a stronger vertical impulse)
                    if (yDiff > 0.25) {
                        newVy = Math.max(newVy, 0.75);
                        newVx *= 1.12;
                        newVz *= 1.12;
                        jumpCooldown = 4;
                    } else {
                        // small step check ahead
                        try {
                            // Probes 0.6 block ahead along the horizontal direction.
                            Location ahead = current.clone().add(dir.clone().multiply(0.6));
                            Block blockAhead = ahead.getBlock();
                            // A solid block ahead with free space above is treated as a one-block
                            // step.
                            if (LocationUtil.isSolid(blockAhead) && !LocationUtil.isSolid(blockAhead.getRelative(0,1,0))) {
                                newVy = Math.max(newVy, 0.58);
                                newVx *= 1.08;
                                newVz *= 1.08;
                                jumpCooldown = 4;
                            } else if (LocationUtil.isSolid(blockAhead.getRelative(0,1,0))) {
                                // head collision; try stronger stepping attempt
                                newVy = Math.max(newVy, 0.90);
                                newVx *= 1.15;
                                newVz *= 1.15;
                                jumpCooldown = 6;
                            }
                        } catch (Throwable ignored) {}
                    }
                }

                // final velocity
                Vector newVel = new Vector(newVx, newVy, newVz);

                // clamp horizontal velocity to avoid extreme velocities
                double maxHorizontal = Math.max(Math.abs(newVel.getX()), Math.abs(newVel.getZ()));
                double maxAllowed = 1.6;
                if (maxHorizontal > maxAllowed) {
                    double scale = (maxAllowed / maxHorizontal);
                    newVel.setX(newVel.getX() * scale);
                    newVel.setZ(newVel.getZ() * scale);
                }

                entity.setVelocity(newVel);

                // If stuck for a few ticks on the ground, apply a strong upward nudge
                if (stuckTicks >= 3 && entity.isOnGround()) {
                    try {
                        entity.setVelocity(entity.getVelocity().add(new Vector(0, 0.45, 0)));
                    } catch (Throwable ignored) {}
                }

                // stuckTicks is reset afterwards, so another attempt needs 4 more stalled ticks.
                if (stuckTicks >= 4) {
                    // last-resort: replan the route from the current position
                    try {
                        List<Location> replanned = PathfinderCompat.computePath(current, path.get(path.size()-1));
                        if (replanned != null && !replanned.isEmpty()) {
                            // Replaced: updatePath keeps the old route for the same destination.
                            path.clear();
                            path.addAll(replanned);
                            index = 0;
                        } else {
                            // insert an intermediate waypoint before the current target
                            Location alt = LocationUtil.findIntermediateWaypoint(current, target, 10);
                            if (alt != null) {
                                // Inserting at index makes the new waypoint the next target. The
                                // old target moves to index + 1.
                                path.add(index, alt);
                            }
                        }
                    } catch (Throwable ignored) {}
                    stuckTicks = 0;
                }
            } catch (Throwable t) {
                // In case of any runtime error in Navigator we should not crash the server
                try { if (entity != null) NAVIGATORS.remove(entity.getUniqueId()); } catch (Throwable ignored) {}
                cancelSelf();
            }
        }
    }

    /**
     * Make the given mob look at the target living entity if supported by Paper's pathfinder.
     * Falls back to a simple rotation-setting heuristic on vanilla.
     */
    public static void lookAt(Entity entity, LivingEntity target) {
        if (entity == null || target == null) return;
        if (entity instanceof LivingEntity le && shouldUsePaperPathfinder()) {
            try {
                // lookAt is looked up on the entity class itself, not on its pathfinder.
                Method lookAt = findMethodCached(le.getClass(), "lookAt", LivingEntity.class);
                if (lookAt != null) {
                    lookAt.invoke(le, target);
                    return;
                }
            } catch (Throwable ignored) {}
        }
        // fallback: compute yaw/pitch and try to set entity rotation via reflection
        lookAt(entity, target.getEyeLocation());
    }

    /**
     * Make the given mob look at the target location if supported by Paper's pathfinder.
     * Falls back to a simple rotation-setting heuristic on vanilla.
     */
    public static void lookAt(Entity entity, Location target) {
        if (entity == null || target == null) return;
        if (entity instanceof LivingEntity le && shouldUsePaperPathfinder()) {
            try {
                Method lookAt = findMethodCached(le.getClass(), "lookAt", Location.class);
                if (lookAt != null) {
                    lookAt.invoke(le, target);
                    return;
                }
            } catch (Throwable ignored) {}
        }

        // Vanilla fallback: compute yaw/pitch and attempt to set rotation on the entity object
        try {
            Location loc = entity.getLocation();
            // target may be eye location
            double dx = target.getX() - loc.getX();
            double dz = target.getZ() - loc.getZ();
            // dy is measured from 0.85 of the entity's height, roughly eye level.
            double dy = target.getY() - (loc.getY() + entity.getHeight() * 0.85);
            // Yaw 0 faces +Z. A target toward +X (dx = 1, dz = 0) gives atan2(-1, 0), which is -90
            // degrees.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Pitch is negative when the target is above, matching the convention that negative
            // pitch looks up.
            float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));

            // try to call setRotation(float,float) if present on the entity class
            try {
                Method setRotation = findMethodCached(entity.getClass(), "setRotation", float.class, float.class);
                if (setRotation != null) {
                    setRotation.invoke(entity, yaw, pitch);
                    return;
                }
            } catch (Throwable ignored) {}

            // If no setRotation method, attempt to set location yaw/pitch and teleport to apply rotation
            loc.setYaw(yaw);
            loc.setPitch(pitch);
            // loc is the entity's current position, so the teleport changes only the facing.
            entity.teleport(loc);
        } catch (Throwable ignored) {}
    }
}
