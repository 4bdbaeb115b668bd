/*
 * Tracks a per-villager energy value stored in a BehaviorContext memory map. Each update drains or
 * restores it at a rate set by the reported action, scaled by the real time since the previous
 * update. applyAction is the main entry: it sets up memory if none exists, measures elapsed ticks,
 * applies the action's rate, adds foraging gain while exhausted, then recomputes the energy state.
 * A state change swaps a movement-speed attribute modifier tagged with a fixed UUID. feed adds
 * energy from nutrition, and the query methods read only the stored state name, not raw energy.
 */
package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.util.ParticleCompat;
import dev.brivitec.sentientmobs.util.PotionEffectCompat;

import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages villager physical endurance and fatigue.
 */
public class VillagerStaminaManager {

    /**
     * Resolved once when the class loads; null means applyModifiers skips the speed modifier and
     * only clears slowness.
     */
    private static final Attribute MOVEMENT_SPEED_ATTRIBUTE = resolveMovementSpeedAttribute();
    /**
     * The fixed UUID lets applyModifiers find and remove its own earlier modifier before adding a
     * new one, so repeated state changes replace the modifier rather than stack it.
     */
    private static final UUID STAMINA_MODIFIER_UUID = UUID.fromString("b2c3d4e5-f6a7-b8c9-d0e1-f2a3b4c5d6e7");

