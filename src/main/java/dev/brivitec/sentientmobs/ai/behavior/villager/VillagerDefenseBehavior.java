/*
 * Villagers react to player hits by first warning the player and then sending an iron golem after
 * them, and other code can also ask for golem help against any living threat. onPlayerAttack
 * writes the attacker, hit count and hit time into context memory. canStart and onUpdate read that
 * memory: one hit within the window sends a warning, and two or more hits trigger a single golem
 * call. Golem assignments live in a static map keyed by golem UUID and shared by every villager.
 * getGolemTarget lets outside code keep a golem on its quarry until the chase time runs out, the
 * target becomes invalid or it leaves the chase range.
 */
package dev.brivitec.sentientmobs.ai.behavior.villager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.BaseBehavior;
import dev.brivitec.sentientmobs.config.ConfigManager;
import dev.brivitec.sentientmobs.util.MessageUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/**
 * Defense behavior for villagers when attacked by players.
 * 
 * Flow:
 * 1. First hit: Villager warns the player ("Stop it.")
 * 2. Second hit within timeout: Villager calls nearest Iron Golem to chase player
 */
public class VillagerDefenseBehavior extends BaseBehavior {
    
    // Configuration (loaded from ConfigManager)
    private final int warningDurationMs;
    /**
     * Radius in blocks around the villager to search for golems; it is squared before being
     * compared with squared distances.
     */
    private final int golemCallRange;
    private final int golemChaseRange; // Maximum distance golem can chase from attack location
    /**
     * Multiplied by 50 when an assignment is built to get milliseconds, so 600 gives a 30000 ms
     * chase.
     */
    private final int golemChaseDuration; // How long golem chases player
    
    // Defense state memory keys
    private static final String MEM_ATTACKER = "defense_attacker";
    private static final String MEM_ATTACK_TIME = "defense_attack_time";
    private static final String MEM_ATTACK_COUNT = "defense_attack_count";
    private static final String MEM_LAST_WARNING = "defense_last_warning";
    private static final String MEM_GOLEM_CALLED = "defense_golem_called";
    private static final String MEM_ATTACK_LOCATION = "defense_attack_location"; // Store villager Location
    private static final String MEM_GOLEM_TARGET = "defense_golem_target";
    
    // Static tracking of golem assignments
    // Map: Golem UUID -> GolemAssignment
    private static final Map<UUID, GolemAssignment> golemAssignments = new ConcurrentHashMap<>();

    // Per-villager threat golem request cooldown (prevents rapid golem spam across villagers).
    private static final Map<UUID, Long> villagerThreatCallCooldowns = new ConcurrentHashMap<>();
    private static final long THREAT_GOLEM_CALL_COOLDOWN_MS = 3000; // 3 seconds per villager
    /**
     * Time of the last eviction sweep; volatile so a write is visible to other threads reading it.
     */
    private static volatile long lastThreatCooldownEviction = 0L;

    /**
     * Sweeps at most once per 30 seconds and drops entries older than the cooldown, since those
     * can no longer block a call; an entry stamped at 1000 is removed by a sweep at 40000.
     */
    private static void evictStaleThreatCooldowns(long now) {
        if (now - lastThreatCooldownEviction < 30000L) {
            return;
        }
        lastThreatCooldownEviction = now;
        villagerThreatCallCooldowns.entrySet().removeIf(e -> (now - e.getValue()) > THREAT_GOLEM_CALL_COOLDOWN_MS);
    }

    /**
     * Drops only the cooldown entry; golem assignments made for this villager stay until they
     * expire.
     */
    public static void forgetVillager(UUID villagerId) {
        if (villagerId == null) {
            return;
        }
        villagerThreatCallCooldowns.remove(villagerId);
    }

    /**
     * Clear all golem assignments and villager call cooldowns.
     */
    public static void clear() {
        // Empties both static maps, which affects every villager and golem at once.
        villagerThreatCallCooldowns.clear();
        golemAssignments.clear();
    }
    
