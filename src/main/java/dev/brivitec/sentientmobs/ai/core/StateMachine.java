/*
 * Drives one living entity's AI by choosing among registered behaviors, each filed under an
 * AIState, and keeps a BehaviorContext in step. Each update clears a per-cycle cache of canStart
 * results, ticks the context and drops stale targets. It then lets villagers sleep at home at
 * night, runs the personality, squad and memory managers, and may preempt, end or pick a behavior.
 * Changes made through transitionTo call onExit on the old behavior before onEnter on the new one.
 * The state reported is the one the new behavior is registered under. After the behavior step,
 * villagers also get home assignment, stamina upkeep and community chest checks.
 */
package dev.brivitec.sentientmobs.ai.core;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.manager.CommunityChestManager;
import dev.brivitec.sentientmobs.ai.manager.VillagerStaminaManager;
import dev.brivitec.sentientmobs.ai.system.memory.MemoryManager;
import dev.brivitec.sentientmobs.ai.system.personality.PersonalityManager;
import dev.brivitec.sentientmobs.ai.system.squad.SquadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;

/** AI state machine for mob behaviors. */
public class StateMachine {

    private final LivingEntity entity;
    private final BehaviorContext context;
    private PersonalityManager personalityManager;
    private SquadManager squadManager;
    private MemoryManager memoryManager;
    /**
     * If one behavior is registered under several states, transitionTo reports whichever matching
     * list the HashMap iteration reaches first.
     */
    private final Map<AIState, List<Behavior>> behaviors;
    private Behavior currentBehavior;
    /**
     * Mirrors the running behavior's state. It is IDLE when no behavior runs, and SLEEPING during
     * the villager night branch.
     */
    private AIState currentState;
    /**
     * Memoizes canStart per behavior between cache clears, so within one update each behavior's
     * canStart runs at most once even though preemption, continuation and selection all consult
     * it.
     */
    private final Map<Behavior, Boolean> canStartCache;

    public StateMachine(LivingEntity entity) {
        this(entity, SentientMobs.getInstance());
    }

    /**
     * A null plugin leaves all three managers null, and update then skips them. When a personality
     * manager exists, the entity's profile is created up front.
     */
    public StateMachine(LivingEntity entity, SentientMobs plugin) {
        this.entity = entity;
        this.context = new BehaviorContext(entity.getUniqueId());
        this.personalityManager = plugin == null ? null : plugin.getPersonalityManager();
        this.squadManager = plugin == null ? null : plugin.getSquadManager();
        this.memoryManager = plugin == null ? null : plugin.getMemoryManager();
        this.behaviors = new HashMap<>();
        this.canStartCache = new HashMap<>();
        this.currentState = AIState.IDLE;
        this.currentBehavior = null;
        if (personalityManager != null) {
            personalityManager.getOrCreateProfile(entity);
        }
    }

    /**
     * Appends without a duplicate check, so selection visits a repeated behavior more than once.
     */
    public void registerBehavior(AIState state, Behavior behavior) {
        behaviors.computeIfAbsent(state, k -> new ArrayList<>()).add(behavior);
    }

