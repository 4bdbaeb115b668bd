/*
 * Decides when a living entity with a nearby target is low enough on health to flee, then steers
 * it each tick toward a scored escape point. canStart gates entry and keeps the retreat running
 * while active, onEnter resets per-run state and memory, and onUpdate checks shouldStop before it
 * counts ticks, tracks stuck movement and replans. Replanning goes through chooseDestination
 * (scan, standability filter, scoring, fallback) and then resolvePathTarget. An edge or drop check
 * can override the movement target without replacing the goal. onExit clears the state and starts
 * a wall-clock cooldown that canStart honors.
 */
package dev.brivitec.sentientmobs.ai.behavior;

import dev.brivitec.sentientmobs.ai.navigation.DestinationReason;
import dev.brivitec.sentientmobs.util.EntityHealthUtil;
import dev.brivitec.sentientmobs.util.LocationUtil;
import dev.brivitec.sentientmobs.util.PathfindingUtil;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/**
 * Retreat when an attacker runs the primary entity below an HP threshold.
 *
 * <p>The behavior scans a fixed set of angles around the direction away from the threat,
 * keeps only standable candidates, and scores them by distance gained, deviation from the
 * straight escape line, edge proximity and, optionally, cover from the attacker.</p>
 */
public class RetreatBehavior extends BaseBehavior {

    /**
     * Memory keys published to the shared context so other code can see whether a retreat is
     * running and where it is heading.
     */
    private static final String MEMORY_ACTIVE = "retreat_active";
    private static final String MEMORY_GOAL = "retreat_goal";

    /**
     * Offsets in degrees from the straight escape line, scanned in both directions up to fully
     * sideways and beyond; 180 points back toward the threat.
     */
    private static final double[] SCAN_ANGLES = {
            0.0, 22.0, -22.0, 45.0, -45.0, 67.0, -67.0, 90.0, -90.0,
            120.0, -120.0, 150.0, -150.0, 180.0
    };
    /**
     * Each angle is tried at the full preferred distance and at 60% of it, giving 14 × 2 = 28
     * candidates per replan.
     */
    private static final double[] SCAN_FACTORS = {1.0, 0.6};

    private static final int REPLAN_INTERVAL = 20;
    private static final int NO_GOAL_RETRY = 10;
    private static final int HAZARD_CHECK_INTERVAL = 10;
    private static final int STUCK_TICKS = 15;
    /**
     * Squared threshold, so moving less than 0.3 blocks between two updates counts as not moving.
     */
    private static final double STUCK_MOVE_SQ = 0.09;
    /**
     * shouldStop ends the retreat only when stuckReplans exceeds this value, so the fourth forced
     * replan ends it.
     */
    private static final int MAX_STUCK_REPLANS = 3;
    private static final double GOAL_REACHED = 2.0;
    private static final double MIN_CANDIDATE_DISTANCE = 3.0;
    private static final int DEFAULT_MIN_DURATION_TICKS = 20;
    private static final int DEFAULT_COOLDOWN_TICKS = 60;

    /** Entity health fraction that starts an escape. */
    private final double healthThreshold;
    /** Optional higher threshold required before exiting early for healing. */
    private final double recoveryThreshold;
    /** Maximum retreat time in ticks. */
    private final int retreatDuration;
    /** Minimum retreat time before early exit is allowed. */
    private final int minDurationTicks;
    /** Preferred horizontal distance from the attacker. */
    private final double retreatDistance;
    /** Retreat movement speed. */
    private final double retreatSpeed;
    /** Optional per-instance cooldown after exit. */
    private final int cooldownTicks;
    /** Maximum threat distance handled by retreat logic. */
    private final double detectionRange;
    /** Whether to visually face the attacker while retreating. */
    private final boolean lookAtThreat;
    /** Whether to prefer destinations that become obstructed from the attacker. */
    private final boolean seekCover;

    /**
     * Scored goal chosen by the last replan; pathTarget may be a safer intermediate waypoint
     * toward it.
     */
    private Location retreatLocation;
    private Location pathTarget;
    private int retreatTicks;
    private int replanCountdown;
    private int hazardCheckCountdown;
    private int stuckTicks;
    private int stuckReplans;
    /**
     * Last-position snapshot used by trackProgress; it is kept as raw coordinates plus world
     * rather than a Location.
     */
    private boolean hasLastPosition;
    private World lastWorld;
    private double lastX;
    private double lastY;
    private double lastZ;
    /**
     * Wall-clock millisecond deadline; 0 means no cooldown is pending.
     */
    private long cooldownUntil;
    /**
     * Set between onEnter and onExit; it changes canStart into a continue-or-stop check.
     */
    private boolean active;

