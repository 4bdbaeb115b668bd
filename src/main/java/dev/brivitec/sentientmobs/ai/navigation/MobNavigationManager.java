/*
 * Keeps one navigation controller per entity UUID in a concurrent map and forwards navigate calls
 * to it. Controllers are created on first use, and only for entity types enabled in configuration.
 * stop halts the entity and drops its controller, stopById drops state without touching an entity,
 * and clear stops every controller. Controllers whose entity is no longer valid are pruned during
 * navigate, at most once every 30 seconds.
 */
package dev.brivitec.sentientmobs.ai.navigation;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.util.PathfinderCompat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public final class MobNavigationManager {

    /**
     * The minimum gap between prune passes, checked on each navigate call.
     */
    private static final long PRUNE_INTERVAL_MS = 30_000L;

    private final SentientMobs plugin;
    private final Map<UUID, MobNavigationController> controllers = new ConcurrentHashMap<>();
    private volatile long lastPruneAt = 0L;

    public MobNavigationManager(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Requires the feature switch and the entity's type in the configured list; null gives false.
     */
    public boolean isEnabledFor(LivingEntity entity) {
        return entity != null
                && this.plugin.getConfigManager().isImprovedPathfindingEnabled()
                && this.plugin.getConfigManager().getImprovedMobTypes().contains(entity.getType());
    }

    public boolean navigate(LivingEntity entity, Location destination, DestinationReason reason, double speed) {
        if (!isEnabledFor(entity)) {
            return false;
        }
        pruneIfDue();
        // The controller is created once per UUID, and later calls reuse it along with its route
        // and counters.
        MobNavigationController controller = controllers.computeIfAbsent(entity.getUniqueId(), id -> new MobNavigationController(plugin, entity));
        return controller.navigate(destination, reason, speed);
    }

    public MobNavigationController getController(UUID entityId) {
        return controllers.get(entityId);
    }

    public void stop(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        MobNavigationController controller = controllers.remove(entity.getUniqueId());
        if (controller != null) {
            controller.stop();
        }
        // The compatibility layer is cleared even when no controller existed.
        PathfinderCompat.clearEntity(entity.getUniqueId());
    }

    /**
     * Works from an ID alone, so only state is dropped and no entity pathfinding is halted.
     */
    public void stopById(UUID entityId) {
        if (entityId == null) {
            return;
        }
        MobNavigationController controller = controllers.remove(entityId);
        if (controller != null) {
            controller.release();
        }
        PathfinderCompat.clearEntity(entityId);
    }

    /**
     * Each controller's stop also halts its entity's pathfinding; PathfinderCompat.clearEntity is
     * not called here.
     */
    public void clear() {
        for (MobNavigationController controller : controllers.values()) {
            controller.stop();
        }
        controllers.clear();
    }

    public int getControllerCount() {
        return controllers.size();
    }

    /**
     * Removes controllers whose entity is gone.
     */
    private void pruneInvalidControllers() {
        for (Map.Entry<UUID, MobNavigationController> entry : controllers.entrySet()) {
            MobNavigationController c = entry.getValue();
            // The two-argument remove succeeds only if the key still maps to this controller, so a
            // controller replaced concurrently is not released.
            if ((c == null || !c.isEntityValid()) && controllers.remove(entry.getKey(), c)) {
                if (c != null) {
                    c.release();
                    PathfinderCompat.clearEntity(entry.getKey());
                }
            }
        }
    }

    private void pruneIfDue() {
        long now = System.currentTimeMillis();
        // lastPruneAt starts at 0, so the first navigate call prunes.
        if (now - lastPruneAt < PRUNE_INTERVAL_MS) {
            return;
        }
        lastPruneAt = now;
        pruneInvalidControllers();
    }
}