    private static Attribute resolveMovementSpeedAttribute() {
        // Tries both names in this order and returns the first one the running API defines.
        for (String attributeName : new String[] { "MOVEMENT_SPEED", "GENERIC_MOVEMENT_SPEED" }) {
            try {
                return Attribute.valueOf(attributeName);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return null;
    }

    /**
     * Chosen in updateState from the thresholds and kept in memory as its name string under
     * "energy_state".
     */
    public enum EnergyState {
        ENERGETIC, NORMAL, TIRED, EXHAUSTED
    }

    /**
     * REST and SLEEP restore energy; the other actions drain it.
     */
    public enum ActionType {
        IDLE_WALK, WORK, PANIC_RUN, REST, SLEEP
    }

    private final SentientMobs plugin;

    // Defaults, overridden by loadConfig()
    private double maxEnergy = 1000.0;
    /**
     * Rates are per tick and are multiplied by the tick count from elapsedTicks.
     */
    private double passiveDrain = 0.05; // Per tick
    private double workDrain = 0.2; // Drain when working
    private double panicDrain = 1.0; // Panic is exhausting
    private double restRegen = 1.5; // Sitting down / Sleeping
    /**
     * Used only by feed.
     */
    private double foodRegenMultiplier = 50.0; // Energy per food point
    private double forageRegen = 0.75; // Passive recharge if hungry
    /**
     * Compared in milliseconds against the "needs_food_since" timestamp.
     */
    private long forageDelayMs = 120000L; // Wait 2 minutes of hunger before foraging restores energy

    /**
     * Both thresholds are inclusive: with the defaults, energy of exactly 300 is TIRED and exactly
     * 100 is EXHAUSTED.
     */
    private double tiredThreshold = 300.0;
    private double exhaustedThreshold = 100.0;

    private boolean enabled = true;

    public VillagerStaminaManager(SentientMobs plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    /**
     * Rereading leaves stored energy untouched, so a lowered max-energy only takes effect at the
     * next setEnergy clamp.
     */
    public void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("villager.stamina.enabled", true);
        this.maxEnergy = plugin.getConfig().getDouble("villager.stamina.max-energy", 1000.0);
        this.passiveDrain = plugin.getConfig().getDouble("villager.stamina.passive-drain", 0.05);
        this.workDrain = plugin.getConfig().getDouble("villager.stamina.work-drain", 0.2);
        this.panicDrain = plugin.getConfig().getDouble("villager.stamina.panic-drain", 1.0);
        this.restRegen = plugin.getConfig().getDouble("villager.stamina.rest-regen", 1.5);
        this.foodRegenMultiplier = plugin.getConfig().getDouble("villager.stamina.food-regen-multiplier", 50.0);
        this.forageRegen = plugin.getConfig().getDouble("villager.stamina.forage-regen", 0.75);
        this.forageDelayMs = plugin.getConfig().getLong("villager.stamina.forage-delay-ms", 120000L);
        this.tiredThreshold = plugin.getConfig().getDouble("villager.stamina.tired-threshold", 300.0);
        this.exhaustedThreshold = plugin.getConfig().getDouble("villager.stamina.exhausted-threshold", 100.0);
    }

    /**
     * Initialize energy on spawn or load.
     */
    public void initializeEnergy(BehaviorContext context) {
        if (!enabled)
            return;
        // Writes only when no energy is stored yet, so applyAction can call this on every update
        // without resetting a villager.
        if (context != null && context.getMemory("villager_energy", Double.class) == null) {
            context.setMemory("villager_energy", maxEnergy);
            context.setMemory("energy_state", EnergyState.NORMAL.name());
        }
    }

    /**
     * Get raw energy value.
     */
    public double getEnergy(BehaviorContext context) {
        // When disabled or without a context, callers see a fully rested villager.
        if (!enabled || context == null)
            return maxEnergy;
        Double e = context.getMemory("villager_energy", Double.class);
        return e != null ? e : maxEnergy;
    }

    /**
     * Set energy value, clamped to [0, maxEnergy].
     */
    public void setEnergy(BehaviorContext context, double amount) {
        // Writes are dropped when disabled.
        if (!enabled || context == null)
            return;
        // With max 1000, a request of 1050 stores 1000 and a request of -3 stores 0.
        double clamped = Math.max(0, Math.min(maxEnergy, amount));
        context.setMemory("villager_energy", clamped);
    }

    /**
     * Get current energy state.
     */
    public EnergyState getEnergyState(BehaviorContext context) {
        if (!enabled || context == null)
            return EnergyState.NORMAL;
        // A missing or unrecognised name falls back to NORMAL.
        String s = context.getMemory("energy_state", String.class);
        if (s != null) {
            try {
                return EnergyState.valueOf(s);
            } catch (IllegalArgumentException e) {
            }
        }
        return EnergyState.NORMAL;
    }

    /**
     * Apply the energy change for an action, scaled by the ticks elapsed since the
     * previous update.
     */
    public void applyAction(LivingEntity entity, BehaviorContext context, ActionType action) {
        // Non-villagers are skipped entirely, unlike in feed.
        if (!enabled || !(entity instanceof Villager) || context == null)
            return;
        initializeEnergy(context);

        double current = getEnergy(context);
        double change = 0;

        // Each call also stamps the current time, so it must run once per update: a second call
        // would measure almost no gap and fall back to 1 tick.
        double deltaTicks = elapsedTicks(context);

        // Calculate Energy Delta based on Action
        switch (action) {
            case IDLE_WALK:
                // Example: after 1 second (20 ticks) of idle walking, 0.05 × 20 = 1 energy is
                // lost.
                change -= passiveDrain * deltaTicks;
                break;
            case WORK:
                change -= workDrain * deltaTicks;
                break;
            case PANIC_RUN:
                change -= panicDrain * deltaTicks;
                break;
            case REST:
                // With the default rate, 20 ticks of rest restores 1.5 × 20 = 30 energy.
                change += restRegen * deltaTicks;
                // Visuals: Happy villagers when resting
                if (Math.random() < 0.05) {
                    Particle p = ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY");
                    if (p != null) {
                        entity.getWorld().spawnParticle(p, entity.getLocation().add(0, 1.5, 0), 1, 0.2, 0.2, 0.2, 0);
                    }
                }
                break;
            case SLEEP:
                // Sleeping restores twice the rest rate, 3.0 per tick by default.
                change += restRegen * 2.0 * deltaTicks;
                // Visuals: Mob particles when sleeping
                if (Math.random() < 0.1) {
                    Particle p = ParticleCompat.byName("SPELL_MOB", "ENTITY_EFFECT", "SPELL");
                    // ENTITY_EFFECT, on servers without SPELL_MOB, needs its colour as data.
                    if (p != null && p.getDataType() == Color.class) {
                        entity.getWorld().spawnParticle(p, entity.getLocation().add(0, 1.5, 0), 0, 0.5, 0.5, 0.5, 1.0, Color.GRAY);
                    } else if (p != null) {
                        entity.getWorld().spawnParticle(p, entity.getLocation().add(0, 1.5, 0), 0, 0.5, 0.5, 0.5, 1.0);
                    }
                }
                break;
        }

        // Apply change
        setEnergy(context, current + change);

        // Exhausted villagers that are awake slowly recover by foraging
        if ((current + change) <= exhaustedThreshold && action != ActionType.SLEEP) {
            applyForaging(context, deltaTicks);
        }

        // Reads energy back from memory so the state reflects clamping and any foraging gain.
        updateState((Villager) entity, context, getEnergy(context));
    }

    private void applyForaging(BehaviorContext context, double deltaTicks) {
        // Only forage once the villager has been hungry for long enough
        Long hungrySince = context.getMemory("needs_food_since", Long.class);
        if (hungrySince == null)
            return;

        // Before the delay has passed, no energy is restored.
        if (System.currentTimeMillis() - hungrySince < forageDelayMs)
            return;

        // At most 0.75 × 40 = 30 energy per update with the defaults, because elapsedTicks caps at
        // 40.
        double gain = forageRegen * deltaTicks;
        setEnergy(context, getEnergy(context) + gain);
    }

    /**
     * Calculate how many ticks have passed since last action.
     * Returns 1.0 for the first update or a non-positive time difference.
     */
    private double elapsedTicks(BehaviorContext context) {
        long now = System.currentTimeMillis();
        Long last = context.getMemory("stamina_last_update_ms", Long.class);
        context.setMemory("stamina_last_update_ms", now);

        // The first update for a villager counts as a single tick.
        if (last == null)
            return 1.0;
        // Example: a 250 ms gap gives 5 ticks, a 10 s gap is capped at 40, and a 20 ms gap (0.4)
        // is raised to 1.
        long diff = now - last;
        if (diff <= 0)
            return 1.0;
        // Convert ms to ticks (20 ticks/sec = 50ms/tick)
        // Clamp to avoid huge jumps if lag occurred (max 2 seconds)
        return Math.max(1.0, Math.min(40.0, diff / 50.0));
    }

    /**
     * The checks run from lowest to highest, so exhaustion wins over tiredness. With max 1000,
     * energy of 900 is ENERGETIC, 899 is NORMAL and 300 is TIRED.
     */
    private void updateState(Villager villager, BehaviorContext context, double energy) {
        EnergyState old = getEnergyState(context);
        EnergyState newState;

        if (energy <= exhaustedThreshold) {
            newState = EnergyState.EXHAUSTED;
        } else if (energy <= tiredThreshold) {
            newState = EnergyState.TIRED;
        } else if (energy >= maxEnergy * 0.9) {
            newState = EnergyState.ENERGETIC;
        } else {
            newState = EnergyState.NORMAL;
        }

        // Modifiers and slowness removal run only on a transition, so a villager whose computed
        // state matches the stored one gets no attribute change.
        if (newState != old) {
            context.setMemory("energy_state", newState.name());
            applyModifiers(villager, newState);
        }

        // Continuous "Exhausted" Visuals (Villager Sweat)
        if (newState == EnergyState.EXHAUSTED && Math.random() < 0.1) {
            Particle p = ParticleCompat.byName("WATER_DROP", "WATER_SPLASH", "SPLASH");
            if (p != null) {
                villager.getWorld().spawnParticle(p, villager.getLocation().add(0, 1.2, 0), 3, 0.3, 0.3, 0.3, 0);
            }
        }
    }

    private void applyModifiers(Villager villager, EnergyState state) {
        if (MOVEMENT_SPEED_ATTRIBUTE != null) {
            AttributeInstance speedAttr = villager.getAttribute(MOVEMENT_SPEED_ATTRIBUTE);
            if (speedAttr != null) {
                // Every modifier carrying this UUID is removed before the new one is added.
                for (AttributeModifier mod : speedAttr.getModifiers()) {
                    if (mod.getUniqueId().equals(STAMINA_MODIFIER_UUID)) {
                        speedAttr.removeModifier(mod);
                    }
                }

                // NORMAL keeps 0, so entering NORMAL only removes the old modifier.
                double modifierValue = 0.0;
                switch (state) {
                    case ENERGETIC: modifierValue = 0.15; break;
                    case TIRED: modifierValue = -0.15; break;
                    case EXHAUSTED: modifierValue = -0.4; break;
                    default: break;
                }

                if (modifierValue != 0.0) {
                    // MULTIPLY_SCALAR_1 scales speed by (1 + value): EXHAUSTED gives 0.6× speed,
                    // TIRED 0.85× and ENERGETIC 1.15×.
                    AttributeModifier modifier = new AttributeModifier(
                        STAMINA_MODIFIER_UUID,
                        "VillagerStaminaModifier",
                        modifierValue,
                        AttributeModifier.Operation.MULTIPLY_SCALAR_1
                    );
                    speedAttr.addModifier(modifier);
                }
            }
        }

        // Clear any leftover slowness effect
        PotionEffectType slow = PotionEffectCompat.byName("SLOWNESS", "SLOW");
        // Slowness is cleared on every state change, whatever the new state.
        if (slow != null) {
            villager.removePotionEffect(slow);
        }
    }

    /**
     * Apply food consumption benefit.
     */
    public void feed(LivingEntity entity, BehaviorContext context, double nutrition) {
        // Energy is not initialised here; with nothing stored, getEnergy reports maxEnergy, so the
        // gain is clamped away.
        if (!enabled || context == null)
            return;

        // Each nutrition point restores foodRegenMultiplier energy
        double currentEnergy = getEnergy(context);
        // Example: 4 nutrition × 50 = 200, raising 150 energy to 350 and moving an exhausted
        // villager to TIRED.
        double gain = nutrition * foodRegenMultiplier;

        setEnergy(context, currentEnergy + gain);

        // Visuals
        entity.getWorld().playSound(entity.getLocation(), Sound.ENTITY_GENERIC_EAT, 1.0f, 1.0f);
        Particle p = ParticleCompat.byName("HAPPY_VILLAGER", "VILLAGER_HAPPY");
        // Sound and particles play for any entity, but the state refresh below runs only for
        // villagers.
        if (p != null) {
            entity.getWorld().spawnParticle(p, entity.getLocation().add(0, 1.5, 0), 5, 0.3, 0.3, 0.3, 0);
        }

        // Update immediately
        if (entity instanceof Villager) {
            updateState((Villager) entity, context, getEnergy(context));
        }
    }

    /**
     * Reflects the stored state, which changes only when applyAction or feed runs for a villager.
     */
    public boolean isExhausted(BehaviorContext context) {
        return getEnergyState(context) == EnergyState.EXHAUSTED;
    }

    /**
     * Exhausted villagers also count as tired.
     */
    public boolean isTired(BehaviorContext context) {
        EnergyState s = getEnergyState(context);
        return s == EnergyState.TIRED || s == EnergyState.EXHAUSTED;
    }

    /**
     * Only the EXHAUSTED state blocks work.
     */
    public boolean canWork(BehaviorContext context) {
        return !isExhausted(context);
    }

    /**
     * Multipliers follow the stored state: 1.2 ENERGETIC, 1.0 NORMAL, 0.8 TIRED and 0.0 EXHAUSTED,
     * which matches canWork returning false.
     */
    public double getWorkSpeedMultiplier(BehaviorContext context) {
        EnergyState s = getEnergyState(context);
        if (s == EnergyState.ENERGETIC) return 1.2;
        if (s == EnergyState.TIRED) return 0.8;
        if (s == EnergyState.EXHAUSTED) return 0.0;
        return 1.0;
    }
}