    /** Explicit configuration for retreat behavior. */
    public static final class Options {
        public double healthThreshold = 0.30;
        public double recoveryThreshold = 0.60;
        public int durationTicks = 60;
        public int minDurationTicks = DEFAULT_MIN_DURATION_TICKS;
        public double retreatDistance = 8.0;
        public double speed = 1.4;
        public int cooldownTicks = DEFAULT_COOLDOWN_TICKS;
        public double detectionRange = 24.0;
        public boolean lookAtThreat = true;
        public boolean seekCover = true;
    }

    /**
     * Creates retreat behavior with the default cooldown and recovery margin.
     *
     * @param healthThreshold entity health fraction that starts retreat
     * @param retreatDuration maximum retreat duration in ticks
     * @param retreatDistance preferred horizontal attacker distance
     * @param retreatSpeed retreat movement speed
     */
    public RetreatBehavior(double healthThreshold, int retreatDuration, double retreatDistance, double retreatSpeed) {
        // Recovery margin 0.20 means a 0.30 start threshold needs 0.50 health before an early
        // exit.
        this(healthThreshold, retreatDuration, retreatDistance, retreatSpeed, DEFAULT_COOLDOWN_TICKS, 0.20);
    }

    /**
     * Creates retreat behavior with a distinct full-cycle cooldown.
     *
     * @param healthThreshold entity health fraction that starts retreat
     * @param retreatDuration maximum retreat duration in ticks
     * @param retreatDistance preferred horizontal attacker distance
     * @param retreatSpeed retreat movement speed
     * @param cooldownTicks per-instance cooldown after exit
     * @param recoveryMargin health margin above the start threshold for healing
     */
    public RetreatBehavior(double healthThreshold, int retreatDuration, double retreatDistance,
                           double retreatSpeed, int cooldownTicks, double recoveryMargin) {
        this(options(healthThreshold, retreatDuration, retreatDistance, retreatSpeed, cooldownTicks, recoveryMargin));
    }

    /** Creates retreat behavior from options; out-of-range values are clamped. */
    public RetreatBehavior(Options options) {
        super("Retreat", 30);
        Options resolved = options == null ? new Options() : options;
        this.healthThreshold = clamp01(resolved.healthThreshold);
        // Recovery is never below the start threshold, so the entity cannot be considered healed
        // while still low enough to start a retreat.
        this.recoveryThreshold = Math.max(healthThreshold, clamp01(resolved.recoveryThreshold));
        this.retreatDuration = Math.max(1, resolved.durationTicks);
        // This must follow the retreatDuration assignment because it clamps into [0,
        // retreatDuration].
        this.minDurationTicks = Math.max(0, Math.min(resolved.minDurationTicks, retreatDuration));
        this.retreatDistance = Math.max(1.0, resolved.retreatDistance);
        this.retreatSpeed = Math.max(0.1, resolved.speed);
        this.cooldownTicks = Math.max(0, resolved.cooldownTicks);
        this.detectionRange = Math.max(4.0, resolved.detectionRange);
        this.lookAtThreat = resolved.lookAtThreat;
        this.seekCover = resolved.seekCover;
        this.retreatTicks = 0;
    }

    private static Options options(double healthThreshold, int retreatDuration, double retreatDistance,
                                   double retreatSpeed, int cooldownTicks, double recoveryMargin) {
        Options options = new Options();
        options.healthThreshold = healthThreshold;
        // The margin is added here, so the Options path receives an absolute recovery threshold,
        // capped at 1.0.
        options.recoveryThreshold = clamp01(healthThreshold + Math.max(0.0, recoveryMargin));
        options.durationTicks = retreatDuration;
        options.retreatDistance = retreatDistance;
        options.speed = retreatSpeed;
        options.cooldownTicks = cooldownTicks;
        return options;
    }

