package dev.brivitec.sentientmobs.util;

import dev.brivitec.sentientmobs.ai.core.BehaviorContext;

import java.util.ArrayList;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffectType;

/**
 * Hunger System for Villagers
 * 
 * Mechanics:
 * - Villagers get hungry over time, faster while moving.
 * - Feeding restores hunger.
 * - Critical hunger reduces movement speed.
 */
public class StaminaSystem {

    /**
     * Hunger ranges from 0 to 100, and drain is applied per updateStamina call. Moving, 100
     * reaches 50 after 1000 calls and 20 after 1600; idle, reaching 50 takes 2500 calls.
     */
    private static final double MAX_HUNGER = 100.0;
    private static final double IDLE_DRAIN = 0.020;
    private static final double MOVE_DRAIN = 0.050;
    private static final double STARVING_THRESHOLD = 50.0;
    private static final double CRITICAL_THRESHOLD = 20.0;

    private static Attribute resolveMovementSpeedAttribute() {
        return EntityHealthUtil.resolveAttribute("MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED");
    }

    /**
     * This can be null if neither name resolves, and then the speed modifier is skipped.
     */
    private static final Attribute MOVEMENT_SPEED_ATTRIBUTE = resolveMovementSpeedAttribute();

    /**
     * The fixed UUID lets the modifier be found and removed on the next state change, so it must
     * stay constant.
     */
    private static final UUID HUNGER_MODIFIER_UUID = UUID.fromString("a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d");

    /**
     * Get current hunger level
     */
    public static double getStamina(BehaviorContext context) {
        // A null context reports full hunger.
        if (context == null) return MAX_HUNGER;
        Double hunger = context.getMemory("hunger", Double.class);
        if (hunger == null) {
            // The "stamina" key is read only when "hunger" is absent.
            hunger = context.getMemory("stamina", Double.class);
        }
        return hunger != null ? hunger : MAX_HUNGER;
    }

    /**
     * Set hunger level (0-100)
     */
    public static void setStamina(BehaviorContext context, double hunger) {
        if (context == null) return;
        context.setMemory("hunger", Math.max(0, Math.min(MAX_HUNGER, hunger)));
    }

    /**
     * Initialize hunger for new entity
     */
    public static void initializeStamina(BehaviorContext context) {
        if (context == null) return;
        // This runs only when "hunger" is absent, and starts it from "stamina" when that is set.
        // Afterwards getStamina always finds "hunger" and no longer falls back to "stamina".
        if (context.getMemory("hunger", Double.class) == null) {
            context.setMemory("hunger", getStamina(context));
            context.setMemory("hunger_state", "FULL");
            context.setMemory("last_move_location", null);
        }
    }

    /**
     * Update hunger status based on time and effects
     */
    public static void updateStamina(LivingEntity entity, BehaviorContext context, boolean isMoving) {
        // Only villagers are tracked; all other entities return here.
        if (!(entity instanceof Villager)) return;
        if (context == null) return;
        
        Villager villager = (Villager) entity;
        initializeStamina(context);
        double currentHunger = getStamina(context);

        // Track movement for drain calculation
        Location lastLoc = context.getMemory("last_move_location", Location.class);
        Location currentLoc = entity.getLocation();
        double movedDistance = 0.0;
        // A different world from the last recorded location counts as no movement.
        if (lastLoc != null && lastLoc.getWorld().equals(currentLoc.getWorld())) {
            movedDistance = lastLoc.distance(currentLoc);
        }
        
        // Movement of more than 0.05 blocks since the last call, or the caller's flag, selects the
        // moving drain.
        boolean actuallyMoving = movedDistance > 0.05 || isMoving;

        // Drain hunger (moving drains more than standing still)
        double drain = actuallyMoving ? MOVE_DRAIN : IDLE_DRAIN;
        currentHunger = Math.max(0, currentHunger - drain);

        // Determine hunger state
        String state = getStaminaState(context);
        String newState;
        // Thresholds are inclusive: exactly 20 is CRITICAL and exactly 50 is HUNGRY.
        if (currentHunger <= CRITICAL_THRESHOLD) {
            newState = "CRITICAL";
        } else if (currentHunger <= STARVING_THRESHOLD) {
            newState = "HUNGRY";
        } else {
            newState = "FULL";
        }

        // Update movement speed based on hunger
        if (!newState.equals(state)) {
            // Effects are applied only on a state change, so the modifier is not re-added every
            // call.
            applyHungerEffects(villager, newState);
        }

        // The state is stored after the comparison so that the next call compares against it.
        context.setMemory("hunger_state", newState);
        context.setMemory("last_move_location", currentLoc.clone());
        setStamina(context, currentHunger);
    }

