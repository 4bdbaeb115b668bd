/*
 * Keeps a registry of living entities keyed by UUID, each with a StateMachine whose behaviors are
 * chosen by entity type and the current configuration. start() runs a repeating global timer that
 * calls updateAll. Off Folia, each run rebuilds a cache of player locations, ticks village
 * leadership, then walks the registry round-robin from a saved cursor, up to a per-run cap,
 * skipping entities far from players and throttling the rest by distance tier. On Folia, each run
 * instead schedules every entity's update on that entity's own scheduler, where distance is
 * measured against the world's players directly. Dead, invalid or ignored entities are dropped
 * along with their navigation and failure-log state, and a config reload rebuilds each machine's
 * behaviors in place.
 */
package dev.brivitec.sentientmobs.ai.manager;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.behavior.ChaseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.RetreatBehavior;
import dev.brivitec.sentientmobs.ai.behavior.animal.HerdDefenseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.creeper.SmartCreeperBehavior;
import dev.brivitec.sentientmobs.ai.behavior.enderman.SmartEndermanBehavior;
import dev.brivitec.sentientmobs.ai.behavior.generic.SmartPathingBehavior;
import dev.brivitec.sentientmobs.ai.behavior.golem.IronGolemDefendBehavior;
import dev.brivitec.sentientmobs.ai.behavior.golem.IronGolemEscortBehavior;
import dev.brivitec.sentientmobs.ai.behavior.golem.IronGolemPatrolBehavior;
import dev.brivitec.sentientmobs.ai.behavior.golem.VillageWarBehavior;
import dev.brivitec.sentientmobs.ai.behavior.illager.PillagerFormationBehavior;
import dev.brivitec.sentientmobs.ai.behavior.illager.RaidBlitzBehavior;
import dev.brivitec.sentientmobs.ai.behavior.skeleton.SkeletonRepositionBehavior;
import dev.brivitec.sentientmobs.ai.behavior.skeleton.SkeletonStrafeBehavior;
import dev.brivitec.sentientmobs.ai.behavior.skeleton.SmartSkeletonBehavior;
import dev.brivitec.sentientmobs.ai.behavior.spider.SmartSpiderBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerDefenseBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerFarmerBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerHomeBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerPanicBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerProfessionProductionBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerRaidShelterBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerSeekShelterBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerSocialBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.VillagerSupplyBehavior;
import dev.brivitec.sentientmobs.ai.behavior.villager.dialogue.VillagerDialogueAI;
import dev.brivitec.sentientmobs.ai.behavior.zombie.SmartZombieBehavior;
import dev.brivitec.sentientmobs.ai.behavior.zombie.SunlightAvoidanceBehavior;
import dev.brivitec.sentientmobs.ai.core.AIState;
import dev.brivitec.sentientmobs.ai.core.StateMachine;
import dev.brivitec.sentientmobs.compat.WorldGuardHook;
import dev.brivitec.sentientmobs.config.ConfigManager;
import dev.brivitec.sentientmobs.event.VillageLeaderChangeReason;
import dev.brivitec.sentientmobs.util.FoliaScheduler;
import dev.brivitec.sentientmobs.util.PlatformUtil;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/**
 * Central manager for all AI entities.
 * Uses a centralized scheduler task with tiered updates and round-robin processing.
 */
public class AIManager implements ConfigManager.ConfigChangeListener {

    private final SentientMobs plugin;
    /**
     * Ranges, caps and feature flags are read from this on every use, so they follow a reload;
     * only the timer interval is read once, in start().
     */
    private final ConfigManager config;

    // Central registry of all active entities and their state machines
    private final Map<UUID, StateMachine> activeEntities;

    // Central AI Task handle
    private FoliaScheduler.Handle aiTask;
    
    // Tick count used to stagger entity updates across ticks
    private int tickCounter = 0;

    /**
     * Set after each entity whose update was attempted and reset to null when a pass reaches the
     * end of the map. It is therefore non-null only after a pass stopped at maxPerTick. The Folia
     * path never reads it.
     */
    private UUID updateCursor;
    /**
     * Nanoseconds spent in the last non-Folia updateAll run. The Folia branch returns before
     * timing, so there this keeps its previous value.
     */
    private long lastUpdateTime;
    /**
     * Exponential moving average in milliseconds with weight 0.1 on the newest sample. For
     * example, an average of 5.0 followed by a 20 ms run gives 5.0 * 0.9 + 20 * 0.1 = 6.5.
     */
    private double averageUpdateTime;
    /**
     * Rebuilt from scratch on each non-Folia run and read only by getMinDistanceToPlayerSq. It is
     * keyed by player UUID, so each eligible player appears once.
     */
    private final Map<UUID, Location> playerLocationCache = new ConcurrentHashMap<>();
    /**
     * Compared against a per-entity counter that advances once per failed update, not once per
     * server tick. With 600, a run of consecutive failures logs at failure 1, 601, 1201 and so on.
     */
    private static final long AI_FAILURE_LOG_INTERVAL_TICKS = 600L;
    private final Map<UUID, Integer> aiFailureCounts = new ConcurrentHashMap<>();
    private final Map<UUID, Long> aiFailureTicksSinceLog = new ConcurrentHashMap<>();

    /**
     * Called after each successful update and on every removal, so the next failure for that id
     * logs at once as a first failure.
     */
    private void clearAiFailureLog(UUID entityId) {
        aiFailureCounts.remove(entityId);
        aiFailureTicksSinceLog.remove(entityId);
    }