    private static double clamp01(double value) {
        // NaN would pass through Math.max/min unchanged, so it is mapped to 0 explicitly.
        if (Double.isNaN(value)) return 0.0;
        return Math.max(0.0, Math.min(1.0, value));
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (context == null || entity == null || entity.isDead() || !entity.isValid()) return false;
        if (isCooldownActive()) return false;

        LivingEntity target = context.getTarget();
        // While active this skips the health and detection-range checks and only asks whether the
        // running retreat should continue.
        if (active) return !shouldStop(entity, target);
        if (target == null || target.isDead() || !target.isValid() || !sameWorld(entity, target)) return false;

        double maxDistanceSq = detectionRange * detectionRange;
        if (distanceTo(entity, target) > maxDistanceSq) return false;
        return EntityHealthUtil.getHealthPercent(entity) <= healthThreshold;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        retreatTicks = 0;
        replanCountdown = 0;
        hazardCheckCountdown = 0;
        stuckTicks = 0;
        stuckReplans = 0;
        retreatLocation = null;
        pathTarget = null;
        hasLastPosition = false;
        // Entering clears any pending cooldown.
        cooldownUntil = 0L;
        active = true;

        if (context == null) return;
        context.setMemory(MEMORY_ACTIVE, true);
        context.removeMemory(MEMORY_GOAL);
        // The entity's raw health at the start is stored, not the health fraction.
        context.setMemory("retreat_start_health", entity.getHealth());
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null || entity == null || entity.isDead() || !entity.isValid()) return false;

        LivingEntity target = context.getTarget();
        // Runs before the tick increment, so the duration and minimum-duration checks see the
        // count from the previous update.
        if (shouldStop(entity, target)) return false;

        retreatTicks++;
        trackProgress(entity);

        // When there is no goal, the short-circuit skips the decrement, so the countdown is reset
        // below instead. Replans happen every 20 updates, or after 10 when the last scan found
        // nothing.
        boolean goalStale = retreatLocation == null || --replanCountdown <= 0;
        if (goalStale) {
            retreatLocation = chooseDestination(entity, target);
            pathTarget = resolvePathTarget(entity, retreatLocation);
            replanCountdown = retreatLocation == null ? NO_GOAL_RETRY : REPLAN_INTERVAL;
            if (retreatLocation != null) {
                context.setMemory(MEMORY_GOAL, retreatLocation);
            } else {
                context.removeMemory(MEMORY_GOAL);
            }
        }

        Location moveTarget = pathTarget;
        Location entityLoc = entity.getLocation();
        if (entityLoc != null) {
            // The drop check runs on every tenth update, while the edge test runs on every update;
            // an escape point replaces only this update's target and leaves retreatLocation as it
            // is.
            boolean checkDrop = --hazardCheckCountdown <= 0;
            if (checkDrop) hazardCheckCountdown = HAZARD_CHECK_INTERVAL;
            if (PathfindingUtil.isOnEdge(entityLoc) || (checkDrop && PathfindingUtil.hasDangerousDrop(entityLoc))) {
                Location escape = PathfindingUtil.getRetreatFromEdge(entityLoc);
                if (escape != null) moveTarget = escape;
            }
        }