    /**
     * Immutable chase record; assignedTime is stamped at construction, so replacing an assignment
     * restarts its timer.
     */
    private static class GolemAssignment {
        final UUID targetId;
        final Location attackLocation;
        final long assignedTime;
        final long durationMs;
        final int chaseRange;
        
        GolemAssignment(UUID targetId, Location attackLocation, long durationMs, int chaseRange) {
            this.targetId = targetId;
            this.attackLocation = attackLocation;
            this.assignedTime = System.currentTimeMillis();
            this.durationMs = durationMs;
            this.chaseRange = chaseRange;
        }
    }

    /**
     * Settings are stored as given; the chase duration is only converted to milliseconds when an
     * assignment is created.
     */
    public VillagerDefenseBehavior(int warningDurationMs, int golemCallRange, int golemChaseRange, int golemChaseDuration, double speed) {
        super("VillagerDefense", 45);
        this.warningDurationMs = warningDurationMs;
        this.golemCallRange = golemCallRange;
        this.golemChaseRange = golemChaseRange;
        this.golemChaseDuration = golemChaseDuration;
    }

    @Override
    public boolean canStart(LivingEntity entity) {
        if (!(entity instanceof Villager)) return false;
        if (context == null) return false;
        
        // Check if we have an active attacker
        UUID attackerId = context.getMemory(MEM_ATTACKER, UUID.class);
        if (attackerId == null) return false;
        
        // Check if defense window has expired; clear the defense state if so.
        Long attackTime = context.getMemory(MEM_ATTACK_TIME, Long.class);
        // A memory that holds an attacker but no time cannot be checked for expiry, so the
        // behavior does not start.
        if (attackTime == null) return false;
        
        long elapsed = System.currentTimeMillis() - attackTime;
        // Uses twice the window as the outer limit: with 5000 ms, state older than 10000 ms is
        // wiped here, while onUpdate already clears it after 5000 ms.
        if (elapsed > warningDurationMs * 2) {
            clearDefenseMemory();
            return false;
        }
        
        return true;
    }

    @Override
    public boolean onUpdate(LivingEntity entity) {
        if (!(entity instanceof Villager)) return false;
        if (context == null) return false;
        
        Villager villager = (Villager) entity;
        
        UUID attackerId = context.getMemory(MEM_ATTACKER, UUID.class);
        Integer attackCount = context.getMemory(MEM_ATTACK_COUNT, Integer.class);
        Long attackTime = context.getMemory(MEM_ATTACK_TIME, Long.class);
        // golemCalled may be null, which counts as not yet called.
        Boolean golemCalled = context.getMemory(MEM_GOLEM_CALLED, Boolean.class);
        
        if (attackerId == null || attackCount == null || attackTime == null) {
            return false;
        }
        
        // Get the attacker
        Player attacker = villager.getServer().getPlayer(attackerId);
        if (attacker == null || attacker.isDead()) {
            clearDefenseMemory();
            return false;
        }
        
        // Measured from the latest hit, because onPlayerAttack refreshes the time on each counted
        // hit.
        long elapsed = System.currentTimeMillis() - attackTime;
        
        // Phase 1: First hit - warn the player
        if (attackCount == 1 && elapsed < warningDurationMs) {
            // Only warn once every 5 seconds to avoid spam
            Long lastWarning = context.getMemory(MEM_LAST_WARNING, Long.class);
            // Throttles the warning to once per 5000 ms for as long as the first-hit phase lasts.
            if (lastWarning == null || System.currentTimeMillis() - lastWarning > 5000) {
                sendWarning(attacker, villager);
                context.setMemory(MEM_LAST_WARNING, System.currentTimeMillis());
            }
            return true;
        }
        
        // Phase 2: Second hit (count >= 2) - call iron golem
        if (attackCount >= 2 && elapsed < warningDurationMs) {
            // The flag is set even when no golem was found, so a villager calls at most once per
            // defense round; clearDefenseMemory resets it for the next round.
            if (golemCalled == null || !golemCalled) {
                // Call iron golem
                callIronGolem(villager, attacker);
                context.setMemory(MEM_GOLEM_CALLED, true);
                // Store a copy of the villager's location
                context.setMemory(MEM_ATTACK_LOCATION, villager.getLocation().clone());
            }
            
            return true;
        }
        
        // If window expired, clean up
        if (elapsed >= warningDurationMs) {
            clearDefenseMemory();
            return false;
        }
        
        // Reached only when the count is below 1 while still inside the window.
        return true;
    }