    /**
     * merge on a ConcurrentHashMap increments atomically per key. Trace: first failure gives
     * consecutive 1 and logs, then sinceLog is reset to 0. Failures 2 to 600 raise sinceLog to 1
     * through 599 and return early. Failure 601 brings sinceLog to 600, which passes the check, so
     * it logs and resets again.
     */
    private void logAiUpdateFailure(UUID entityId, Exception e) {
        int consecutive = aiFailureCounts.merge(entityId, 1, Integer::sum);
        long sinceLog = aiFailureTicksSinceLog.merge(entityId, 1L, Long::sum);
        if (consecutive > 1 && sinceLog < AI_FAILURE_LOG_INTERVAL_TICKS) {
            return;
        }
        aiFailureTicksSinceLog.put(entityId, 0L);
        String message = consecutive > 1
            ? "Error updating AI for " + entityId + " (" + consecutive + " consecutive failures, last error)"
            : "Error updating AI for " + entityId;
        plugin.getDebugLogger().error(message, e);
    }

    // Entity type mappings for fast lookup
    private static final Set<EntityType> ZOMBIE_TYPES = EnumSet.of(
        EntityType.ZOMBIE,
        EntityType.HUSK,
        EntityType.DROWNED,
        EntityType.ZOMBIE_VILLAGER
    );

    /**
     * Each entity type belongs to one set only, so the if/else chains in createStateMachine and
     * refreshStateMachine pick exactly one setup method. ZOMBIE_VILLAGER belongs to the zombie
     * set, not the villager set.
     */
    private static final Set<EntityType> SKELETON_TYPES = EnumSet.of(
        EntityType.SKELETON,
        EntityType.STRAY,
        EntityType.WITHER_SKELETON
    );

    private static final Set<EntityType> VILLAGER_TYPES = EnumSet.of(EntityType.VILLAGER);

    /**
     * Ravagers and witches share the illager setup and its on/off switch (isPillagerEnabled).
     * Witches are also treated as ranged in setupIllagerAI.
     */
    private static final Set<EntityType> ILLAGER_TYPES = EnumSet.of(
        EntityType.PILLAGER,
        EntityType.VINDICATOR,
        EntityType.EVOKER,
        EntityType.RAVAGER,
        EntityType.WITCH
    );

    private static final Set<EntityType> CREEPER_TYPES = EnumSet.of(EntityType.CREEPER);
    private static final Set<EntityType> SPIDER_TYPES = EnumSet.of(EntityType.SPIDER, EntityType.CAVE_SPIDER);
    private static final Set<EntityType> IRON_GOLEM_TYPES = EnumSet.of(EntityType.IRON_GOLEM);
    /**
     * Only these three animals get herd behavior; every other passive mob is unsupported and is
     * never registered.
     */
    private static final Set<EntityType> HERD_ANIMAL_TYPES = EnumSet.of(EntityType.COW, EntityType.SHEEP, EntityType.HORSE);
    private static final Set<EntityType> ENDERMAN_TYPES = EnumSet.of(EntityType.ENDERMAN);

    public AIManager(SentientMobs plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        // The listener is added here rather than in start(), so onConfigReloaded can fire before
        // the timer runs. stop() removes it.
        this.config.addListener(this);
        // Entries are removed both by the timer's iterator and, on Folia, by entity tasks on
        // region threads. ConcurrentHashMap allows removal while other code is iterating.
        this.activeEntities = new ConcurrentHashMap<>();
        this.tickCounter = 0;
        this.averageUpdateTime = 0;
    }

    /**
     * A second call returns early while a live task exists, so repeated starts do not stack
     * timers.
     */
    public void start() {
        if (aiTask != null && !aiTask.isCancelled()) return;

        // The same value is used as the initial delay and as the period, in server ticks. Changing
        // it in the config takes effect only after stop() and start().
        int interval = config.getAiUpdateInterval();
        
        // Run on global scheduler (Folia safe)
        aiTask = FoliaScheduler.globalTimer(this::updateAll, interval, interval);

        plugin.getDebugLogger().info("AI Manager started with interval: " + interval);
    }

    /**
     * Removes the config listener first, so no reload can rebuild machines during teardown. It
     * then cancels the timer and clears every machine before emptying the registry and the failure
     * logs.
     */
    public void stop() {
        if (plugin != null && plugin.getConfigManager() != null) {
            plugin.getConfigManager().removeListener(this);
        }
        // Cancel central task
        if (aiTask != null) {
            aiTask.cancel();
            aiTask = null;
        }

        // Cleanup all state machines
        for (StateMachine sm : activeEntities.values()) {
            sm.clear();
        }

        activeEntities.clear();
        aiFailureCounts.clear();
        aiFailureTicksSinceLog.clear();
        plugin.getDebugLogger().info("AI Manager stopped");
    }

    /**
     * Scans every loaded world once, skipping players, invalid or dead entities, unsupported types
     * and ignored entities. The count includes only entities actually added; registerEntity
     * returns false for ids already present and for types whose AI is switched off.
     */
    public int registerLoadedEntities() {
        int count = 0;
        for (World world : plugin.getServer().getWorlds()) {
            for (LivingEntity entity : world.getLivingEntities()) {
                if (!entity.isValid() || entity.isDead() || entity instanceof Player) {
                    continue;
                }
                if (!supportsEntityType(entity.getType()) || shouldIgnoreEntity(entity)) {
                    continue;
                }
                if (registerEntity(entity)) {
                    count++;
                }
            }
        }
        plugin.getDebugLogger().info("Registered loaded entities: " + count);
        return count;
    }

