package dev.brivitec.sentientmobs.ai.behavior;

import org.bukkit.entity.LivingEntity;

/**
 * Behavior for attacking a target when in range.
 */
public class AttackBehavior extends BaseBehavior {

    /**
     * Assigned in the constructor; the default priority is 20, against 10 for
     * ChaseBehavior.
     */
    private final double attackRange;
    private final double chaseRange;
    private final double speed;
    private final int attackCooldown;

    private int cooldownTicks;

    /**
     * Create an attack behavior.
     * 
     * @param attackRange  the range to attack from
     * @param chaseRange   the range to start chasing
     * @param speed        the movement speed
     * @param attackCooldown ticks between attacks
     */
    public AttackBehavior(double attackRange, double chaseRange, double speed, int attackCooldown) {
        super("Attack", 20); // High priority
        this.attackRange = attackRange;
        this.chaseRange = chaseRange;
        this.speed = speed;
        this.attackCooldown = attackCooldown;
        this.cooldownTicks = 0;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (context == null) return false;

        // With no live target, this picks the nearest player within chaseRange and stores it in
        // the context, so canStart changes state. An existing target is kept only while its
        // squared distance is within chaseRange squared.
        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            // Try to find a new target
            target = findNearestTarget(entity, chaseRange);
            if (target != null) {
                context.setTarget(target);
                return true;
            }
            return false;
        }

        // Check if target is within chase range
        return distanceTo(entity, target) <= chaseRange * chaseRange;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (context == null) return false;

        LivingEntity target = context.getTarget();
        if (target == null || target.isDead()) {
            return false; // Stop behavior
        }

        // Squared distance. A target in another world gives Double.MAX_VALUE, which ends the
        // behavior through the chase check below.
        double distSq = distanceTo(entity, target);

        // Target too far away?
        if (distSq > chaseRange * chaseRange) {
            return false; // Stop attacking, give up
        }

        // Look at target
        lookAt(entity, target);

        // In attack range?
        if (distSq <= attackRange * attackRange) {
            stopMoving(entity);
            
            // Attack if cooldown is ready
            if (cooldownTicks <= 0) {
                performAttack(entity, target);
                // The decrement below runs in this same update, so attacks land exactly every
                // attackCooldown updates. 20 gives one attack per 20 updates, and 0 or 1 allow one
                // every update.
                cooldownTicks = attackCooldown;
            }
        } else {
            // Move towards target
            moveTo(entity, target.getLocation(), speed);
        }

        // Update cooldown
        if (cooldownTicks > 0) {
            // This also runs while closing in, so the cooldown keeps draining during the chase.
            cooldownTicks--;
        }

        return true;
    }

    /**
     * Perform the actual attack.
     * 
     * @param entity the attacking entity
     * @param target the target to attack
     */
    protected void performAttack(LivingEntity entity, LivingEntity target) {
        entity.attack(target);
        
        if (context != null) {
            context.incrementAttacksInCombo();
            context.setLastAttackTick(context.getStateTicks());
        }
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // A fresh entry may attack on its first in-range update and starts a new combo count.
        cooldownTicks = 0;
        if (context != null) {
            context.setAttacksInCombo(0);
        }
    }
}