    /**
     * Feed the villager
     */
    public static void feed(LivingEntity entity, BehaviorContext context, double amount) {
        if (context == null) return;
        if (entity == null || entity.isDead() || !entity.isValid() || entity.getWorld() == null) return;
        
        double currentHunger = getStamina(context);
        // The amount is added and then clamped to 0..100; a negative amount lowers hunger.
        setStamina(context, currentHunger + amount);
        
        // Effect
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_GENERIC_EAT, 1.0f, 1.0f);
        Particle happyVillagerParticle = ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY");
        entity.getWorld().spawnParticle(happyVillagerParticle, entity.getLocation().add(0, 1.5, 0), 5, 0.3, 0.3, 0.3, 0);
        
        // Reset state check immediately
        if (entity instanceof Villager) {
            // This update also drains one step, moving or idle, right after feeding.
            updateStamina(entity, context, false);
        }
    }

    /**
     * Apply movement modifiers based on hunger state
     */
    private static void applyHungerEffects(Villager villager, String state) {
        if (MOVEMENT_SPEED_ATTRIBUTE != null) {
            AttributeInstance speedAttr = villager.getAttribute(MOVEMENT_SPEED_ATTRIBUTE);
            if (speedAttr != null) {
                // Remove existing hunger modifier
                for (AttributeModifier mod : new ArrayList<>(speedAttr.getModifiers())) {
                    if (mod.getUniqueId().equals(HUNGER_MODIFIER_UUID)) {
                        speedAttr.removeModifier(mod);
                    }
                }

                // Apply new modifier if starving (slow down)
                if ("CRITICAL".equals(state)) {
                    // MULTIPLY_SCALAR_1 multiplies by 1 + amount, so a base of 0.5 becomes 0.3.
                    AttributeModifier modifier = new AttributeModifier(
                            HUNGER_MODIFIER_UUID,
                            "StarvingSlowdown",
                            -0.4, // 40% slower
                            AttributeModifier.Operation.MULTIPLY_SCALAR_1);
                    speedAttr.addModifier(modifier);
                }
            }
        }
        
        // Also remove any slowness potion effect
        PotionEffectType slow = PotionEffectCompat.byName("SLOWNESS", "SLOW");
        if (slow != null) {
            villager.removePotionEffect(slow);
        }
    }

    /**
     * Get current hunger state as string
     */
    public static String getStaminaState(BehaviorContext context) {
        if (context == null) return "FULL";
        String state = context.getMemory("hunger_state", String.class);
        return state != null ? state : "FULL";
    }

    /**
     * Whether hunger has reached the critical state
     */
    public static boolean isExhausted(BehaviorContext context) {
        return "CRITICAL".equals(getStaminaState(context));
    }

    /**
     * Whether the villager is hungry or in critical state
     */
    public static boolean isTired(BehaviorContext context) {
        String state = getStaminaState(context);
        return "HUNGRY".equals(state) || "CRITICAL".equals(state);
    }

    /**
     * Check if villager can perform active tasks (false only when hunger is critical)
     */
    public static boolean canSprint(BehaviorContext context) {
        return !isExhausted(context);
    }

    /**
     * Get movement speed multiplier based on hunger level
     */
    public static double getSpeedMultiplier(BehaviorContext context) {
        // This is always 1.0 regardless of hunger.
        return 1.0; // Speed modifer handled by attribute
    }

    /**
     * Force entity to rest (does nothing)
     */
    public static void forceRest(LivingEntity entity, BehaviorContext context) {
        // No-op: Villagers don't stop moving when hungry, just get slower.
    }

    /**
     * Get stamina as percentage
     */
    public static double getStaminaPercent(BehaviorContext context) {
        // Example: hunger 35 gives 35.0.
        return (getStamina(context) / MAX_HUNGER) * 100.0;
    }
}