    /**
     * Update loop called by the central scheduler.
     */
    private void updateAll() {
        long startTime = System.nanoTime();
        // Counts timer runs, not server ticks. shouldUpdate adds it to each entity's hash to
        // spread updates across runs.
        tickCounter++;

        // On Folia, entity state may only be touched from its region, so this run only hands out
        // work and returns. Player caching, the per-run cap, the cursor and timing all belong to
        // the non-Folia path.
        if (FoliaScheduler.isFolia()) {
            VillagePoliticsManager politics = plugin.getVillagePoliticsManager();
            if (politics != null) {
                // The politics manager is fetched again inside the task because the task runs
                // later on the global region. Any error from the leadership tick is logged and
                // caught so it cannot stop the timer.
                Runnable leadership = () -> {
                    try {
                        VillagePoliticsManager p = plugin.getVillagePoliticsManager();
                        if (p != null) p.tickLeadership();
                    } catch (Throwable t) {
                        plugin.getDebugLogger().error("Error in village leadership tick", t);
                    }
                };
                // Queues leadership on the global region instead of calling it here, which keeps
                // it on the global region thread.
                FoliaScheduler.runGlobal(leadership);
            }

            // Schedules every registered entity on each run, with no maxPerTick cap; distance and
            // throttle checks happen inside each entity task.
            scheduleFoliaEntityUpdates();
            return;
        }

        // Must run before the loop, because getMinDistanceToPlayerSq reads only this cache and
        // would otherwise see the previous run's players.
        updatePlayerCache();
        if (plugin.getVillagePoliticsManager() != null) {
            plugin.getVillagePoliticsManager().tickLeadership();
        }

        // Update entities
        int processed = 0;
        // Limits how many updates are attempted, not how many entries are visited. Entities
        // skipped for distance, throttling or region rules do not count, so one run can walk the
        // whole map.
        int maxPerTick = config.getMaxMobsPerTick();
        
        // ConcurrentHashMap iteration is weakly consistent and follows its internal bin order, so
        // an entity registered mid-cycle may fall before or after the cursor.
        Iterator<Map.Entry<UUID, StateMachine>> iterator = activeEntities.entrySet().iterator();
        
        // Fast-forward to cursor if we have one (simple optimization)
        if (updateCursor != null) {
            boolean found = false;
            while (iterator.hasNext()) {
                Map.Entry<UUID, StateMachine> entry = iterator.next();
                if (entry.getKey().equals(updateCursor)) {
                    found = true;
                    break;
                }
            }
            // Wrap around when the cursor is gone or was the last entry
            if (!found || !iterator.hasNext()) {
                iterator = activeEntities.entrySet().iterator();
                updateCursor = null;
            }
        }

        while (iterator.hasNext() && processed < maxPerTick) {
            Map.Entry<UUID, StateMachine> entry = iterator.next();
            UUID entityId = entry.getKey();
            StateMachine stateMachine = entry.getValue();
            LivingEntity entity = stateMachine.getEntity();

            // A null, dead or invalid entity is removed here for good. Villager leadership is
            // notified first, then navigation is stopped, the machine is cleared and the failure
            // log is dropped, before the entry leaves the map through the iterator.
            if (entity == null || entity.isDead() || !entity.isValid()) {
                // instanceof is false for null, so a null entity skips the politics call without a
                // separate check.
                if (entity instanceof Villager && plugin.getVillagePoliticsManager() != null) {
                    plugin.getVillagePoliticsManager().handleLeaderInvalid(entity, VillageLeaderChangeReason.LEADER_INVALID);
                }
                if (entity != null) {
                    plugin.getMobNavigationManager().stop(entity);
                }
                stateMachine.clear();
                clearAiFailureLog(entityId);
                iterator.remove();
                continue;
            }

            // Catches entities registered earlier that have since become ignored, such as a
            // villager later made a shopkeeper. They get the same teardown as dead ones.
            if (shouldIgnoreEntity(entity)) {
                if (entity instanceof Villager && plugin.getVillagePoliticsManager() != null) {
                    plugin.getVillagePoliticsManager().handleLeaderInvalid(entity, VillageLeaderChangeReason.LEADER_INVALID);
                }
                plugin.getMobNavigationManager().stop(entity);
                stateMachine.clear();
                clearAiFailureLog(entityId);
                iterator.remove();
                continue;
            }

            double minDistSq = getMinDistanceToPlayerSq(entity);

            // The cast comes before the multiply, so the square is computed in double and a large
            // configured range cannot overflow int. A range of 64 gives 4096.0.
            double tier3Sq = (double) config.getTier3Range() * config.getTier3Range();

            // Entities beyond tier 3 from every eligible player are skipped and stay registered.
            // This includes entities in worlds with no eligible player, since their distance is
            // MAX_VALUE.
            if (minDistSq > tier3Sq) {
                continue;
            }

            // Runs only for entities within tier 3, so the hash-based stagger decides which of
            // them update on this run.
            if (!shouldUpdate(entityId, minDistSq)) {
                continue;
            }

            // Region lookup comes last among the skips, so it is done only for entities that are
            // otherwise due. A denied entity stays registered and does not count toward the cap.
            WorldGuardHook wg = plugin.getWorldGuardHook();
            if (wg != null && wg.isAvailable() && !wg.canAiRun(entity.getLocation())) {
                continue;
            }

            // A throwing behavior is logged and the loop moves on, so one broken entity cannot
            // stop the rest of the pass. Success resets its failure streak.
            try {
                stateMachine.update();
                clearAiFailureLog(entityId);
            } catch (Exception e) {
                logAiUpdateFailure(entityId, e);
            }
            // Set even when update threw, so a failing entity still uses up its slot and the next
            // run resumes after it.
            updateCursor = entityId;
            processed++;
        }
        // A pass that reached the end starts the next one from the top, so entries before the cursor
        // still run when every entry after it is skipped (by a region or a distance tier); only a
        // pass cut short by maxPerTick resumes after its cursor.
        if (!iterator.hasNext()) {
            updateCursor = null;
        }

        // Performance tracking
        long endTime = System.nanoTime();
        lastUpdateTime = endTime - startTime;
        // Dividing by 1_000_000.0 converts nanoseconds to milliseconds before the sample is
        // blended in. shouldUpdate compares the result with its 10 ms threshold.
        averageUpdateTime = (averageUpdateTime * 0.9) + (lastUpdateTime / 1_000_000.0 * 0.1);
        
        // Emits the entity count and average on every 100th run, and only when debug logging is
        // on.
        if (tickCounter % 100 == 0 && plugin.getDebugLogger().isDebugEnabled()) {
            plugin.getDebugLogger().debug(String.format("AI Update | Entities=%d | Avg=%.2fms", 
                activeEntities.size(), averageUpdateTime));
        }
    }

