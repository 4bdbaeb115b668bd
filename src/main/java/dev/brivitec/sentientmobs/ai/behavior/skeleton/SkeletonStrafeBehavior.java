package dev.brivitec.sentientmobs.ai.behavior.skeleton;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;

import java.util.Random;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Skeleton;
import org.bukkit.util.Vector;

/**
 * Behavior that makes the skeleton strafe side-to-side around its target.
 * Creates unpredictable movement patterns to avoid incoming projectiles.
 * 
 * Activated by random chance while the target is in line of sight.
 */
public class SkeletonStrafeBehavior extends BaseBehavior {
    
    private final double strafeChance;
    private final int strafeInterval;
    private final double strafeSpeed;
    private final Random random;
    
    private int strafeTicks;
    private int currentStrafeDuration;
    private boolean isStrafing;
    private int strafeDirectionChangeCooldown;
    private boolean running;
    
    /**
     * Create a new SkeletonStrafeBehavior.
     * @param strafeChance Probability of strafing when active (0-1)
     * @param strafeInterval Minimum ticks between strafe starts
     * @param strafeSpeed Movement speed while strafing
     */
    public SkeletonStrafeBehavior(double strafeChance, int strafeInterval, double strafeSpeed) {
        super("SkeletonStrafe", 15);
        this.strafeChance = strafeChance;
        this.strafeInterval = strafeInterval;
        this.strafeSpeed = strafeSpeed;
        this.random = new Random();
        this.strafeTicks = 0;
        this.isStrafing = false;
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
        
        // Only strafe when we have line of sight
        if (!hasLineOfSight(entity, target)) {
            return false;
        }
        
        // Random chance to start strafing, rolled only when it starts: the StateMachine checks
        // canStart on the running behaviour every update.
        if (!running && random.nextDouble() > strafeChance) {
            // nextDouble is in [0, 1), so a strafeChance of 1 or more always passes this roll.
            // onUpdate rolls again before each strafe.
            return false;
        }
        
        return true;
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
        
        // Look at target while strafing
        lookAt(entity, target);
        
        // Update strafe timing
        strafeTicks++;
        
        // Check if we should start or continue strafing
        if (!isStrafing) {
            // strafeTicks resets when a strafe starts and keeps counting during it, so the
            // interval runs from strafe start. With interval 40 and a 30-update strafe, there are
            // 10 idle updates before the next roll.
            if (strafeTicks >= strafeInterval && random.nextDouble() < strafeChance) {
                // Start a new strafe
                isStrafing = true;
                currentStrafeDuration = 20 + random.nextInt(40); // 1-3 seconds
                strafeTicks = 0;
                // The initial side is random. Because the cooldown is 0 on entry, the first
                // performStrafe call flips it, after computing that update's direction.
                context.setStrafingLeft(random.nextBoolean());
            }
        }
        
        // Execute strafe movement
        if (isStrafing) {
            performStrafe(entity, target);
            // The counter is decremented after moving, so a strafe lasts exactly
            // currentStrafeDuration updates.
            currentStrafeDuration--;
            
            if (currentStrafeDuration <= 0) {
                // End strafe
                isStrafing = false;
                stopMoving(entity);
            }
        }
        
        // The behavior stays active between strafes, only facing the target. Losing line of sight
        // ends it.
        return !target.isDead() && hasLineOfSight(entity, target);
    }
    
    /**
     * Perform the actual strafe movement.
     * 
     * @param entity The skeleton entity
     * @param target The target entity
     */
    private void performStrafe(LivingEntity entity, LivingEntity target) {
        // The goal is re-aimed every strafing update at a point 2 blocks sideways from the current
        // position, so the path curves around the target.
        Location entityLoc = entity.getLocation();
        Location targetLoc = target.getLocation();
        
        // Calculate perpendicular direction for strafing
        Vector toTarget = targetLoc.toVector().subtract(entityLoc.toVector());
        toTarget.setY(0);
        toTarget.normalize();
        
        // Get perpendicular vector
        Vector strafeDir;
        if (context.isStrafingLeft()) {
            // Both branches rotate the flattened unit bearing by 90° in opposite senses, giving a
            // unit sideways vector.
            strafeDir = new Vector(-toTarget.getZ(), 0, toTarget.getX());
        } else {
            strafeDir = new Vector(toTarget.getZ(), 0, -toTarget.getX());
        }
        
        // Flip direction whenever the cooldown runs out
        strafeDirectionChangeCooldown--;
        // The flip affects only the next update, since strafeDir is already computed. The cooldown
        // carries over between strafes within one activation.
        if (strafeDirectionChangeCooldown <= 0) {
            context.setStrafingLeft(!context.isStrafingLeft());
            // There are 10 to 29 strafing updates until the next flip.
            strafeDirectionChangeCooldown = 10 + random.nextInt(20);
            SentientMobs.getInstance().getDebugLogger()
                .mobAI("Skeleton", entity.getUniqueId().toString(), 
                    "Strafe direction changed to " + (context.isStrafingLeft() ? "left" : "right"));
        }
        
        // Calculate strafe target
        Location strafeTarget = entityLoc.clone().add(strafeDir.multiply(2));
        
        // Move to strafe target
        moveTo(entity, strafeTarget, strafeSpeed);
    }
    
    @Override
    public void onEnter(LivingEntity entity) {
        strafeTicks = 0;
        isStrafing = false;
        running = true;
        // Zero makes the first strafe call flip direction and start a real cooldown.
        strafeDirectionChangeCooldown = 0;
    }
    
    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        isStrafing = false;
        running = false;
    }
}
