package dev.brivitec.sentientmobs.ai.behavior.skeleton;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.util.LocationUtil;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;

/**
 * Behavior that moves the skeleton to an optimal shooting position.
 * Maintains ideal distance from target and can seek high ground.
 * 
 * Activated when target is outside optimal range or too close.
 */
public class SkeletonRepositionBehavior extends BaseBehavior {
    
    private final int optimalDistance;
    private final int tolerance;
    private final double speed;
    private final boolean preferHighGround;
    private final int avoidMeleeRange;
    private final Random random;
    
    private Location repositionTarget;
    private int repositionTicks;
    private static final int MAX_REPOSITION_TICKS = 100; // 5 seconds max repositioning
    
    /**
     * Create a new SkeletonRepositionBehavior.
     * @param optimalDistance The ideal shooting distance
     * @param tolerance The acceptable distance variance
     * @param speed The movement speed
     * @param preferHighGround Whether to seek high ground
     * @param avoidMeleeRange Distance to maintain from attackers
     */
    public SkeletonRepositionBehavior(int optimalDistance, int tolerance, double speed, 
                                      boolean preferHighGround, int avoidMeleeRange) {
        super("SkeletonReposition", 18);
        this.optimalDistance = optimalDistance;
        this.tolerance = tolerance;
        this.speed = speed;
        this.preferHighGround = preferHighGround;
        this.avoidMeleeRange = avoidMeleeRange;
        this.random = new Random();
        this.repositionTicks = 0;
    }
    
    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Skeleton)) {
            return false;
        }
        
        if (context == null) {
            return false;
        }
        
        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            return false;
        }
        
        // distanceTo is treated as a squared distance here. The square root gives blocks that can
        // be compared with the integer ranges.
        double dist = Math.sqrt(distanceTo(entity, target));
        
        // Reposition if too close (panicking) or outside optimal range
        if (dist < avoidMeleeRange) {
            // This is checked before the band, so a skeleton inside avoidMeleeRange starts even
            // when that distance also lies within tolerance.
            return true; // Too close - need to retreat
        }
        
        // The band is inclusive at both ends. For example, optimalDistance 16 and tolerance 4
        // accept 12 to 20 blocks.
        if (dist < optimalDistance - tolerance || dist > optimalDistance + tolerance) {
            return true; // Outside optimal range
        }
        
        return false;
    }
    
    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) {
            return false;
        }
        
        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            return false;
        }
        
        double dist = Math.sqrt(distanceTo(entity, target));
        
        // Check if we've reached optimal distance
        if (dist >= optimalDistance - tolerance && dist <= optimalDistance + tolerance
                && dist >= avoidMeleeRange) {
            // This stops only when inside the band and outside avoidMeleeRange. If avoidMeleeRange
            // exceeds optimalDistance - tolerance, the accepted band starts at avoidMeleeRange
            // instead.
            return false; // Good distance, done repositioning
        }
        
        // Check timeout
        if (repositionTicks >= MAX_REPOSITION_TICKS) {
            // repositionTicks counts completed updates, so this ends the behavior on the 101st
            // update even if the band was never reached.
            return false; // Give up after max time
        }
        
        // Calculate target position
        if (repositionTarget == null || repositionTicks % 20 == 0) {
            // The goal is recomputed when none is set and every 20 updates (0, 20, 40, ...), so it
            // follows a moving target. The current dist decides retreat or approach each time.
            if (dist < avoidMeleeRange) {
                // Too close - retreat
                repositionTarget = calculateRetreatPosition(entity, target);
            } else {
                // Find optimal position (possibly high ground)
                repositionTarget = calculateOptimalPosition(entity, target, dist);
            }
        }
        
        // Move towards target position
        if (repositionTarget != null) {
            moveTo(entity, repositionTarget, speed);
            
            // Check if arrived
            if (distanceTo(entity, repositionTarget) <= 4.0) {
                // Clearing the goal forces a fresh one on the next update, even between 20-update
                // refreshes.
                repositionTarget = null; // Will recalculate
            }
        }
        
        repositionTicks++;
        return true;
    }
    
    /**
     * Calculate a retreat position away from target.
     * 
     * @param entity The skeleton entity
     * @param target The target entity
     * @return Position to retreat to
     */
    private Location calculateRetreatPosition(LivingEntity entity, LivingEntity target) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        
        // Direction away from target
        double dx = entityLoc.getX() - targetLoc.getX();
        double dz = entityLoc.getZ() - targetLoc.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        
        // Zero horizontal distance means the skeleton is directly above or below the target. +X is
        // used so the division below never divides by zero.
        if (dist == 0) {
            dx = 1;
            dz = 0;
        } else {
            // This is a unit vector pointing away from the target. The retreat point lies
            // optimalDistance beyond the skeleton itself: 3 blocks off with optimalDistance 16
            // gives about 19 blocks from the target, before findSafeY adjusts height.
            dx /= dist;
            dz /= dist;
        }
        
        // Calculate retreat position at optimal distance
        Location retreat = entityLoc.clone().add(dx * optimalDistance, 0, dz * optimalDistance);
        
        // Adjust Y to ground level
        return LocationUtil.findSafeY(retreat);
    }
    
    /**
     * Calculate the optimal shooting position.
     * May prefer high ground if available.
     * 
     * @param entity The skeleton entity
     * @param target The target entity
     * @param currentDist Current distance to target
     * @return Position to move to
     */
    private Location calculateOptimalPosition(LivingEntity entity, LivingEntity target, double currentDist) {
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        
        // Try to find high ground if preferred
        if (preferHighGround && random.nextDouble() < 0.3) {
            // This is tried on roughly 30% of recalculations. The first candidate is returned
            // without checking its distance to the target.
            List<Location> highGround = LocationUtil.findHighGroundPositions(targetLoc, 10, 3);
            if (!highGround.isEmpty()) {
                return highGround.get(0);
            }
        }
        
        // Calculate position at optimal distance from target
        double dx = entityLoc.getX() - targetLoc.getX();
        double dz = entityLoc.getZ() - targetLoc.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        
        if (dist == 0) {
            // A random heading is used when the skeleton is stacked on the target, since no
            // bearing exists then.
            double angle = random.nextDouble() * Math.PI * 2;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
        } else {
            dx /= dist;
            dz /= dist;
        }
        
        // Add some angular variance for natural movement
        double angle = (random.nextDouble() - 0.5) * Math.PI * 0.5;
        // This is a standard 2D rotation of the unit bearing by an angle in [-45°, 45°). The
        // result keeps length 1.
        double newDx = dx * Math.cos(angle) - dz * Math.sin(angle);
        double newDz = dx * Math.sin(angle) + dz * Math.cos(angle);
        
        // The goal is measured from the target, not the skeleton, so it sits optimalDistance from
        // the target along the rotated bearing.
        Location optimal = targetLoc.clone().add(newDx * optimalDistance, 0, newDz * optimalDistance);
        return LocationUtil.findSafeY(optimal);
    }
    
    @Override
    public void onEnter(LivingEntity entity) {
        // This state belongs to one activation. Without the reset, the timeout count and a stale
        // goal would carry over from the previous run.
        repositionTarget = null;
        repositionTicks = 0;
        SentientMobs.getInstance().getDebugLogger()
            .mobAI("Skeleton", entity.getUniqueId().toString(), 
                "Repositioning to optimal distance");
    }
    
    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        // The state is cleared here as well, so it is reset whichever path ends the behavior.
        repositionTarget = null;
        repositionTicks = 0;
    }
}