    /**
     * Iterates the live map. Removals made here and by the scheduled tasks are allowed during
     * iteration. Entries with no entity are torn down at once because there is nothing to schedule
     * them on.
     */
    private void scheduleFoliaEntityUpdates() {
        for (Map.Entry<UUID, StateMachine> entry : activeEntities.entrySet()) {
            final UUID id = entry.getKey();
            final StateMachine sm = entry.getValue();
            if (sm == null) {
                activeEntities.remove(id);
                clearAiFailureLog(id);
                plugin.getMobNavigationManager().stopById(id);
                continue;
            }

            LivingEntity entity = sm.getEntity();
            if (entity == null) {
                sm.clear();
                activeEntities.remove(id);
                clearAiFailureLog(id);
                plugin.getMobNavigationManager().stopById(id);
                continue;
            }

            // The lambda captures id, machine and entity, so the task works on this snapshot even
            // if the registry changes before it runs.
            FoliaScheduler.entityNow(entity, () -> updateSingleEntityFolia(id, sm, entity));
        }
    }

    /**
     * Runs on the entity's own scheduler. Because the player cache is not filled on Folia, it
     * scans the entity's world for players itself. The whole body is inside the try, so an
     * exception in any check also goes through the failure log.
     */
    private void updateSingleEntityFolia(UUID id, StateMachine sm, LivingEntity entity) {
        try {
            // Same teardown order as the non-Folia loop, but removal goes through the map by id
            // because no iterator is held here.
            if (entity == null || entity.isDead() || !entity.isValid()) {
                reportLeaderInvalid(entity);
                if (entity != null) {
                    plugin.getMobNavigationManager().stop(entity);
                }
                sm.clear();
                activeEntities.remove(id);
                clearAiFailureLog(id);
                return;
            }

            if (shouldIgnoreEntity(entity)) {
                reportLeaderInvalid(entity);
                plugin.getMobNavigationManager().stop(entity);
                sm.clear();
                activeEntities.remove(id);
                clearAiFailureLog(id);
                return;
            }

            // An entity with no world cannot be compared with players, so it is dropped rather
            // than skipped.
            World world = entity.getWorld();
            if (world == null) {
                sm.clear();
                activeEntities.remove(id);
                clearAiFailureLog(id);
                plugin.getMobNavigationManager().stop(entity);
                return;
            }

            double tier3Sq = (double) config.getTier3Range() * config.getTier3Range();
            // Stays at MAX_VALUE when no eligible player is in this world, so the entity is then
            // skipped as out of range.
            double minDistSq = Double.MAX_VALUE;
            Location entityLoc = entity.getLocation();

            // Uses the same player filter as updatePlayerCache (alive, valid, not creative or
            // spectator), so both paths measure distance to the same set of players.
            for (Player p : world.getPlayers()) {
                if (p == null || p == entity) continue;
                if (p.isDead() || !p.isValid()) continue;
                if (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR) continue;
                Location pl = p.getLocation();
                // Players whose location reports another world are ignored, so only same-world
                // distances feed the minimum.
                if (pl == null || pl.getWorld() == null || !pl.getWorld().equals(world)) continue;
                double d = pl.distanceSquared(entityLoc);
                if (d < minDistSq) {
                    minDistSq = d;
                }
            }

            if (minDistSq > tier3Sq) {
                return;
            }

            if (!shouldUpdate(id, minDistSq)) {
                return;
            }

            // No WorldGuard check is made on this path; only distance and the stagger gate the
            // update.
            sm.update();
            clearAiFailureLog(id);
        } catch (Exception e) {
            logAiUpdateFailure(id, e);
        }
    }

    /**
     * Shared by the Folia path; the non-Folia loop does the same check inline.
     */
    private void reportLeaderInvalid(LivingEntity entity) {
        if (entity instanceof Villager && plugin.getVillagePoliticsManager() != null) {
            plugin.getVillagePoliticsManager().handleLeaderInvalid(entity, VillageLeaderChangeReason.LEADER_INVALID);
        }
    }

