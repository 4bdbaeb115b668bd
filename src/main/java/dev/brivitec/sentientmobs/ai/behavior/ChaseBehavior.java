/*
 * Keeps a mob pursuing a living target held in the shared behavior context, taking the nearest
 * eligible player within chaseRange when the context holds none. canStart may write that target
 * into the context, and onUpdate reads it back on each tick. Every tenth update either hands the
 * target to the mob's own AI or, for non-Mob entities, walks toward it through the base class
 * movement.
 */
package dev.brivitec.sentientmobs.ai.behavior;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/**
 * Behavior for chasing a target.
 */
public class ChaseBehavior extends BaseBehavior {

    private final double chaseRange;
    /**
     * Compared squared, so a giveUpRange of 24 is checked against 576.
     */
    private final double giveUpRange;
    private final double speed;
    private final int updateInterval;

    /**
     * Counts updates since the last path refresh; starting at 0, the first refresh happens on the
     * tenth onUpdate call.
     */
    private int tickCounter;

    /**
     * Create a chase behavior.
     * 
     * @param chaseRange   the range to chase from
     * @param giveUpRange  the range to give up chasing
     * @param speed        the movement speed
     */
    public ChaseBehavior(double chaseRange, double giveUpRange, double speed) {
        // Priority 10 sits below the 20 used by AttackBehavior.
        super("Chase", 10);
        this.chaseRange = chaseRange;
        this.giveUpRange = giveUpRange;
        this.speed = speed;
        this.updateInterval = 10;
        this.tickCounter = 0;
    }
    
    public ChaseBehavior(double chaseRange, double giveUpRange, double speed, int priority) {
        super("Chase", priority);
        this.chaseRange = chaseRange;
        this.giveUpRange = giveUpRange;
        this.speed = speed;
        this.updateInterval = 10;
        this.tickCounter = 0;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            // Try to find a target
            target = findNearestTarget(entity, chaseRange);
            if (target != null) {
                context.setTarget(target);
                return true;
            }
            return false;
        }

        // distanceTo gives the squared distance, or Double.MAX_VALUE across worlds, so a target in
        // another world never passes.
        double distSq = distanceTo(entity, target);
        return distSq <= giveUpRange * giveUpRange;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            return false;
        }

        double distSq = distanceTo(entity, target);
        if (distSq > giveUpRange * giveUpRange) {
            return false;
        }

        tickCounter++;

        // Update path fairly regularly
        if (tickCounter >= updateInterval) {
            tickCounter = 0;

            // For Mobs, set the target directly
            if (entity instanceof Mob) {
                try {
                    ((Mob) entity).setTarget(target);
                } catch (Throwable t) {
                    // Ignore
                }
            } else {
                // Only non-Mob entities take this route, since Mob has no setTarget here.
                moveTo(entity, target.getLocation(), speed);
            }

            // Look at target
            lookAt(entity, target);
        }

        // Returning true keeps the behavior running between refreshes.
        return true;
    }
}