    /** Update AI state machine. */
    public void update() {
        // Starts each cycle with an empty cache so canStart reflects current conditions.
        canStartCache.clear();
        context.tick();
        // Resets the flag so the stamina check near the end sees true only if something stores
        // true again during this cycle.
        context.setMemory("behavior_moving", false);

        sanitizeTarget();

        if (entity instanceof Villager villager) {
            SentientMobs plugin = SentientMobs.getInstance();
            if (plugin != null && plugin.getConfig().getBoolean("daily-routine.enabled", true)) {
                World world = entity.getWorld();
                if (world != null) {
                    long time = world.getTime();
                    int sleepStart = plugin.getConfig().getInt("daily-routine.sleep-start-tick", 13000);
                    int wakeTick = plugin.getConfig().getInt("daily-routine.wake-tick", 0);
                    // With the defaults 13000 and 0, sleepStart > wakeTick, so the window wraps:
                    // time 15000 is night, while time 500 is not, because 500 < 13000 and 500 < 0
                    // fails. With sleepStart <= wakeTick, e.g. 1000 and 5000, night is the plain
                    // range from 1000 up to 5000.
                    boolean isNight = (sleepStart <= wakeTick)
                            ? (time >= sleepStart && time < wakeTick)
                            : (time >= sleepStart || time < wakeTick);

                    if (isNight && plugin.getVillagerHousingManager() != null) {
                        Location home = plugin.getVillagerHousingManager().getHome(villager);
                        if (home != null) {
                            // Exits the running behavior without entering another.
                            // context.updateState is not called here, so the context keeps
                            // reporting its previous state.
                            currentState = AIState.SLEEPING;
                            if (currentBehavior != null) {
                                currentBehavior.onExit(entity);
                                currentBehavior = null;
                            }
                            Location stand = plugin.getVillagerHousingManager().getBedStandLocation(home);
                            // Teleports only when more than 2 blocks away (squared distance 4), so
                            // a villager already at its bed is not moved every tick.
                            if (stand != null && entity.getLocation().distanceSquared(stand) > 4) {
                                entity.teleport(stand);
                            }
                            // Skips the managers, behavior selection and villager upkeep for this
                            // cycle, and also the final cache clear; the next update clears the
                            // cache first anyway.
                            return;
                        }
                    }
                }
            }
        }

        // Re-requested every cycle, which covers a manager attached later through refreshManagers.
        Optional.ofNullable(personalityManager).ifPresent(pm -> pm.getOrCreateProfile(entity));
        Optional.ofNullable(squadManager).ifPresent(sm -> sm.updateSquad(entity, context));
        Optional.ofNullable(memoryManager).ifPresent(mm -> mm.update(entity, context));

        if (currentBehavior != null) {
            // Only a behavior with strictly higher priority can preempt the running one; an equal
            // priority never interrupts it.
            Behavior higherPriorityBehavior = findBestBehavior(currentBehavior.getPriority());
            if (higherPriorityBehavior != null && higherPriorityBehavior != currentBehavior) {
                transitionTo(higherPriorityBehavior);
            }
        }

        // A running behavior ends when onUpdate returns false or canStart no longer holds, which
        // drops the state to IDLE. A behavior just entered by preemption gets its first onUpdate
        // in this same cycle.
        if (currentBehavior != null && (!currentBehavior.onUpdate(entity) || !canStart(currentBehavior))) {
            transitionTo(null);
        }

        // Fills an empty slot with the best startable behavior of any priority. A behavior chosen
        // here gets no onUpdate until the next cycle.
        if (currentBehavior == null) {
            Behavior bestBehavior = findBestBehavior();
            if (bestBehavior != null) {
                transitionTo(bestBehavior);
            }
        }

        if (entity instanceof Villager villager) {
            // Read after the behaviors ran, so it reflects this cycle. A missing or non-Boolean
            // value comes back null and counts as not moving.
            Boolean isMoving = context.getMemory("behavior_moving", Boolean.class);
            SentientMobs plugin = SentientMobs.getInstance();

            if (plugin != null) {
                if (plugin.getVillagerHousingManager() != null) {
                    // Retried every cycle until the villager has a home.
                    if (plugin.getVillagerHousingManager().getHome(villager) == null) {
                        plugin.getVillagerHousingManager().assignHome(villager);
                    }
                }

                VillagerStaminaManager staminaManager = plugin.getVillagerStaminaManager();
                if (staminaManager != null) {
                    VillagerStaminaManager.ActionType action = resolveStaminaAction(villager, isMoving);
                    staminaManager.applyAction(villager, context, action);
                }

                CommunityChestManager chestManager = plugin.getCommunityChestManager();
                if (chestManager != null) {
                    chestManager.noteVillagerHunger(villager, context);
                    chestManager.maintainVillageGolems(villager, context);
                }
            }
        }
        // Leaves the cache empty between cycles; forceState and the next update each clear it
        // again before use.
        canStartCache.clear();
    }

    private boolean canStart(Behavior behavior) {
        Boolean cached = canStartCache.get(behavior);
        if (cached != null) {
            return cached;
        }
        boolean result = behavior.canStart(entity);
        canStartCache.put(behavior, result);
        return result;
    }

    /**
     * Checks run in order and the first match wins. A sleeping villager maps to SLEEP even in
     * PANIC, and PANIC outranks the work states. Otherwise the moving flag picks IDLE_WALK or
     * REST.
     */
    private VillagerStaminaManager.ActionType resolveStaminaAction(Villager villager, Boolean isMoving) {
        if (villager.isSleeping()) {
            return VillagerStaminaManager.ActionType.SLEEP;
        }
        if (currentState == AIState.PANIC) {
            return VillagerStaminaManager.ActionType.PANIC_RUN;
        }
        if (currentState == AIState.WORK || currentState == AIState.PRODUCE || currentState == AIState.SUPPLY) {
            return VillagerStaminaManager.ActionType.WORK;
        }
        return Boolean.TRUE.equals(isMoving)
                ? VillagerStaminaManager.ActionType.IDLE_WALK
                : VillagerStaminaManager.ActionType.REST;
    }

    /**
     * At the start of each cycle, drops a target that is dead, invalid or in another world. It
     * also drops a target location whose world is null or differs from the entity's.
     */
    private void sanitizeTarget() {
        World entityWorld = entity.getWorld();

        LivingEntity target = context.getTarget();
        if (target != null) {
            boolean invalidTarget = target.isDead()
                    || !target.isValid()
                    || target.getWorld() == null
                    || !target.getWorld().equals(entityWorld);
            if (invalidTarget) {
                context.setTarget(null);
            }
        }

        Location targetLocation = context.getTargetLocation();
        if (targetLocation != null) {
            boolean invalidLocation = targetLocation.getWorld() == null
                    || !targetLocation.getWorld().equals(entityWorld);
            if (invalidLocation) {
                context.setTargetLocation(null);
            }
        }
    }