    /**
     * Clearing first drops players who left, died or switched to creative or spectator since the
     * last run.
     */
    private void updatePlayerCache() {
        playerLocationCache.clear();
        for (World world : plugin.getServer().getWorlds()) {
            for (Player player : world.getPlayers()) {
                if (player.isDead() || !player.isValid()) {
                    continue;
                }
                if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }
                playerLocationCache.put(player.getUniqueId(), player.getLocation());
            }
        }
    }

    /**
     * Linear over the cached players, counting only those in the entity's world. Squared distances
     * avoid a square root. An entity 30 blocks from its nearest player yields 900.0, and one with
     * no player in its world yields MAX_VALUE.
     */
    private double getMinDistanceToPlayerSq(LivingEntity entity) {
        Location loc = entity.getLocation();
        World world = loc.getWorld();
        // An entity with no world gets MAX_VALUE and is then skipped as beyond tier 3.
        if (world == null) {
            return Double.MAX_VALUE;
        }
        double minDistSq = Double.MAX_VALUE;
        for (Location playerLoc : playerLocationCache.values()) {
            if (playerLoc.getWorld() == null || !playerLoc.getWorld().equals(world)) {
                continue;
            }
            double distSq = loc.distanceSquared(playerLoc);
            if (distSq < minDistSq) {
                minDistSq = distSq;
            }
        }
        return minDistSq;
    }

    /**
     * Determines if an entity should be updated this tick based on distance and server load.
     */
    private boolean shouldUpdate(UUID entityId, double minDistSq) {
        boolean isPaper = PlatformUtil.isPaper() || PlatformUtil.isPurpur();
        boolean isFolia = PlatformUtil.isFolia();

        int updateInterval;
        double tier1Sq = (double) config.getTier1Range() * config.getTier1Range();
        double tier2Sq = (double) config.getTier2Range() * config.getTier2Range();

        // Strict comparisons: a distance exactly at the tier 1 range uses tier 2 intervals.
        // Everything from the tier 2 range outward uses tier 3 intervals, because callers have
        // already skipped entities beyond tier 3.
        if (minDistSq < tier2Sq) {
            if (minDistSq < tier1Sq) {
                // Tier 1: Close (approx Tier 1 range)
                updateInterval = isPaper ? 1 : (isFolia ? 1 : 2);
            } else {
                // Tier 2: Medium
                updateInterval = isPaper ? 3 : (isFolia ? 2 : 5);
            }
        } else {
            // Tier 3: Far
            updateInterval = isPaper ? 15 : (isFolia ? 10 : 20);
        }

        // Adjust interval based on server load for non-Paper
        if (!isPaper && averageUpdateTime > 10.0) { // 10ms threshold
            updateInterval *= 2;
        }
        
        // checking if (tick + id) % interval == 0 distributes load across ticks
        if ((tickCounter + Math.abs(entityId.hashCode())) % updateInterval == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for null or dead entities, for ids already present (the existing machine is
     * kept) and for types with no machine. An ignored entity is unregistered at this point, which
     * also clears any state left from an earlier registration.
     */
    public boolean registerEntity(LivingEntity entity) {
        if (entity == null || entity.isDead()) return false;
        if (shouldIgnoreEntity(entity)) {
            unregisterEntity(entity.getUniqueId());
            return false;
        }
        UUID id = entity.getUniqueId();
        if (activeEntities.containsKey(id)) return false;

        StateMachine stateMachine = createStateMachine(entity);
        if (stateMachine == null) return false;

        activeEntities.put(id, stateMachine);
        // Logs only the first eight characters of the UUID.
        plugin.getDebugLogger().debug("Registered entity: " + entity.getType() + " #" + id.toString().substring(0, 8));
        return true;
    }

    /**
     * Also works for ids not in the registry: every per-id cleanup below still runs. Navigation is
     * stopped by entity when the machine still holds one, and always by id.
     */
    public void unregisterEntity(UUID entityId) {
        StateMachine sm = activeEntities.remove(entityId);
        if (sm != null) {
            sm.clear();
        }
        clearAiFailureLog(entityId);
        if (plugin.getMemoryManager() != null) {
            plugin.getMemoryManager().clearEntity(entityId);
        }
        if (plugin.getPersonalityManager() != null) {
            plugin.getPersonalityManager().removeProfile(entityId);
        }
        if (plugin.getCommunityChestManager() != null) {
            plugin.getCommunityChestManager().forgetVillager(entityId);
        }
        if (plugin.getSquadManager() != null) {
            plugin.getSquadManager().removeMember(entityId);
        }
        VillagerDialogueAI.forgetVillager(entityId);
        VillagerDefenseBehavior.forgetVillager(entityId);
        LivingEntity entity = sm == null ? null : sm.getEntity();
        if (plugin.getMobNavigationManager() != null) {
            if (entity != null) {
                plugin.getMobNavigationManager().stop(entity);
            }
            plugin.getMobNavigationManager().stopById(entityId);
        }
    }

    /**
     * Returns null when the type's AI is off or the type is unsupported. A returned machine can
     * still have no behaviors, for example a zombie with smart zombie off; it is then registered
     * and updated all the same.
     */
    private StateMachine createStateMachine(LivingEntity entity) {
        EntityType type = entity.getType();
        if (!isAiEnabledFor(type)) {
            return null;
        }
        StateMachine sm = new StateMachine(entity, plugin);

        if (ZOMBIE_TYPES.contains(type)) {
            setupZombieAI(sm);
        } else if (SKELETON_TYPES.contains(type)) {
            setupSkeletonAI(sm);
        } else if (VILLAGER_TYPES.contains(type)) {
            setupVillagerAI(sm);
        } else if (ILLAGER_TYPES.contains(type)) {
            setupIllagerAI(sm, type);
        } else if (CREEPER_TYPES.contains(type)) {
            setupCreeperAI(sm);
        } else if (SPIDER_TYPES.contains(type)) {
            setupSpiderAI(sm);
        } else if (IRON_GOLEM_TYPES.contains(type)) {
            setupIronGolemAI(sm);
        } else if (HERD_ANIMAL_TYPES.contains(type)) {
            setupHerdAnimalAI(sm);
        } else if (ENDERMAN_TYPES.contains(type)) {
            setupEndermanAI(sm);
        } else {
            return null;
        }

        return sm;
    }

    /**
     * With smart zombie off, nothing is registered, not even sunlight avoidance.
     */
    private void setupZombieAI(StateMachine sm) {
        if (!config.isSmartZombieEnabled()) {
            return;
        }

        SmartZombieBehavior smartZombie = new SmartZombieBehavior(
            config.getZombieDetectionRange(),
            config.getZombieAttackRange(),
            config.getZombieSmartSpeed(),
            config.getZombieCoordinationRange(),
            config.getZombieFlankingChance(),
            config.getZombieMinGroupSize(),
            config.getZombieRetreatHealthThreshold(),
            config.getZombieRetreatDuration(),
            config.getZombieRetreatDistance()
        );
        smartZombie.setContext(sm.getContext());
        sm.registerBehavior(AIState.ATTACK, smartZombie);

        SunlightAvoidanceBehavior sunlight = new SunlightAvoidanceBehavior(12.0, 0.95);
        sunlight.setContext(sm.getContext());
        sm.registerBehavior(AIState.SEEK_COVER, sunlight);
    }

    /**
     * Smart mode registers one combined ATTACK behavior plus sunlight avoidance and returns, so it
     * gets no chase. Otherwise reposition, strafe and retreat are each switched on separately, and
     * sunlight avoidance and chase are always added.
     */
    private void setupSkeletonAI(StateMachine sm) {
        if (config.isSmartSkeletonEnabled()) {
            SmartSkeletonBehavior smartSkeleton = new SmartSkeletonBehavior(
                config.getSkeletonOptimalDistance(),
                config.getSkeletonDistanceTolerance(),
                config.getSkeletonRepositionSpeed(),
                config.getSkeletonStrafeChance(),
                config.getSkeletonStrafeInterval(),
                config.getSkeletonStrafeSpeed(),
                config.isSkeletonPreferHighGround(),
                config.getSkeletonAvoidMeleeRange(),
                config.getSkeletonCoverHealthThreshold()
            );
            smartSkeleton.setContext(sm.getContext());
            sm.registerBehavior(AIState.ATTACK, smartSkeleton);
            registerSunlightAvoidance(sm);
            return;
        }

        if (config.isSkeletonDistanceEnabled()) {
            SkeletonRepositionBehavior reposition = new SkeletonRepositionBehavior(
                config.getSkeletonOptimalDistance(),
                config.getSkeletonDistanceTolerance(),
                config.getSkeletonRepositionSpeed(),
                config.isSkeletonPreferHighGround(),
                config.getSkeletonAvoidMeleeRange()
            );
            reposition.setContext(sm.getContext());
            sm.registerBehavior(AIState.REPOSITION, reposition);
        }

        if (config.isSkeletonStrafingEnabled()) {
            SkeletonStrafeBehavior strafe = new SkeletonStrafeBehavior(
                config.getSkeletonStrafeChance(),
                config.getSkeletonStrafeInterval(),
                config.getSkeletonStrafeSpeed()
            );
            strafe.setContext(sm.getContext());
            sm.registerBehavior(AIState.STRAFE, strafe);
        }

        if (config.isSkeletonSeekCoverOnLowHealth()) {
            RetreatBehavior.Options options = new RetreatBehavior.Options();
            options.healthThreshold = config.getSkeletonCoverHealthThreshold();
            // Skeletons stop retreating 0.2 above the trigger threshold, capped at full health. A
            // threshold of 0.3 gives 0.5, and 0.9 gives 1.0.
            options.recoveryThreshold = Math.min(1.0, config.getSkeletonCoverHealthThreshold() + 0.2);
            options.durationTicks = config.getSkeletonRetreatDuration();
            options.retreatDistance = config.getSkeletonRetreatDistance();
            options.speed = config.getSkeletonRetreatSpeed();
            options.cooldownTicks = config.getSkeletonRetreatCooldown();
            options.lookAtThreat = config.isSkeletonRetreatLookAtThreat();
            options.seekCover = config.isSkeletonRetreatSeekCover();
            RetreatBehavior retreat = new RetreatBehavior(options);
            retreat.setContext(sm.getContext());
            sm.registerBehavior(AIState.RETREAT, retreat);
        }

        registerSunlightAvoidance(sm);

        // Fixed arguments, not taken from config; unlike the behaviors above, they do not change
        // on reload.
        ChaseBehavior chase = new ChaseBehavior(32.0, 48.0, 1.0, 5);
        chase.setContext(sm.getContext());
        sm.registerBehavior(AIState.CHASE, chase);
    }

    /**
     * Each villager behavior is registered only when its own flag is on. Raid shelter also needs
     * raid defense enabled. The supply chest range is shared by supply, farming and production.
     */
    private void setupVillagerAI(StateMachine sm) {
        if (config.isRaidDefenseEnabled() && config.isRaidDefenseGatherVillagers()) {
            VillagerRaidShelterBehavior raidShelter = new VillagerRaidShelterBehavior(
                config.getRaidDefenseVillageRadius(),
                0.86
            );
            raidShelter.setContext(sm.getContext());
            sm.registerBehavior(AIState.RAID_SHELTER, raidShelter);
        }

        if (config.isVillagerDangerEnabled()) {
            VillagerPanicBehavior panic = new VillagerPanicBehavior(
                config.getVillagerDetectionRange(),
                config.getVillagerPanicDuration(),
                0.85
            );
            panic.setContext(sm.getContext());
            sm.registerBehavior(AIState.PANIC, panic);
        }

        if (config.isVillagerShelterEnabled()) {
            VillagerSeekShelterBehavior shelter = new VillagerSeekShelterBehavior(
                config.getVillagerSafeSearchRange(),
                config.getVillagerShelterCooldown(),
                config.getVillagerPreferredShelters(),
                0.8
            );
            shelter.setContext(sm.getContext());
            sm.registerBehavior(AIState.HIDE, shelter);
        }

        if (config.isVillagerGroupEnabled()) {
            VillagerSocialBehavior social = new VillagerSocialBehavior(
                config.getVillagerAlertRange(),
                config.getVillagerDetectionRange(),
                config.getVillagerFollowOthersChance(),
                0.65
            );
            social.setContext(sm.getContext());
            sm.registerBehavior(AIState.SOCIAL, social);
        }

        if (config.isVillagerSupplyEnabled()) {
            VillagerSupplyBehavior supply = new VillagerSupplyBehavior(
                config.getVillagerSupplySearchRange(),
                config.getVillagerSupplyChestRange(),
                config.getVillagerSupplySpeed()
            );
            supply.setContext(sm.getContext());
            sm.registerBehavior(AIState.SUPPLY, supply);
        }

        if (config.isVillagerFarmerWorkEnabled()) {
            VillagerFarmerBehavior farmer = new VillagerFarmerBehavior(
                config.getVillagerFarmerFarmRange(),
                config.getVillagerSupplyChestRange(),
                0.68
            );
            farmer.setContext(sm.getContext());
            sm.registerBehavior(AIState.WORK, farmer);
        }

        if (config.isVillagerProfessionWorkEnabled()) {
            VillagerProfessionProductionBehavior production = new VillagerProfessionProductionBehavior(
                config.getVillagerSupplyChestRange(),
                config.getVillagerProfessionWorkstationRange(),
                config.getVillagerProfessionProductionInterval(),
                0.66
            );
            production.setContext(sm.getContext());
            sm.registerBehavior(AIState.PRODUCE, production);
        }

        if (config.isVillagerDefenseEnabled()) {
            VillagerDefenseBehavior defense = new VillagerDefenseBehavior(
                config.getVillagerDefenseWarningDuration(),
                config.getVillagerDefenseGolemRange(),
                config.getVillagerDefenseChaseRange(),
                config.getVillagerDefenseChaseDuration(),
                1.0
            );
            defense.setContext(sm.getContext());
            // Defense sits under ATTACK, the state other mob families use for their main combat
            // behavior.
            sm.registerBehavior(AIState.ATTACK, defense);
        }

        if (config.isVillagerHomeEnabled()) {
            // Home behavior uses fixed arguments rather than config values.
            VillagerHomeBehavior home = new VillagerHomeBehavior(0.7, 1, 600);
            home.setContext(sm.getContext());
            sm.registerBehavior(AIState.WANDER, home);
        }
    }

    /**
     * Blitz and formation follow config, but pathing toward players is always registered for every
     * type in this family.
     */
    private void setupIllagerAI(StateMachine sm, EntityType type) {
        if (config.isRaidBlitzEnabled()) {
            RaidBlitzBehavior blitz = new RaidBlitzBehavior(
                config.getRaidDetectionRange(),
                config.getRaidAttackRange(),
                config.getRaidBlitzSpeed()
            );
            blitz.setContext(sm.getContext());
            sm.registerBehavior(AIState.ATTACK, blitz);
        }

        if (config.isPillagerFormationEnabled()) {
            PillagerFormationBehavior formation = new PillagerFormationBehavior(
                config.getPillagerMinGroupSize(),
                config.getPillagerCoordinationRange(),
                config.getPillagerPreferredRange(),
                config.getPillagerFormationSpeed()
            );
            formation.setContext(sm.getContext());
            sm.registerBehavior(AIState.FORMATION, formation);
        }

        // Pillagers, evokers and witches count as ranged, while vindicators and ravagers do not.
        // Ranged types get a lower speed argument, a stop distance of three quarters of the
        // preferred range (a preferred range of 16 gives 12.0) and a repath interval of 60 instead
        // of 30.
        boolean ranged = type == EntityType.PILLAGER || type == EntityType.EVOKER || type == EntityType.WITCH;
        SmartPathingBehavior pathing = new SmartPathingBehavior(
            SmartPathingBehavior.TargetMode.PLAYERS,
            36.0,
            56.0,
            ranged ? 0.95 : 1.12,
            ranged ? config.getPillagerPreferredRange() * 0.75 : 2.3,
            !ranged,
            11
        );
        pathing.setRepathInterval(ranged ? 60 : 30);
        pathing.setContext(sm.getContext());
        sm.registerBehavior(AIState.PATHFIND, pathing);
    }

    /**
     * Registered whenever creeper AI is on, with fixed arguments and no per-behavior switch.
     */
    private void setupCreeperAI(StateMachine sm) {
        SmartCreeperBehavior creeper = new SmartCreeperBehavior(30.0, 44.0, 1.05, 3.1);
        creeper.setContext(sm.getContext());
        sm.registerBehavior(AIState.PATHFIND, creeper);
    }

    /**
     * Registered whenever spider AI is on, with fixed arguments.
     */
    private void setupSpiderAI(StateMachine sm) {
        SmartSpiderBehavior spider = new SmartSpiderBehavior(24.0, 2.4, 1.02, 1.08);
        spider.setContext(sm.getContext());
        sm.registerBehavior(AIState.PATHFIND, spider);
    }

    /**
     * Escort reads raw keys from the plugin config, defaulting to true, instead of going through
     * ConfigManager. It is registered for both WANDER and ATTACK, and patrol, defend and war are
     * then registered for those same states in this order.
     */
    private void setupIronGolemAI(StateMachine sm) {
        if (plugin.getConfig().getBoolean("politics.enabled", true)
            && plugin.getConfig().getBoolean("politics.governance.enable-mayor", true)) {
            IronGolemEscortBehavior escort = new IronGolemEscortBehavior();
            escort.setContext(sm.getContext());
            sm.registerBehavior(AIState.WANDER, escort);
            sm.registerBehavior(AIState.ATTACK, escort);
        }

        if (config.isGolemPatrolEnabled()) {
            IronGolemPatrolBehavior patrol = new IronGolemPatrolBehavior(
                config.getGolemPatrolRadius(),
                config.getGolemSpeed(),
                config.getGolemDetectionRange()
            );
            patrol.setContext(sm.getContext());
            sm.registerBehavior(AIState.WANDER, patrol);
        }

        // Defend is always registered, reusing the patrol radius and speed even when patrol itself
        // is off.
        IronGolemDefendBehavior defend = new IronGolemDefendBehavior(
            config.getGolemPatrolRadius(),
            config.getGolemSpeed(),
            2.5
        );
        defend.setContext(sm.getContext());
        sm.registerBehavior(AIState.ATTACK, defend);

        if (config.isDiplomacyEnabled()) {
            // The territory radius is raised to at least 16: 10 gives 16 and 40 stays 40.
            VillageWarBehavior war = new VillageWarBehavior(Math.max(16, config.getVillageTerritoryRadius()));
            war.setContext(sm.getContext());
            sm.registerBehavior(AIState.ATTACK, war);
        }
    }

    /**
     * Needs both the herd animal and herd defense flags. If either is off, shared per-entity herd
     * state is cleared and no behavior is added.
     */
    private void setupHerdAnimalAI(StateMachine sm) {
        if (!config.isHerdAnimalEnabled() || !config.isHerdDefenseEnabled()) {
            if (sm.getEntity() != null) {
                HerdDefenseBehavior.clearEntity(sm.getEntity());
            }
            return;
        }

        HerdDefenseBehavior herdDefense = new HerdDefenseBehavior(
            config.getHerdAlertRange(),
            config.getHerdChaseDuration(),
            config.getHerdChaseSpeed(),
            config.getHerdAttackRange(),
            config.getHerdAttackCooldown()
        );
        herdDefense.setContext(sm.getContext());
        sm.registerBehavior(AIState.ATTACK, herdDefense);
    }

    /**
     * Same fixed arguments as the sunlight behavior set up inline in setupZombieAI.
     */
    private void registerSunlightAvoidance(StateMachine sm) {
        SunlightAvoidanceBehavior sunlight = new SunlightAvoidanceBehavior(12.0, 0.95);
        sunlight.setContext(sm.getContext());
        sm.registerBehavior(AIState.SEEK_COVER, sunlight);
    }

    /**
     * Always registered when enderman AI is on; every tunable comes from config.
     */
    private void setupEndermanAI(StateMachine sm) {
        SmartEndermanBehavior enderman = new SmartEndermanBehavior(
            config.isEndermanDodgeArrows(),
            config.getEndermanDodgeChance(),
            config.getEndermanMeleeFlankChance(),
            config.getEndermanTeleportCooldown(),
            config.isEndermanSeekShelter(),
            config.getEndermanShelterRange(),
            config.isEndermanRequireEyeContact(),
            config.getEndermanEyeContactThreshold()
        );
        enderman.setContext(sm.getContext());
        sm.registerBehavior(AIState.ATTACK, enderman);
    }

    /**
     * Returns null for ids that are not registered.
     */
    public StateMachine getStateMachine(UUID entityId) {
        return activeEntities.get(entityId);
    }

    /**
     * Same union of sets that createStateMachine branches on, but it ignores config, so a
     * supported type may still get no machine.
     */
    public boolean supportsEntityType(EntityType type) {
        return ZOMBIE_TYPES.contains(type)
            || SKELETON_TYPES.contains(type)
            || VILLAGER_TYPES.contains(type)
            || ILLAGER_TYPES.contains(type)
            || CREEPER_TYPES.contains(type)
            || SPIDER_TYPES.contains(type)
            || IRON_GOLEM_TYPES.contains(type)
            || HERD_ANIMAL_TYPES.contains(type)
            || ENDERMAN_TYPES.contains(type);
    }

    /**
     * Only shopkeeper entities are ignored, and nothing is ignored when that hook is absent.
     */
    public boolean shouldIgnoreEntity(LivingEntity entity) {
        if (plugin.getShopkeepersHook() != null && plugin.getShopkeepersHook().isShopkeeper(entity)) {
            return true;
        }
        return false;
    }

    /**
     * Family-level switch; illagers, ravagers and witches all follow the pillager flag.
     */
    private boolean isAiEnabledFor(EntityType type) {
        if (ZOMBIE_TYPES.contains(type)) return config.isZombieEnabled();
        if (SKELETON_TYPES.contains(type)) return config.isSkeletonEnabled();
        if (VILLAGER_TYPES.contains(type)) return config.isVillagerEnabled();
        if (ILLAGER_TYPES.contains(type)) return config.isPillagerEnabled();
        if (CREEPER_TYPES.contains(type)) return config.isCreeperEnabled();
        if (SPIDER_TYPES.contains(type)) return config.isSpiderEnabled();
        if (IRON_GOLEM_TYPES.contains(type)) return config.isIronGolemEnabled();
        if (HERD_ANIMAL_TYPES.contains(type)) return config.isHerdAnimalEnabled();
        if (ENDERMAN_TYPES.contains(type)) return config.isEndermanEnabled();
        return false;
    }

    public int getActiveEntityCount() {
        return activeEntities.size();
    }

    public double getAverageUpdateTime() {
        return averageUpdateTime;
    }

    /**
     * Converts the stored nanoseconds: 2,500,000 ns gives 2.5 ms.
     */
    public double getLastUpdateTimeMs() {
        return lastUpdateTime / 1_000_000.0;
    }

    /**
     * Iterates the live map; refreshStateMachine may unregister entries during the loop, which
     * ConcurrentHashMap permits. The timer interval is not changed here.
     */
    @Override
    public void onConfigReloaded() {
        for (StateMachine sm : activeEntities.values()) {
            sm.refreshManagers(plugin);
            refreshStateMachine(sm);
        }
    }

    /**
     * Dead or invalid entities are left for the update loop to remove. Otherwise the existing
     * behaviors are reset and rebuilt from current config, keeping the same machine object
     * registered under the same id.
     */
    private void refreshStateMachine(StateMachine sm) {
        if (sm == null || sm.getEntity() == null || !sm.getEntity().isValid() || sm.getEntity().isDead()) {
            return;
        }

        EntityType type = sm.getEntity().getType();
        // A type whose AI is now switched off is dropped, as createStateMachine refuses it.
        if (!isAiEnabledFor(type)) {
            unregisterEntity(sm.getEntity().getUniqueId());
            return;
        }
        sm.resetBehaviors();

        if (ZOMBIE_TYPES.contains(type)) {
            setupZombieAI(sm);
        } else if (SKELETON_TYPES.contains(type)) {
            setupSkeletonAI(sm);
        } else if (VILLAGER_TYPES.contains(type)) {
            setupVillagerAI(sm);
        } else if (ILLAGER_TYPES.contains(type)) {
            setupIllagerAI(sm, type);
        } else if (CREEPER_TYPES.contains(type)) {
            setupCreeperAI(sm);
        } else if (SPIDER_TYPES.contains(type)) {
            setupSpiderAI(sm);
        } else if (IRON_GOLEM_TYPES.contains(type)) {
            setupIronGolemAI(sm);
        } else if (HERD_ANIMAL_TYPES.contains(type)) {
            setupHerdAnimalAI(sm);
        } else if (ENDERMAN_TYPES.contains(type)) {
            setupEndermanAI(sm);
        }
    }
}