        if (moveTarget != null) steer(entity, moveTarget);
        // Called even without a move target, so the entity still looks at the threat when
        // lookAtThreat is set.
        faceThreat(entity, target, moveTarget);
        return true;
    }

    /**
     * Returns the goal itself when the straight path is judged safe or no waypoint is found.
     * Otherwise it returns a waypoint from calculateSafeWaypoint with argument 10.
     */
    private Location resolvePathTarget(LivingEntity entity, Location goal) {
        if (goal == null) return null;
        Location entityLoc = entity.getLocation();
        if (entityLoc == null || entityLoc.getWorld() == null || goal.getWorld() == null) return goal;
        if (PathfindingUtil.isPathSafe(entityLoc, goal)) return goal;
        Location waypoint = PathfindingUtil.calculateSafeWaypoint(entityLoc, goal, 10);
        return waypoint == null ? goal : waypoint;
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        retreatLocation = null;
        pathTarget = null;
        retreatTicks = 0;
        replanCountdown = 0;
        hazardCheckCountdown = 0;
        stuckTicks = 0;
        stuckReplans = 0;
        hasLastPosition = false;
        active = false;

        if (cooldownTicks > 0) {
            // Ticks are converted at 50 ms each, so the default 60 ticks gives a 3000 ms cooldown
            // measured in real time.
            cooldownUntil = System.currentTimeMillis() + cooldownTicks * 50L;
        }
        if (context != null) {
            context.setMemory(MEMORY_ACTIVE, false);
            context.removeMemory(MEMORY_GOAL);
        }
    }

    /**
     * The hard limits come first: duration, repeated stuck replans, and a lost or departed target.
     * Early exits for healing or reaching the goal only apply once minDurationTicks has passed.
     */
    private boolean shouldStop(LivingEntity entity, LivingEntity target) {
        if (retreatTicks >= retreatDuration) return true;
        if (stuckReplans > MAX_STUCK_REPLANS) return true;
        if (target == null || target.isDead() || !target.isValid() || !sameWorld(entity, target)) return true;

        // The target may go up to 1.5 × detectionRange before the retreat stops; with the default
        // 24 that is 36, compared in squared form as 1296.
        double chaseLimit = detectionRange * 1.5;
        if (distanceTo(entity, target) > chaseLimit * chaseLimit) return true;

        if (retreatTicks >= minDurationTicks) {
            if (EntityHealthUtil.getHealthPercent(entity) >= recoveryThreshold) return true;
            if (retreatLocation != null) {
                double goalDistance = horizontalDistance(entity.getLocation(), retreatLocation);
                double threatDistance = horizontalDistance(entity.getLocation(), target.getLocation());
                // The goal counts as reached within 2 blocks, and only if the threat is at least
                // 90% of the preferred distance away; for a distance of 8 that is 7.2.
                if (goalDistance <= GOAL_REACHED && threatDistance >= retreatDistance * 0.90) return true;
            }
        }
        return false;
    }

    private boolean isCooldownActive() {
        return cooldownUntil != 0L && System.currentTimeMillis() < cooldownUntil;
    }

    private Location chooseDestination(LivingEntity entity, LivingEntity target) {
        Location entityLoc = entity.getLocation();
        if (entityLoc == null || entityLoc.getWorld() == null) return null;
        if (target == null || target.isDead() || !sameWorld(entity, target)) return null;

        Location threatLoc = target.getLocation();
        if (threatLoc == null || threatLoc.getWorld() == null) return null;

        // The escape direction points from the threat toward the entity. The current distance is
        // the baseline that scoring measures gains against.
        Vector away = horizontalDirection(threatLoc, entityLoc);
        double currentDistance = horizontalDistance(entityLoc, threatLoc);
        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (double angle : SCAN_ANGLES) {
            // A random ±6 degree jitter varies candidates between replans; scoring still receives
            // the unjittered angle.
            Vector direction = rotate(away, angle + random.nextDouble(-6.0, 6.0));
            for (double factor : SCAN_FACTORS) {
                // With distance 8 and factor 0.6, the jitter gives 4.32 to 5.28 blocks. Any
                // distance below 3 is raised to 3.
                double distance = Math.max(MIN_CANDIDATE_DISTANCE,
                        retreatDistance * factor * random.nextDouble(0.90, 1.10));
                Location raw = entityLoc.clone().add(direction.clone().multiply(distance));
                Location candidate = LocationUtil.findSafeY(raw);
                if (!isStandable(candidate)) continue;
                double score = scoreDestination(candidate, threatLoc, currentDistance, angle);
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        // When no candidate is standable, the search falls back to a fixed point on the straight
        // escape line.
        return best != null ? best : fallbackDestination(entityLoc, away);
    }

    /**
     * Worked example: current distance 4, a candidate 11 from the threat at angle 45, and a
     * preferred distance 8. Gain gives (11−4)×2=14, angle gives −1.8, overshoot of 3 gives −1.8,
     * for 10.4. Adding cover gives +6.
     */
    private double scoreDestination(Location candidate, Location threatLoc, double currentDistance, double angle) {
        double newDistance = horizontalDistance(candidate, threatLoc);
        double score = (newDistance - currentDistance) * 2.0;
        score -= Math.abs(angle) * 0.04;
        // Only distance past retreatDistance is penalized, so candidates near the preferred range
        // win over ones much farther away.
        score -= Math.max(0.0, newDistance - retreatDistance) * 0.60;

        // A gain below 0.5 blocks, such as a sideways or backward candidate, takes a heavy penalty
        // but is still eligible.
        if (newDistance < currentDistance + 0.5) score -= 8.0;
        if (PathfindingUtil.isOnEdge(candidate)) score -= 5.0;
        // The line of sight is tested one block above both points, roughly at body height.
        if (seekCover && !LocationUtil.hasLineOfSight(
                threatLoc.clone().add(0.0, 1.0, 0.0),
                candidate.clone().add(0.0, 1.0, 0.0))) {
            score += 6.0;
        }
        return score;
    }

    private Location fallbackDestination(Location entityLoc, Vector away) {
        // The step is capped at 6 blocks and then searched outward with argument 4; if that fails,
        // the edge-escape point is returned, which may be null.
        Location raw = entityLoc.clone().add(away.clone().multiply(Math.min(retreatDistance, 6.0)));
        Location safe = LocationUtil.findNearestSafeLocation(raw, 4);
        if (safe != null && isStandable(safe)) return safe;
        return PathfindingUtil.getRetreatFromEdge(entityLoc);
    }

    private boolean isStandable(Location location) {
        if (location == null || location.getWorld() == null) return false;
        if (!LocationUtil.isSafeLocation(location)) return false;
        if (PathfindingUtil.isDangerousLocation(location)) return false;
        if (location.getBlock().isLiquid()) return false;
        // Spots within one block of the world's minimum height are rejected.
        if (location.getY() <= location.getWorld().getMinHeight() + 1) return false;
        return insideBorder(location);
    }

    private boolean insideBorder(Location location) {
        try {
            World world = location.getWorld();
            if (world == null) return false;
            WorldBorder border = world.getWorldBorder();
            // A missing border, or any throwable from the border query, is treated as inside so
            // that the candidate is not rejected.
            return border == null || border.isInside(location);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private void steer(LivingEntity entity, Location destination) {
        if (destination == null) return;
        // navigateTo reporting true means it handled the move; otherwise the entity is moved
        // directly toward the destination.
        if (navigateTo(entity, destination, retreatSpeed, DestinationReason.ESCAPE)) return;
        moveTo(entity, destination, retreatSpeed);
    }

    private void faceThreat(LivingEntity entity, LivingEntity target, Location goal) {
        if (lookAtThreat && target != null && !target.isDead() && sameWorld(entity, target)) {
            lookAt(entity, target);
            return;
        }
        // When facing the threat is disabled or the target is gone, the entity faces where it is
        // moving.
        if (goal != null) lookAt(entity, goal);
    }

    private void trackProgress(LivingEntity entity) {
        Location now = entity.getLocation();
        if (now == null) return;
        // The first sample and any world change only record the position, since a distance across
        // worlds is meaningless.
        if (!hasLastPosition || now.getWorld() == null || lastWorld == null || !now.getWorld().equals(lastWorld)) {
            rememberPosition(now);
            stuckTicks = 0;
            return;
        }

        double dx = now.getX() - lastX;
        double dy = now.getY() - lastY;
        double dz = now.getZ() - lastZ;
        if (dx * dx + dy * dy + dz * dz < STUCK_MOVE_SQ) {
            stuckTicks++;
            // After 15 consecutive near-still updates, the goal and path are cleared and the
            // countdown zeroed, forcing a fresh scan on this same update.
            if (stuckTicks >= STUCK_TICKS) {
                stuckTicks = 0;
                stuckReplans++;
                retreatLocation = null;
                pathTarget = null;
                replanCountdown = 0;
            }
        } else {
            stuckTicks = 0;
        }
        rememberPosition(now);
    }

    private void rememberPosition(Location location) {
        lastX = location.getX();
        lastY = location.getY();
        lastZ = location.getZ();
        lastWorld = location.getWorld();
        hasLastPosition = true;
    }

    private Vector rotate(Vector direction, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = direction.getX();
        double z = direction.getZ();
        // Standard rotation in the X–Z plane around the vertical axis; Y is dropped, so the result
        // stays horizontal.
        return new Vector(x * cos - z * sin, 0.0, x * sin + z * cos);
    }

    private double horizontalDistance(Location first, Location second) {
        // Returns MAX_VALUE for missing or cross-world points, which for instance keeps the
        // goal-reached exit in shouldStop from firing.
        if (first == null || second == null || !sameWorld(first, second)) return Double.MAX_VALUE;
        return Math.sqrt(LocationUtil.distanceSquaredHorizontal(first, second));
    }

    private boolean sameWorld(LivingEntity entity, LivingEntity target) {
        if (entity == null || target == null) return false;
        World first = entity.getWorld();
        World second = target.getWorld();
        return first != null && second != null && first.equals(second);
    }

    private boolean sameWorld(Location first, Location second) {
        return first != null && second != null && first.getWorld() != null
                && second.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    public int getRetreatTicks() {
        return retreatTicks;
    }

    public Location getRetreatGoal() {
        // A clone is returned so callers cannot move the stored goal.
        return retreatLocation == null ? null : retreatLocation.clone();
    }

    public boolean isRetreating() {
        return active;
    }
}