    private Behavior findBestBehavior() {
        return findBestBehavior(Integer.MIN_VALUE);
    }

    /**
     * Scans every behavior in every state for the highest priority strictly above minPriority
     * among those that can start. Ties go to the lexicographically smallest non-null name; a
     * null-named behavior keeps a tie only if seen first with no named rival. For example,
     * startable "chase" and "attack" both at 5 with minPriority 3 yield "attack". Because the
     * exclusion is <= minPriority, the no-argument overload never picks a behavior whose priority
     * is Integer.MIN_VALUE.
     */
    private Behavior findBestBehavior(int minPriority) {
        Behavior best = null;
        int bestPriority = Integer.MIN_VALUE;
        String bestName = null;

        for (List<Behavior> stateBehaviors : behaviors.values()) {
            for (Behavior b : stateBehaviors) {
                if (b.getPriority() <= minPriority || !canStart(b)) {
                    continue;
                }
                if (b.getPriority() > bestPriority) {
                    bestPriority = b.getPriority();
                    best = b;
                    bestName = b.getName();
                } else if (b.getPriority() == bestPriority) {
                    String name = b.getName();
                    if (name != null && (bestName == null || name.compareTo(bestName) < 0)) {
                        best = b;
                        bestName = name;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Passing null drops the state to IDLE. A behavior registered under no state is still entered,
     * but the previous state stays in place.
     */
    private void transitionTo(Behavior newBehavior) {
        if (currentBehavior != null) {
            currentBehavior.onExit(entity);
        }

        currentBehavior = newBehavior;
        if (newBehavior != null) {
            for (Map.Entry<AIState, List<Behavior>> entry : behaviors.entrySet()) {
                if (entry.getValue().contains(newBehavior)) {
                    currentState = entry.getKey();
                    context.updateState(currentState);
                    break;
                }
            }

            newBehavior.onEnter(entity);
        } else {
            currentState = AIState.IDLE;
            context.updateState(AIState.IDLE);
        }
    }

    /**
     * Picks the best startable behavior of the given state without comparing priority with the
     * running one. If that behavior is already running, it is exited and entered again. If none
     * can start, nothing changes.
     */
    public void forceState(AIState state) {
        canStartCache.clear();
        Behavior behavior = findBestBehavior(state);

        if (behavior != null) {
            transitionTo(behavior);
        }
    }

    /**
     * Uses the same ranking as the priority search, but limited to one state's list and with no
     * floor. A named behavior at Integer.MIN_VALUE can therefore still be chosen here.
     */
    private Behavior findBestBehavior(AIState state) {
        List<Behavior> stateBehaviors = behaviors.get(state);
        if (stateBehaviors == null || stateBehaviors.isEmpty()) {
            return null;
        }

        Behavior best = null;
        int bestPriority = Integer.MIN_VALUE;
        String bestName = null;

        for (Behavior b : stateBehaviors) {
            if (!canStart(b)) {
                continue;
            }
            if (b.getPriority() > bestPriority) {
                bestPriority = b.getPriority();
                best = b;
                bestName = b.getName();
            } else if (b.getPriority() == bestPriority) {
                String name = b.getName();
                if (name != null && (bestName == null || name.compareTo(bestName) < 0)) {
                    best = b;
                    bestName = name;
                }
            }
        }

        return best;
    }

    /**
     * Unlike transitionTo(null), this does not call context.updateState. It empties the context
     * memory but keeps the registered behaviors.
     */
    public void clear() {
        canStartCache.clear();
        if (currentBehavior != null) {
            currentBehavior.onExit(entity);
        }

        currentBehavior = null;
        currentState = AIState.IDLE;
        context.clearMemory();
    }

    /**
     * Drops every registration but keeps the context memory and context state, the opposite
     * trade-off to clear.
     */
    public void resetBehaviors() {
        behaviors.clear();
        if (currentBehavior != null) {
            currentBehavior.onExit(entity);
        }
        currentBehavior = null;
        currentState = AIState.IDLE;
    }

    /** Refresh manager refs from the given plugin. */
    public void refreshManagers(SentientMobs plugin) {
        // A null plugin disables all three managers for later updates.
        this.personalityManager = plugin == null ? null : plugin.getPersonalityManager();
        this.squadManager = plugin == null ? null : plugin.getSquadManager();
        this.memoryManager = plugin == null ? null : plugin.getMemoryManager();
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public BehaviorContext getContext() {
        return context;
    }

    public AIState getCurrentState() {
        return currentState;
    }

    public Behavior getCurrentBehavior() {
        return currentBehavior;
    }

    /**
     * Goes through the canStart cache; any results it stores outside update are discarded when the
     * next update starts.
     */
    public Behavior getBehavior(AIState state) {
        return findBestBehavior(state);
    }

    /**
     * Returns every registered behavior, not only the running one, as an unmodifiable flat list. A
     * behavior registered under two states appears twice.
     */
    public Collection<Behavior> getActiveBehaviors() {
        return behaviors.values().stream()
            .flatMap(Collection::stream)
            .collect(Collectors.toUnmodifiableList());
    }
}
