package dev.brivitec.sentientmobs.ai.behavior.zombie;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Zombie;
import org.bukkit.util.Vector;

/**
 * Zombie flanking behavior
 * Makes zombies attempt to surround and flank their targets when in groups
 */
public class ZombieFlankingBehavior extends BaseBehavior {

    private final double flankingChance;
    private final int minGroupSize;
    private final double coordinationRange;
    private final double speed;

    private final Random random;
    private Location flankTarget;
    private int flankTicks;
    private static final int MAX_FLANK_TICKS = 200; // 10 seconds

    // Vanilla-like physics state
    private Vector currentVelocity;
    private float smoothYaw;

    public ZombieFlankingBehavior(double flankingChance, int minGroupSize, double coordinationRange, double speed) {
        super("ZombieFlank", 25);
        this.flankingChance = flankingChance;
        this.minGroupSize = minGroupSize;
        this.coordinationRange = coordinationRange;
        this.speed = speed;
        this.random = new Random();
        this.flankTicks = 0;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Zombie))
            return false;
        if (context == null)
            return false;

        // Random chance to attempt flanking
        if (random.nextDouble() > flankingChance)
            return false;

        // Must have a target (same world only)
        LivingEntity target = context.getTarget();
        if (!isSameWorldTarget(entity, target)) {
            // A dead, invalid or other-world target is cleared from the shared context, not just
            // ignored.
            if (target != null) {
                context.setTarget(null);
            }
            return false;
        }

        // Check if enough zombies nearby
        int nearbyZombies = countNearbyZombies(entity, coordinationRange);
        if (nearbyZombies < minGroupSize)
            return false;

        return true;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null)
            return false;

        LivingEntity target = context.getTarget();
        if (!isSameWorldTarget(entity, target)) {
            if (target != null) {
                context.setTarget(null);
            }
            return false;
        }

        // Check if flanking too long
        if (flankTicks >= MAX_FLANK_TICKS) {
            return false; // Give up
        }

        // Get or recalculate flank target
        if (flankTarget == null || flankTicks % 40 == 0) { // Recalc every 2s
            List<Location> flankPositions = LocationUtil.getFlankingPositions(
                    target.getLocation(),
                    entity.getLocation(),
                    4 + random.nextInt(4));

            // Pick best flanking position
            flankTarget = pickBestFlankPosition(entity, target, flankPositions);
        }

        if (flankTarget != null) {
            vanillaSmoothMoveTo(entity, flankTarget);

            // If reached flank position, look at target
            double distSq = distanceTo(entity, flankTarget);
            // The mob only turns toward the target once it is near both the flank spot and the
            // target.
            if (distSq <= 4.0 && distanceTo(entity, target) <= 16.0) {
                vanillaLookAt(entity, target);
            }
        }

        flankTicks++;
        return true;
    }

    private boolean isSameWorldTarget(LivingEntity entity, LivingEntity target) {
        if (target == null || target.isDead() || !target.isValid()) {
            return false;
        }
        return target.getWorld() != null && target.getWorld().equals(entity.getWorld());
    }

    /**
     * Count nearby zombies
     */
    private int countNearbyZombies(LivingEntity entity, double range) {
        Location loc = entity.getLocation();
        // The mob counts itself, so minGroupSize 3 needs two other living zombies within range.
        int count = 1; // Include self

        // Copy collection before iterating
        List<Zombie> zombies = new ArrayList<>(loc.getWorld().getEntitiesByClass(Zombie.class));

        for (Zombie zombie : zombies) {
            if (zombie.equals(entity) || zombie.isDead())
                continue;
            double dist = loc.distanceSquared(zombie.getLocation());
            if (dist <= range * range) {
                count++;
            }
        }

        return count;
    }

    /**
     * Pick best position from list
     */
    private Location pickBestFlankPosition(LivingEntity entity, LivingEntity target, List<Location> positions) {
        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        Location targetLoc = target.getLocation();

        for (Location pos : positions) {
            // Ensure flank position is on ground before scoring
            Location safe = LocationUtil.findSafeY(pos);
            // Candidates without ground are skipped entirely. Those that pass isSafeLocation gain
            // 50.
            if (safe == null)
                continue; // Skip if not safe/no ground

            double score = 0;

            // Closer to target is good, but not too close
            double distToTarget = LocationUtil.distanceSquared(safe, targetLoc);
            // Distance is squared, so the score falls 1 per squared block and reaches zero at 10
            // blocks. For example, a spot 3 blocks away scores 91.
            score += 100.0 - Math.min(100.0, distToTarget);

            // Prefer safe locations (level ground)
            if (LocationUtil.isSafeLocation(safe)) {
                score += 50;
            }

            // Avoid positions too far from entity
            double distFromEntity = LocationUtil.distanceSquared(entity.getLocation(), safe);
            // A spot 8 blocks from the mob loses 6.4.
            score -= distFromEntity * 0.1;

            if (score > bestScore) {
                bestScore = score;
                best = safe;
            }
        }

        return best;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        flankTarget = null;
        flankTicks = 0;
        currentVelocity = null;
        smoothYaw = 0;

        SentientMobs.getInstance().getDebugLogger().mobAI("Zombie",
                entity.getUniqueId().toString(),
                "Starting flanking maneuver");
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        flankTarget = null;
        flankTicks = 0;
        currentVelocity = null;
        smoothYaw = 0;
    }

    /**
     * Simulate vanilla zombie movement
     * Applies acceleration, inertia, and jump physics
     */
    private void vanillaSmoothMoveTo(LivingEntity entity, Location target) {
        Location current = entity.getLocation();
        Vector toTarget = target.toVector().subtract(current.toVector());
        toTarget.setY(0); // ignore vertical distance for calculation
        double distance = toTarget.length();

        // Under 0.2 blocks of horizontal distance the velocity is left untouched.
        if (distance < 0.2) {
            return;
        }

        toTarget.normalize();

        if (currentVelocity == null)
            currentVelocity = new Vector();

        // 1. Acceleration toward target
        Vector targetVel = toTarget.multiply(this.speed * 0.25); // speed * baseline

        // Smoothly interpolate current momentum
        // 0.2 = responsiveness (higher = snaps to target faster)
        Vector acceleration = targetVel.clone().subtract(currentVelocity).multiply(0.2);
        currentVelocity.add(acceleration);

        // 2. Jump & Gravity
        double heightDiff = target.getY() - current.getY();

        // Jumps with 0.42 upward when the target is more than 0.6 higher, more than a block away,
        // and the mob is on the ground.
        if (heightDiff > 0.6 && distance > 1.0 && entity.isOnGround()) {
            // Jump!
            currentVelocity.setY(0.42);
        } else if (heightDiff < -1.5) {
            // Drop down / Faster fall for flanking drops
            currentVelocity.setY(-0.3);
        } else {
            // Gravity simulation
            double currentY = currentVelocity.getY();
            // y becomes y*0.9 - 0.08, for example 0, then -0.08, then -0.152. At -0.5 or below it
            // is kept as is.
            if (currentY > -0.5) { // Cap terminal velocity
                currentVelocity.setY((currentY * 0.9) - 0.08);
            }
        }

        // 3. Max Speed Cap
        double maxSpeed = 0.32;
        // The cap applies to the horizontal speed only, so neither a jump's 0.42 nor the falling
        // speed shrinks it, nor it them.
        double horizontalSpeed = Math.hypot(currentVelocity.getX(), currentVelocity.getZ());
        if (horizontalSpeed > maxSpeed) {
            currentVelocity.setX(currentVelocity.getX() / horizontalSpeed * maxSpeed);
            currentVelocity.setZ(currentVelocity.getZ() / horizontalSpeed * maxSpeed);
        }

        entity.setVelocity(currentVelocity);
    }

    private void vanillaLookAt(LivingEntity entity, LivingEntity target) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();

        double dx = targetLoc.getX() - entityLoc.getX();
        double dz = targetLoc.getZ() - entityLoc.getZ();

        // In Minecraft yaw, 0 faces +Z and 90 faces -X.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

        // Initialize on first use
        if (smoothYaw == 0) {
            smoothYaw = entityLoc.getYaw();
        }

        // Calculate angle difference
        float yawDiff = targetYaw - smoothYaw;

        // Wraps the difference into -180..180 so the mob turns the short way. For example, 350
        // becomes -10.
        while (yawDiff > 180)
            yawDiff -= 360;
        while (yawDiff < -180)
            yawDiff += 360;

        // Smooth interpolation (faster for combat)
        smoothYaw += yawDiff * 0.15f;

        entityLoc.setYaw(smoothYaw);
        // Keep pitch level
        entityLoc.setPitch(0);
        // Applies the new yaw by teleporting in place, with pitch set to 0.
        entity.teleport(entityLoc);
    }
}
