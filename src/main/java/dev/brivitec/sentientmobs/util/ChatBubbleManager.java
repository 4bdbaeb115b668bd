package dev.brivitec.sentientmobs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.LivingEntity;

/**
 * Shows short floating speech bubbles above SentientMob entities using
 * marker ArmorStands configured as invisible text holders.
 *
 * <p>All scheduling goes through {@link FoliaScheduler} so bubbles work on
 * both Paper (single-thread) and Folia (per-region threading). Entity
 * follow uses {@code entityTimer} so the task runs on the scheduler of the
 * entity the bubble belongs to.
 */
public final class ChatBubbleManager {

    private ChatBubbleManager() {}

    /** Active bubble per entity UUID. */
    private static final Map<UUID, ArmorStand> ACTIVE = new ConcurrentHashMap<>();

    /** Active scheduler handles (follow + expire) per entity UUID. */
    private static final Map<UUID, FoliaScheduler.Handle> HANDLES =
            new ConcurrentHashMap<>();

    /**
     * Spawns (or replaces) the speech bubble above {@code entity} with the
     * given plain text. The bubble auto-removes after {@code durationTicks}.
     * The stand is spawned on the calling thread.
     */
    public static void showBubble(LivingEntity entity, String text, int durationTicks) {
        // Null or invalid entity, or null or empty text, returns before removeBubble, so any
        // bubble already shown stays up.
        if (entity == null || !entity.isValid() || text == null || text.isEmpty()) return;
        World world = entity.getWorld();
        if (world == null) return;

        // Remove any existing bubble first
        removeBubble(entity);

        // Measured after removeBubble, so this entity's old stand is already out of ACTIVE and is
        // not counted as a neighbour. headHeight is at least 1.6: a 0.5-high mob gets 1.6, a
        // 1.95-high one gets 2.35.
        double headHeight = headHeight(entity);
        double offset = collisionOffset(entity);
        Location spawn = entity.getLocation().clone()
                .add(0, headHeight + offset, 0);

        // setMarker(true) below leaves the stand with no hitbox; with it invisible and without
        // gravity, only the name floats where it is placed.
        ArmorStand stand = world.spawn(spawn, ArmorStand.class);
        stand.setVisible(false);
        stand.setCustomNameVisible(true);
        stand.setCustomName(text);
        stand.setMarker(true);
        stand.setSmall(true);
        stand.setGravity(false);
        stand.setBasePlate(false);
        stand.setArms(false);
        stand.setSilent(true);
        stand.setInvulnerable(true);
        stand.setCollidable(false);
        stand.setRotation(entity.getLocation().getYaw(), 0f);

        // Stored before the timers start because the follow task looks the stand up by UUID on
        // every run instead of holding it.
        ACTIVE.put(entity.getUniqueId(), stand);

        // Follow the entity. On Folia, entityTimer routes to the owning
        // region thread of the entity so teleports are thread-safe.
        FoliaScheduler.Handle followHandle = FoliaScheduler.entityTimer(
                entity,
                () -> {
                    // Runs every 2 ticks after a 2-tick delay. A missing or invalid stand, or an
                    // invalid entity, tears down the whole bubble, which also cancels this timer.
                    ArmorStand s = ACTIVE.get(entity.getUniqueId());
                    if (s == null || !s.isValid() || !entity.isValid()) {
                        removeBubble(entity);
                        return;
                    }
                    // Recomputed each run so the stacking height follows neighbours that arrive or
                    // leave.
                    double h = headHeight(entity) + collisionOffset(entity);
                    s.teleport(entity.getLocation().clone().add(0, h, 0));
                },
                2L, 2L);

        // Expire the bubble after durationTicks. Also fans out to the entity
        // scheduler so the remove runs on the owning region thread.
        FoliaScheduler.Handle expireHandle = FoliaScheduler.entityLater(
                entity,
                () -> removeBubble(entity),
                Math.max(1, durationTicks));

        // Combine: stash both in the HANDLES map under a single "handle"
        // representing the whole lifetime. Cancelling cancels both.
        final List<FoliaScheduler.Handle> both = new ArrayList<>();
        // A durationTicks of 0 or less still expires after 1 tick. Null handles are left out so
        // the combined cancel never calls into null.
        if (followHandle != null) both.add(followHandle);
        if (expireHandle != null) both.add(expireHandle);
        // The previous entry for this UUID was already taken out by removeBubble above.
        HANDLES.put(entity.getUniqueId(), () ->
                both.forEach(FoliaScheduler.Handle::cancel));
    }

    /** Removes the bubble atop the given entity, if any. */
    public static void removeBubble(LivingEntity entity) {
        if (entity == null) return;
        UUID id = entity.getUniqueId();
        // Timers are cancelled before the stand is dropped so the follow task does not teleport a
        // stand being removed; a failing cancel is swallowed so removal still goes ahead.
        FoliaScheduler.Handle h = HANDLES.remove(id);
        if (h != null) {
            try { h.cancel(); } catch (Throwable ignored) {}
        }
        // The map entry goes at once, but the despawn is queued on the entity's thread, so the
        // stand can linger briefly.
        ArmorStand stand = ACTIVE.remove(id);
        if (stand != null && stand.isValid()) {
            // Despawn on the entity's owning thread when possible (Folia).
            FoliaScheduler.entityNow(entity, stand::remove);
        }
    }

    /** Clears all bubbles. */
    public static void clearAll() {
        // Iterates a snapshot of the keys while entries are removed inside the loop.
        for (UUID id : new ArrayList<>(ACTIVE.keySet())) {
            FoliaScheduler.Handle h = HANDLES.remove(id);
            if (h != null) {
                try { h.cancel(); } catch (Throwable ignored) {}
            }
            ArmorStand stand = ACTIVE.remove(id);
            if (stand != null && stand.isValid()) {
                // Scheduled on the stand itself, since only the UUID of the owning mob is known
                // here.
                FoliaScheduler.entityNow(stand, stand::remove);
            }
        }
        HANDLES.clear();
        ACTIVE.clear();
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static double headHeight(LivingEntity entity) {
        // Use the entity's hitbox height + a bit of clearance so the bubble
        // sits just above the head instead of crashing into it.
        return Math.max(1.6, entity.getHeight() + 0.4);
    }

    /**
     * Counts every valid active stand within 1.3 blocks of this entity's location, compared
     * squared against 1.69. The first does not lift the bubble; each further one adds 0.45, so 3
     * stands nearby give (3 - 1) * 0.45 = 0.9.
     */
    private static double collisionOffset(LivingEntity entity) {
        // Stack bubbles vertically when multiple mobs are near each other
        // so they don't overlap visually.
        int neighbours = 0;
        Location here = entity.getLocation();
        for (ArmorStand other : ACTIVE.values()) {
            // A stand in another world is no neighbour (and distance across worlds throws).
            if (other == null || !other.isValid() || !here.getWorld().equals(other.getWorld())) continue;
            if (other.getLocation().distanceSquared(here) < 1.3 * 1.3) {
                neighbours++;
            }
        }
        return Math.max(0, neighbours - 1) * 0.45;
    }
}
