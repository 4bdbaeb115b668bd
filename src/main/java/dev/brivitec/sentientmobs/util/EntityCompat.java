package dev.brivitec.sentientmobs.util;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/**
 * Compatibility helpers for looking up entities across Paper and Folia.
 *
 * <p>On Folia-based servers {@code Bukkit.getEntity} may throw
 * {@link UnsupportedOperationException}. These helpers catch that (and any
 * other failure) and return {@code null} instead, so callers don't crash.
 */
public final class EntityCompat {

    private EntityCompat() {}

    /**
     * Safely retrieve an entity by UUID. Returns {@code null} if the UUID is
     * null or the lookup fails for any reason.
     */
    public static Entity getEntity(UUID uuid) {
        // A null UUID returns null without any lookup.
        if (uuid == null) return null;

        // On Folia the global lookup may be refused with UnsupportedOperationException.
        if (FoliaScheduler.isFolia()) {
            try {
                // Both branches end the same way: any failure, including Folia refusing the global
                // lookup, yields null, so null means either not found or not looked up.
                return Bukkit.getEntity(uuid);
            } catch (UnsupportedOperationException foliaGlobalLookupDisabled) {
                return null;
            } catch (Throwable t) {
                return null;
            }
        }

        // Paper / Bukkit expose a global lookup; return null instead of throwing.
        try {
            return Bukkit.getEntity(uuid);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Convenience: cast to LivingEntity when possible. */
    public static LivingEntity getLivingEntity(UUID uuid) {
        Entity e = getEntity(uuid);
        // Entities that are not a LivingEntity give null as well.
        return e instanceof LivingEntity le ? le : null;
    }

    /** Safely retrieve an entity by UUID; the world is not used. */
    public static Entity getEntity(World world, UUID uuid) {
        // Delegates to the global lookup.
        return getEntity(uuid);
    }
}