    /**
     * Record a player attack on this villager.
     */
    public void onPlayerAttack(Player player, Villager villager) {
        // Without a context there is no memory to record into, so the hit is ignored.
        if (context == null) return;
        
        UUID currentAttacker = context.getMemory(MEM_ATTACKER, UUID.class);
        Integer attackCount = context.getMemory(MEM_ATTACK_COUNT, Integer.class);
        Long lastAttackTime = context.getMemory(MEM_ATTACK_TIME, Long.class);
        
        // Special case: if same player and within timeout, increment
        if (currentAttacker != null && currentAttacker.equals(player.getUniqueId())) {
            // A repeat hit from the same player within the window adds one to the count and
            // restarts the clock: with a 5000 ms window, hits at 0 and 3000 give count 2 at time
            // 3000, while a third hit at 9000 starts over at count 1.
            if (lastAttackTime != null && System.currentTimeMillis() - lastAttackTime < warningDurationMs) {
                context.setMemory(MEM_ATTACK_COUNT, (attackCount != null ? attackCount : 0) + 1);
                context.setMemory(MEM_ATTACK_TIME, System.currentTimeMillis());
            } else {
                // Window expired, restart
                clearDefenseMemory();
                context.setMemory(MEM_ATTACKER, player.getUniqueId());
                context.setMemory(MEM_ATTACK_COUNT, 1);
                context.setMemory(MEM_ATTACK_TIME, System.currentTimeMillis());
            }
        } else {
            // Different player or new attack
            clearDefenseMemory();
            context.setMemory(MEM_ATTACKER, player.getUniqueId());
            context.setMemory(MEM_ATTACK_COUNT, 1);
            context.setMemory(MEM_ATTACK_TIME, System.currentTimeMillis());
        }
        
        // Set combat target
        context.setTarget(player);
        
        SentientMobs.getInstance().getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(), 
            "Attacked by " + player.getName() + " (count: " + context.getMemory(MEM_ATTACK_COUNT, Integer.class) + ")");
    }

    /**
     * Remove all golem assignments targeting the given player.
     */
    public static void checkForgivePlayer(Player player) {
        // Removes matching assignments from every golem, but this method does not change the
        // golems' own current targets.
        if (player == null) {
            return;
        }
        // Find and remove golem assignments targeting this player
        golemAssignments.values().removeIf(assignment ->
            assignment.targetId.equals(player.getUniqueId())
        );
    }
    
    /**
     * Get the target that this golem was assigned to chase, or null if the assignment is no longer valid.
     */
    public static LivingEntity getGolemTarget(org.bukkit.entity.IronGolem golem) {
        // Invalid assignments are removed lazily here, so a golem that is no longer chasing
        // becomes available to findNearestAvailableGolem again.
        GolemAssignment assignment = golemAssignments.get(golem.getUniqueId());
        if (assignment == null) return null;
        LivingEntity target = resolveAssignedTarget(golem, assignment);
        if (target == null) {
            golemAssignments.remove(golem.getUniqueId());
            return null;
        }
        return target;
    }
    
    /**
     * Clear defense memory after combat ends.
     */
    private void clearDefenseMemory() {
        // Removes every defense key so the next hit starts from a clean state.
        if (context == null) return;
        context.removeMemory(MEM_ATTACKER);
        context.removeMemory(MEM_ATTACK_TIME);
        context.removeMemory(MEM_ATTACK_COUNT);
        context.removeMemory(MEM_LAST_WARNING);
        context.removeMemory(MEM_GOLEM_CALLED);
        context.removeMemory(MEM_ATTACK_LOCATION);
        context.removeMemory(MEM_GOLEM_TARGET);
    }

    /**
     * Send warning message and make villager shake head.
     */
    private void sendWarning(Player player, Villager villager) {
        // Make villager look at player
        lookAt(villager, player);
        
        // Send warning message to player
        MessageUtil.send(player, Component.text("Stop it.", NamedTextColor.RED));
        
        // Villager shakes head (as much as AI can)
        villager.getWorld().playSound(villager.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        
        // Written to the debug logger only; the player sees just the red message.
        SentientMobs.getInstance().getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(), 
            "Warned " + player.getName() + " to stop attacking");
    }
    
    /**
     * Request iron golem support against a threat without warning a player.
     */
    public static void requestGolemSupport(Villager villager, LivingEntity threat) {
        // Entry point for non-player threats; it reads ranges from the config and passes
        // notifyPlayer as false, so the per-villager cooldown applies.
        if (villager == null || threat == null) return;
        
        if (villager.isDead() || threat.isDead() || !villager.isValid() || !threat.isValid()) {
            return;
        }
        
        // Get config values
        ConfigManager config = SentientMobs.getInstance().getConfigManager();
        int callRange = config.getVillagerDefenseGolemRange();
        int chaseRange = config.getVillagerDefenseChaseRange();
        int chaseDuration = config.getVillagerDefenseChaseDuration();
        requestGolemSupport(villager, threat, callRange, chaseRange, chaseDuration, false);
    }
    
    /**
     * Call nearest iron golem to chase the attacking player.
     */
    private void callIronGolem(Villager villager, Player attacker) {
        // Uses this instance's settings with notifyPlayer true, which skips the cooldown; if no
        // golem is assigned, the player gets a fallback message instead.
        boolean called = requestGolemSupport(villager, attacker, golemCallRange, golemChaseRange, golemChaseDuration, true);
        if (!called) {
            MessageUtil.send(attacker, Component.text("The villager cries out for help!", NamedTextColor.RED));
        }
    }

    /**
     * Shared golem request logic (village-local call).
     *
     * @param notifyPlayer If true, sends player messaging and skips the per-villager call cooldown.
     * @return true if a golem was assigned to the threat, false otherwise.
     */
    private static boolean requestGolemSupport(Villager villager,
                                               LivingEntity threat,
                                               int golemCallRange,
                                               int golemChaseRange,
                                               int golemChaseDuration,
                                               boolean notifyPlayer) {
        if (villager == null || threat == null) {
            return false;
        }

        if (villager.isDead() || threat.isDead() || !villager.isValid() || !threat.isValid()) {
            return false;
        }

        // WorldGuard integration - check if golem summoning is allowed, on both paths
        SentientMobs plugin = SentientMobs.getInstance();
        // The region check runs only when the hook exists and reports itself available; otherwise
        // summoning is allowed.
        if (plugin != null && plugin.getWorldGuardHook() != null && plugin.getWorldGuardHook().isAvailable()) {
            if (!plugin.getWorldGuardHook().canSummonGolem(villager.getLocation())) {
                // Golem summoning disabled in this region
                return false;
            }
        }

        // Golems are looked up in the villager's world, so a threat in another world cannot be
        // chased.
        if (!villager.getWorld().equals(threat.getWorld())) {
            return false;
        }

        // Creative and spectator players are never chased; resolveAssignedTarget repeats this
        // check so a chase ends if the mode changes.
        if (threat instanceof Player p) {
            if (p.getGameMode() == org.bukkit.GameMode.CREATIVE || p.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
                return false;
            }
        }

        // Per-villager cooldown check to prevent rapid golem spam (3 second cooldown per villager).
        long now = System.currentTimeMillis();
        evictStaleThreatCooldowns(now);
        // The cooldown stamp is written before the golem search, so a failed search still blocks
        // this villager for 3000 ms.
        if (!notifyPlayer) {
            Long lastCall = villagerThreatCallCooldowns.get(villager.getUniqueId());
            if (lastCall != null && now - lastCall < THREAT_GOLEM_CALL_COOLDOWN_MS) {
                return false; // Villager on cooldown from calling a golem
            }
            villagerThreatCallCooldowns.put(villager.getUniqueId(), now);
        }

        // Drops expired or invalid assignments first so their golems count as free in the search
        // below.
        cleanupExpiredAssignments();

        Location villagerLoc = villager.getLocation();
        // Squared to match distanceSquared and avoid a square root; a range of 32 gives 1024.
        double rangeSquared = golemCallRange * golemCallRange;

        // Prefers a golem already chasing this threat, so a repeat request renews that golem's
        // assignment rather than pulling in a second golem.
        org.bukkit.entity.IronGolem nearestGolem = findAssignedGolemForTarget(villager, threat, rangeSquared);
        if (nearestGolem == null) {
            nearestGolem = findNearestAvailableGolem(villager, rangeSquared);
        }

        if (nearestGolem != null) {
            // Anchors the chase at a copy of the villager's current location, and later moves of
            // the villager do not shift it.
            GolemAssignment assignment = new GolemAssignment(
                threat.getUniqueId(),
                villagerLoc.clone(),
                golemChaseDuration * 50L,
                golemChaseRange
            );
            golemAssignments.put(nearestGolem.getUniqueId(), assignment);

            nearestGolem.setTarget(threat);
            // Config golem speed raised by 15% with a floor of 1.0: 0.8 gives 0.92, so 1.0 is
            // used, while 1.2 gives 1.38.
            double golemSpeed = Math.max(1.0, SentientMobs.getInstance().getConfigManager().getGolemSpeed() * 1.15);
            dev.brivitec.sentientmobs.util.PathfinderCompat.moveTo(nearestGolem, threat.getLocation(), golemSpeed);

            villager.getWorld().spawnParticle(dev.brivitec.sentientmobs.util.ParticleCompat.byName("ANGRY_VILLAGER", "VILLAGER_ANGRY"),
                villager.getLocation().add(0, 1.8, 0), 5, 0.3, 0.3, 0.3, 0);
            villager.getWorld().playSound(villager.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.8f);

            if (notifyPlayer && threat instanceof Player p) {
                MessageUtil.send(p, Component.text("The village is defending itself!", NamedTextColor.DARK_RED));
            }

            SentientMobs.getInstance().getDebugLogger().mobAI("Villager", villager.getUniqueId().toString(),
                "Called iron golem to defend against " + threat.getType());
            return true;
        }

        return false;
    }

    /**
     * Returns the first matching golem within range in map order, not the nearest one.
     */
    private static org.bukkit.entity.IronGolem findAssignedGolemForTarget(Villager villager, LivingEntity threat, double rangeSquared) {
        for (Map.Entry<UUID, GolemAssignment> entry : golemAssignments.entrySet()) {
            GolemAssignment assignment = entry.getValue();
            if (!assignment.targetId.equals(threat.getUniqueId())) {
                continue;
            }

            org.bukkit.entity.Entity entity = dev.brivitec.sentientmobs.util.EntityCompat.getEntity(entry.getKey());
            if (!(entity instanceof org.bukkit.entity.IronGolem golem) || golem.isDead() || !golem.isValid()) {
                // Two-argument remove deletes the entry only if it still holds this assignment, so
                // a replacement written in the meantime is kept.
                golemAssignments.remove(entry.getKey(), assignment);
                continue;
            }

            if (!golem.getWorld().equals(villager.getWorld())) {
                continue;
            }

            if (villager.getLocation().distanceSquared(golem.getLocation()) <= rangeSquared) {
                return golem;
            }
        }
        return null;
    }

    /**
     * Find nearest unassigned iron golem within range.
     */
    public static org.bukkit.entity.IronGolem findNearestAvailableGolem(Villager villager, double rangeSquared) {
        Location villagerLoc = villager.getLocation();
        
        org.bukkit.entity.IronGolem nearestGolem = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (org.bukkit.entity.IronGolem golem : villager.getWorld().getEntitiesByClass(org.bukkit.entity.IronGolem.class)) {
            if (golem.isDead() || !golem.isValid()) {
                continue;
            }
            double dist = villagerLoc.distanceSquared(golem.getLocation());
            if (dist < rangeSquared && dist < nearestDist) {
                // Check if this golem is not already assigned to chase someone
                if (!golemAssignments.containsKey(golem.getUniqueId())) {
                    nearestGolem = golem;
                    nearestDist = dist;
                }
            }
        }
        
        return nearestGolem;
    }
    
    /**
     * Clean up expired golem assignments where combat has ended.
     */
    private static void cleanupExpiredAssignments() {
        for (Map.Entry<UUID, GolemAssignment> entry : golemAssignments.entrySet()) {
            org.bukkit.entity.Entity golemEntity = dev.brivitec.sentientmobs.util.EntityCompat.getEntity(entry.getKey());
            if (golemEntity == null) {
                // On Folia a golem that cannot be found is left in the map; elsewhere a missing
                // golem removes the assignment.
                if (!dev.brivitec.sentientmobs.util.FoliaScheduler.isFolia()) {
                    golemAssignments.remove(entry.getKey(), entry.getValue());
                }
                continue;
            }
            if (!(golemEntity instanceof org.bukkit.entity.IronGolem golem)) {
                golemAssignments.remove(entry.getKey(), entry.getValue());
                continue;
            }
            
            if (resolveAssignedTarget(golem, entry.getValue()) == null) {
                golemAssignments.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Checks expiry, then whether the target still exists, is alive, is valid and is not in
     * creative or spectator mode; only players are then held to the chase range measured from the
     * anchor.
     */
    private static LivingEntity resolveAssignedTarget(org.bukkit.entity.IronGolem golem, GolemAssignment assignment) {
        // Expiry is measured from assignedTime, so a 30000 ms assignment made at time T ends after
        // T plus 30000.
        if (System.currentTimeMillis() - assignment.assignedTime > assignment.durationMs) {
            return null;
        }

        org.bukkit.entity.Entity entity = dev.brivitec.sentientmobs.util.EntityCompat.getEntity(assignment.targetId);
        if (!(entity instanceof LivingEntity target)) {
            return null;
        }
        if (target.isDead() || !target.isValid()) {
            return null;
        }
        if (target instanceof Player p && (p.getGameMode() == org.bukkit.GameMode.CREATIVE || p.getGameMode() == org.bukkit.GameMode.SPECTATOR)) {
            return null;
        }
        // Non-player threats have no distance limit and are chased until the time runs out or they
        // become invalid.
        if (target instanceof Player && assignment.attackLocation != null) {
            if (assignment.attackLocation.getWorld() == null) {
                return null;
            }
            if (!assignment.attackLocation.getWorld().equals(target.getWorld())) {
                return null;
            }
            double dist = target.getLocation().distance(assignment.attackLocation);
            // Straight-line distance from the anchor: with chaseRange 48, a player 50 blocks away
            // ends the chase.
            if (dist > assignment.chaseRange) {
                return null;
            }
        }
        return target;
    }

    @Override
    public void onEnter(LivingEntity entity) {
        // Nothing special on enter
    }

    @Override
    public void onExit(LivingEntity entity) {
        super.onExit(entity);
        // Don't clear memory here - let it persist for the defense window
    }
}
