/*
 * Stores each entity's memories in a newest-first deque keyed by entity UUID, alongside a
 * world-name index of entities holding located memories and a bounded player reputation table.
 * Record methods build a MemoryEntry whose lifetime is a configured tick count times 50 ms and
 * pass it to addMemory, which trims the deque and updates the index. Queries scan these deques,
 * filter by category and creation age, and return a copy of the best-scoring location. update ties
 * these together for one entity: it prunes, records the live target, spreads a threat rumor when
 * the target is a Monster, and stores the nearest remembered danger in the context. Expired
 * entries are dropped per entity on access and by a full sweep at most every 30 seconds.
 */
package dev.brivitec.sentientmobs.ai.system.memory;

import dev.brivitec.sentientmobs.SentientMobs;
import dev.brivitec.sentientmobs.ai.core.BehaviorContext;
import dev.brivitec.sentientmobs.util.EntityCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;

public class MemoryManager {

    /**
     * Minimum gap between full sweeps of every entity's memories in pruneIfDue.
     */
    private static final long PRUNE_INTERVAL_MS = 30_000L;
    private final SentientMobs plugin;
    /**
     * One deque per entity, newest first: addMemory adds at the front and trims from the back.
     */
    private final Map<UUID, Deque<MemoryEntry>> memoriesByEntity = new ConcurrentHashMap<>();
    private static final int MAX_TRACKED_PLAYERS = 10000;
    /**
     * Reputation per player, clamped to -100..100 and read as 0 when absent; insertion order is
     * kept (access order is false), and once a put makes the size exceed MAX_TRACKED_PLAYERS the
     * oldest-inserted player is evicted.
     */
    private final Map<UUID, Integer> playerReputation = Collections.synchronizedMap(new LinkedHashMap<UUID, Integer>(256,
            0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Integer> eldest) {
            return size() > MAX_TRACKED_PLAYERS;
        }
    });
    /**
     * World name to the ids of entities that stored at least one memory located in that world, so
     * world-wide searches skip entities elsewhere; an id stays listed until its deque empties,
     * clearEntity runs, or clearWorld drops the world.
     */
    private final Map<String, Set<UUID>> memoryEntityIdsByWorld = new ConcurrentHashMap<>();
    private volatile long lastPruneAt = 0L;

    public MemoryManager(SentientMobs plugin) {
        this.plugin = plugin;
    }

    /**
     * Expires this entity's memories first so the lookups below see current data, then records the
     * live target as a TARGET memory with confidence 25, which chooseType makes short-term.
     */
    public void update(LivingEntity entity, BehaviorContext context) {
        if (!plugin.getConfigManager().isMemoryEnabled()) {
            return;
        }
        if (entity == null || context == null) {
            return;
        }

        pruneIfDue();
        cleanup(entity.getUniqueId());

        LivingEntity target = context.getTarget();
        if (target != null && target.isValid() && !target.isDead()) {
            Location targetLocation = target.getLocation();
            recordObservation(entity, target, targetLocation, MemoryCategory.TARGET, 25.0);
            if (target instanceof Player player) {
                recordPlayerSighting(entity, player, targetLocation);
            }
            // Only Monster targets start a THREAT rumor, heard within 32 blocks of the target and
            // rate limited per source inside shareRumor.
            if (target instanceof Monster) {
                shareRumor(entity.getUniqueId(), MemoryCategory.THREAT, targetLocation, 32.0);
            }
        }

        // Looks back 2400 ticks (120 s) within 6 blocks. A look-up that finds nothing clears
        // avoid_location.
        context.setMemory("avoid_location", getDangerousLocationNear(entity.getLocation(), 6.0, 2400));
    }

    /**
     * Type comes from chooseType and lifetime from the configured tick duration at 50 ms per tick,
     * so 600 ticks gives 30000 ms. A player subject also gets a PLAYER location memory, which may
     * add an escape route.
     */
    public void recordObservation(LivingEntity observer, LivingEntity subject, Location location,
            MemoryCategory category, double confidence) {
        if (!plugin.getConfigManager().isMemoryEnabled()) {
            return;
        }
        if (observer == null || subject == null) {
            return;
        }

        MemoryType type = chooseType(category, confidence);
        long now = System.currentTimeMillis();
        long duration = type == MemoryType.LONG_TERM
                ? plugin.getConfigManager().getMemoryLongTermDuration() * 50L
                : plugin.getConfigManager().getMemoryShortTermDuration() * 50L;
        MemoryEntry entry = new MemoryEntry(observer.getUniqueId(), subject.getUniqueId(), location, category, type, now, now + duration,
                confidence, threatFor(category, subject), category.getLowerName());
        addMemory(entry);

        if (subject instanceof Player player) {
            rememberPlayerLocation(observer.getUniqueId(), player.getUniqueId(), location, type, confidence);
        }
    }

    /**
     * Confidence is 20 plus 10 per damage point, capped at 100: 3 damage gives 50 (short-term
     * THREAT) and 6 gives 80 (long-term). A player attacker loses 10 plus twice the damage in
     * reputation, rounded, so 3 damage gives -16, and ends up with two PLAYER entries, one via
     * recordObservation and one here.
     */
    public void recordDamage(LivingEntity victim, LivingEntity attacker, double damage) {
        if (!plugin.getConfigManager().isMemoryEnabled()) {
            return;
        }
        if (victim == null || attacker == null) {
            return;
        }
        double confidence = Math.min(100.0, 20.0 + damage * 10.0);
        recordObservation(victim, attacker, attacker.getLocation(), MemoryCategory.THREAT, confidence);
        if (attacker instanceof Player player) {
            adjustPlayerReputation(player.getUniqueId(), (int) Math.round(-10.0 - damage * 2.0));
            recordPlayerSighting(victim, player, attacker.getLocation());
        }
    }

    public void recordPlayerSighting(LivingEntity observer, Player player, Location location) {
        if (!plugin.getConfigManager().isMemoryEnabled()) {
            return;
        }
        if (observer == null || player == null || location == null || location.getWorld() == null) {
            return;
        }

        // Confidence is 60 plus half the reputation, capped above at 100 but not below: reputation
        // -30 gives 45, reputation 100 gives 100, reputation -100 gives 10.
        double confidence = 60.0 + Math.min(40.0, getPlayerReputation(player.getUniqueId()) / 2.0);
        // Players below -25 reputation are remembered long-term, others short-term.
        MemoryType type = getPlayerReputation(player.getUniqueId()) < -25 ? MemoryType.LONG_TERM : MemoryType.SHORT_TERM;
        rememberPlayerLocation(observer.getUniqueId(), player.getUniqueId(), location, type, confidence);
    }

    /**
     * Area memories are always long-term with no subject and threat 80 plus the radius, so radius
     * 5 gives 85; lifetime is durationTicks at 50 ms each.
     */
    public void recordDangerArea(LivingEntity observer, Location location, int radius, int durationTicks, double confidence) {
        if (!plugin.getConfigManager().isMemoryEnabled()) {
            return;
        }
        if (observer == null || location == null || location.getWorld() == null) {
            return;
        }

        MemoryEntry entry = new MemoryEntry(observer.getUniqueId(), null, location, MemoryCategory.DANGER_AREA, MemoryType.LONG_TERM,
                System.currentTimeMillis(), System.currentTimeMillis() + durationTicks * 50L, confidence, 80.0 + radius,
                "danger_area_radius_" + radius);
        addMemory(entry);
    }

    /**
     * Gives a danger-area memory to each living entity with an AI state machine found within
     * radius horizontally and 8 blocks vertically of the spot. Any error from the query or the
     * loop is swallowed, so entities handled before it keep their memory.
     */
    public void recordWorldDanger(Location location, int radius, int durationTicks, double confidence) {
        if (!plugin.getConfigManager().isMemoryEnabled()) {
            return;
        }
        if (location == null || location.getWorld() == null) {
            return;
        }

        try {
            for (Entity entity : location.getWorld().getNearbyEntities(location, radius, 8.0, radius)) {
                if (entity instanceof LivingEntity living && plugin.getAiManager().getStateMachine(entity.getUniqueId()) != null) {
                    recordDangerArea(living, location, radius, durationTicks, confidence);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void adjustPlayerReputation(UUID playerId, int delta) {
        if (!plugin.getConfigManager().isMemoryPlayerReputationEnabled()) {
            return;
        }
        if (playerId == null) {
            return;
        }
        // The read, clamp and write run under the map's lock so concurrent adjustments cannot lose
        // updates; for example 95 plus 10 stores 100.
        synchronized (playerReputation) {
            int current = playerReputation.getOrDefault(playerId, 0);
            int next = current + delta;
            next = Math.max(-100, Math.min(100, next));
            // Re-insert so the player moves to the end of the eviction order
            playerReputation.remove(playerId);
            playerReputation.put(playerId, next);
        }
    }

    public int getPlayerReputation(UUID playerId) {
        return playerReputation.getOrDefault(playerId, 0);
    }

    /**
     * Among this entity's PLAYER, TARGET and THREAT memories created within maxAgeTicks, picks the
     * highest confidence plus threat; ties keep the newer entry because the deque is walked newest
     * first and the comparison is strict. Returns a copy, or null when nothing qualifies.
     */
    public Location getRecentPlayerLocation(UUID entityId, int maxAgeTicks) {
        if (entityId == null) {
            return null;
        }

        cleanup(entityId);
        long now = System.currentTimeMillis();
        // Age is measured from creation at 50 ms per tick, not from expiry: 100 ticks allows
        // entries made in the last 5000 ms.
        long minCreatedAt = now - maxAgeTicks * 50L;
        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // A fresh empty deque as default avoids a null check when the entity holds no memories.
        for (MemoryEntry entry : memoriesByEntity.getOrDefault(entityId, new ArrayDeque<>())) {
            Location entryLocation = entry.locationRef();
            if (entryLocation == null || entry.getCreatedAt() < minCreatedAt) {
                continue;
            }
            if (entry.getCategory() != MemoryCategory.PLAYER && entry.getCategory() != MemoryCategory.TARGET && entry.getCategory() != MemoryCategory.THREAT) {
                continue;
            }
            double score = entry.getConfidence() + entry.getThreat();
            if (score > bestScore) {
                bestScore = score;
                best = entryLocation;
            }
        }

        return best == null ? null : best.clone();
    }

    /**
     * Searches every indexed entity's memories in this world, not one entity's, for DANGER_AREA,
     * THREAT or ESCAPE_ROUTE entries within radius and age. Score is confidence plus threat minus
     * half the squared distance: confidence 50 and threat 80 at 4 blocks gives 130 - 8 = 122.
     * Returns a copy or null.
     */
    public Location getDangerousLocationNear(Location location, double radius, int maxAgeTicks) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        String worldName = location.getWorld().getName();
        Set<UUID> ids = memoryEntityIdsByWorld.get(worldName);
        if (ids == null) {
            return null;
        }

        long now = System.currentTimeMillis();
        long minCreatedAt = now - maxAgeTicks * 50L;
        double radiusSq = radius * radius;
        Location best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        for (UUID id : ids) {
            Deque<MemoryEntry> entries = memoriesByEntity.get(id);
            if (entries == null) {
                continue;
            }
            for (MemoryEntry entry : entries) {
                Location entryLocation = entry.locationRef();
                // An indexed entity can also hold memories in other worlds, so each entry's world
                // is checked again.
                if (entryLocation == null || !entryLocation.getWorld().equals(location.getWorld())) {
                    continue;
                }
                if (entry.getCategory() != MemoryCategory.DANGER_AREA && entry.getCategory() != MemoryCategory.THREAT && entry.getCategory() != MemoryCategory.ESCAPE_ROUTE) {
                    continue;
                }
                if (entry.getCreatedAt() < minCreatedAt) {
                    continue;
                }
                double distanceSq = location.distanceSquared(entryLocation);
                if (distanceSq <= radiusSq) {
                    double score = entry.getConfidence() + entry.getThreat() - distanceSq * 0.5;
                    if (score > bestScore) {
                        bestScore = score;
                        best = entryLocation;
                    }
                }
            }
        }

        return best == null ? null : best.clone();
    }

    /**
     * Expires this entity's memories first, then returns a new list in newest-first order; a null
     * category returns every entry. The list holds the stored entry instances themselves.
     */
    public List<MemoryEntry> getMemories(UUID entityId, MemoryCategory category) {
        cleanup(entityId);
        List<MemoryEntry> result = new ArrayList<>();
        for (MemoryEntry entry : memoriesByEntity.getOrDefault(entityId, new ArrayDeque<>())) {
            if (category != null && entry.getCategory() != category) {
                continue;
            }
            result.add(entry);
        }
        return result;
    }

    /**
     * Also forgets rumor cooldowns, so every source may share again at once.
     */
    public void clear() {
        memoriesByEntity.clear();
        memoryEntityIdsByWorld.clear();
        playerReputation.clear();
        lastRumorShareAt.clear();
    }

    public void clearEntity(UUID entityId) {
        if (entityId == null) {
            return;
        }
        memoriesByEntity.remove(entityId);
        removeFromWorldIndex(entityId);
    }

    /**
     * Removes the world's index key, then strips matching entries from each listed entity; an
     * entity with memories left in other worlds stays indexed under those worlds.
     */
    public void clearWorld(String worldName) {
        if (worldName == null) {
            return;
        }
        Set<UUID> ids = memoryEntityIdsByWorld.remove(worldName);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (UUID id : ids) {
            Deque<MemoryEntry> entries = memoriesByEntity.get(id);
            if (entries == null) {
                continue;
            }
            // Drop entries in this world as well as entries without a resolvable world
            entries.removeIf(entry -> {
                Location loc = entry.locationRef();
                if (loc == null || loc.getWorld() == null) {
                    return true;
                }
                return loc.getWorld().getName().equals(worldName);
            });
            if (entries.isEmpty()) {
                memoriesByEntity.remove(id);
            }
        }
    }

    /**
     * Time each source last broadcast a rumor, used to allow one broadcast per 5 seconds.
     */
    private final Map<UUID, Long> lastRumorShareAt = new ConcurrentHashMap<>();
    private static final long RUMOR_COOLDOWN_MS = 5000L;

    /**
     * Copies a THREAT or DANGER_AREA location as a short-term rumor to each other indexed entity
     * in that world that currently stands within radius of the spot. The cooldown is stamped
     * before the recipients are scanned, so a call that reaches nobody still blocks the source for
     * 5 seconds.
     */
    public void shareRumor(UUID sourceId, MemoryCategory category, Location loc, double radius) {
        if (loc == null || loc.getWorld() == null) return;
        if (category != MemoryCategory.THREAT && category != MemoryCategory.DANGER_AREA) return;
        if (sourceId == null) return;

        long now = System.currentTimeMillis();
        Long last = lastRumorShareAt.get(sourceId);
        if (last != null && (now - last) < RUMOR_COOLDOWN_MS) return;
        lastRumorShareAt.put(sourceId, now);

        String worldName = loc.getWorld().getName();
        Set<UUID> ids = memoryEntityIdsByWorld.get(worldName);
        if (ids == null || ids.isEmpty()) return;

        double radiusSq = radius * radius;
        for (UUID id : ids) {
            if (id.equals(sourceId)) continue;
            // Only entities within the radius of the spot hear the rumor.
            Entity recipient = EntityCompat.getEntity(id);
            if (recipient == null || !loc.getWorld().equals(recipient.getWorld())
                    || recipient.getLocation().distanceSquared(loc) > radiusSq) continue;
            Deque<MemoryEntry> entries = memoriesByEntity.get(id);
            // Skip entities that already hold a recent memory of the same kind at nearly the same spot
            boolean hasRecent = false;
            if (entries != null) {
                for (MemoryEntry e : entries) {
                    if (e.getCategory() != category) continue;
                    if (e.locationRef() == null || e.locationRef().getWorld() == null) continue;
                    if (!e.locationRef().getWorld().equals(loc.getWorld())) continue;
                    // Under 2 blocks apart (squared distance below 4) and under 10 seconds old
                    // counts as the same memory.
                    if (e.locationRef().distanceSquared(loc) < 4.0 && (now - e.getCreatedAt()) < 10000L) {
                        hasRecent = true;
                        break;
                    }
                }
            }
            if (hasRecent) continue;

            // Rumors last 20 seconds and name the source as subject; confidence 0.6 and threat 0.5
            // score far below a first-hand THREAT with threat 80 in the score-based lookups.
            MemoryEntry rumor = new MemoryEntry(id, sourceId, loc.clone(), category, MemoryType.SHORT_TERM, now,
                    now + 20000L, 0.6, 0.5, "Rumor from " + sourceId);
            addMemory(rumor);
        }
    }

    /**
     * Threat is the negated reputation when negative, else 0, so a player at -40 gives 40. After
     * storing, a jump of more than 4 blocks from the previous PLAYER memory adds a short-term
     * ESCAPE_ROUTE at the new spot with confidence raised by 15, capped at 100.
     */
    private void rememberPlayerLocation(UUID entityId, UUID playerId, Location location, MemoryType type, double confidence) {
        long now = System.currentTimeMillis();
        long duration = type == MemoryType.LONG_TERM
                ? plugin.getConfigManager().getMemoryLongTermDuration() * 50L
                : plugin.getConfigManager().getMemoryShortTermDuration() * 50L;
        MemoryEntry entry = new MemoryEntry(entityId, playerId, location, MemoryCategory.PLAYER, type, now, now + duration, confidence,
                Math.max(0, -getPlayerReputation(playerId)), "player_location");
        addMemory(entry);

        if (isMovingAway(entityId, location)) {
            MemoryEntry route = new MemoryEntry(entityId, playerId, location, MemoryCategory.ESCAPE_ROUTE, MemoryType.SHORT_TERM,
                    now, now + plugin.getConfigManager().getMemoryShortTermDuration() * 50L, Math.min(100.0, confidence + 15.0), 45.0,
                    "escape_route");
            addMemory(route);
        }
    }

    /**
     * Must run after the new PLAYER entry is stored, since the scan passes over it to reach the
     * second PLAYER entry. Squared distance above 16 means more than 4 blocks apart. Subjects are
     * not compared, so the two entries may concern different players; fewer than two entries gives
     * false.
     */
    private boolean isMovingAway(UUID entityId, Location location) {
        if (entityId == null || location == null || location.getWorld() == null) {
            return false;
        }
        Deque<MemoryEntry> entries = memoriesByEntity.get(entityId);
        if (entries == null || entries.size() < 2) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The newest player entry is the one just recorded; compare against the one before it
        Location previous = null;
        int found = 0;
        for (MemoryEntry entry : entries) {
            if (entry.getCategory() == MemoryCategory.PLAYER && entry.locationRef() != null && ++found == 2) {
                previous = entry.locationRef();
                break;
            }
        }
        if (previous == null || !previous.getWorld().equals(location.getWorld())) {
            return false;
        }
        return previous.distanceSquared(location) > 16.0;
    }

    /**
     * The limit is re-read on each loop pass and the oldest entries leave first, so a lowered
     * limit trims several at once; the entity is then indexed under the entry's world.
     */
    private void addMemory(MemoryEntry entry) {
        Deque<MemoryEntry> entries = memoriesByEntity.computeIfAbsent(entry.getEntityId(), key -> new ArrayDeque<>());
        entries.addFirst(entry);
        while (entries.size() > plugin.getConfigManager().getMemoryMaxEntries()) {
            entries.removeLast();
        }
        Location entryLocation = entry.locationRef();
        if (entryLocation != null && entryLocation.getWorld() != null) {
            memoryEntityIdsByWorld.computeIfAbsent(entryLocation.getWorld().getName(), k -> ConcurrentHashMap.newKeySet()).add(entry.getEntityId());
        }
    }

    /**
     * Drops expired entries for one entity; an emptied deque is removed with its id from every
     * world set, so the index does not list entities with no memories.
     */
    private void cleanup(UUID entityId) {
        Deque<MemoryEntry> entries = memoriesByEntity.get(entityId);
        if (entries == null) {
            return;
        }
        long now = System.currentTimeMillis();
        entries.removeIf(entry -> entry.isExpired(now));
        if (entries.isEmpty()) {
            memoriesByEntity.remove(entityId);
            removeFromWorldIndex(entityId);
        }
    }

    /**
     * Also deletes any world key whose set becomes empty.
     */
    private void removeFromWorldIndex(UUID entityId) {
        memoryEntityIdsByWorld.entrySet().removeIf(entry -> {
            Set<UUID> ids = entry.getValue();
            if (ids == null) {
                return true;
            }
            ids.remove(entityId);
            return ids.isEmpty();
        });
    }

    /**
     * Sweeps every entity; ConcurrentHashMap iteration tolerates the removals made inside forEach.
     */
    private void pruneExpired() {
        long now = System.currentTimeMillis();
        memoriesByEntity.forEach((id, entries) -> {
            if (entries == null) {
                return;
            }
            entries.removeIf(entry -> entry.isExpired(now));
            if (entries.isEmpty()) {
                memoriesByEntity.remove(id);
                removeFromWorldIndex(id);
            }
        });
    }

    /**
     * The first call always sweeps because lastPruneAt starts at 0.
     */
    private void pruneIfDue() {
        long now = System.currentTimeMillis();
        if (now - lastPruneAt < PRUNE_INTERVAL_MS) {
            return;
        }
        lastPruneAt = now;
        pruneExpired();
    }

    /**
     * Confidence 75 or more makes anything but TARGET long-term, and DANGER_AREA and PLAYER are
     * long-term at any confidence. So a TARGET stays short-term even at 100, and a THREAT at 50 is
     * short-term.
     */
    private MemoryType chooseType(MemoryCategory category, double confidence) {
        if (confidence >= 75.0 && category != MemoryCategory.TARGET) {
            return MemoryType.LONG_TERM;
        }
        if (category == MemoryCategory.DANGER_AREA || category == MemoryCategory.PLAYER) {
            return MemoryType.LONG_TERM;
        }
        return MemoryType.SHORT_TERM;
    }

    /**
     * THREAT scores 80 and DANGER_AREA 70 whatever the subject; otherwise a player subject scores
     * its negated reputation, so -40 gives 40 and any positive reputation gives 0, and other
     * subjects score 15.
     */
    private double threatFor(MemoryCategory category, LivingEntity subject) {
        if (category == MemoryCategory.THREAT) {
            return 80.0;
        }
        if (category == MemoryCategory.DANGER_AREA) {
            return 70.0;
        }
        if (subject instanceof Player) {
            return Math.max(0, -getPlayerReputation(subject.getUniqueId()));
        }
        return 15.0;
    }
}
