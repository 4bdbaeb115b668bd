package dev.brivitec.sentientmobs.ai.core;

import org.bukkit.entity.LivingEntity;

/**
 * Interface for AI behaviors that can be executed by mobs.
 * 
 * Behaviors represent specific actions or decision-making logic
 * that mobs can perform (e.g., attacking, fleeing, following).
 */
public interface Behavior {
    
    /**
     * Called when the behavior starts.
     */
    void onEnter(LivingEntity entity);
    
    /**
     * Called every tick to update the behavior.
     * 
     * @return true if the behavior should continue, false to stop
     */
    boolean onUpdate(LivingEntity entity);
    
    /**
     * Called when the behavior is stopped/interrupted.
     */
    void onExit(LivingEntity entity);
    
    /**
     * Returns the priority of this behavior (higher = more important).
     */
    int getPriority();
    
    /**
     * Checks if this behavior can start given current conditions.
     */
    boolean canStart(LivingEntity entity);
    
    /**
     * Returns the name of this behavior.
     */
    String getName();
}
