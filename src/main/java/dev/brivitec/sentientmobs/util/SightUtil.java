package dev.brivitec.sentientmobs.util;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

/**
 * Line-of-sight helper that prefers Paper/Purpur implementations when present.
 * Falls back to permissive true if the entity does not expose the API.
 */
public final class SightUtil {

    private SightUtil() {}

    public static boolean hasLineOfSight(LivingEntity entity, Location loc) {
        if (entity == null || loc == null) return false;
        try {
            // Looked up reflectively on the runtime class, so servers without the method land in
            // the catch.
            Method m = entity.getClass().getMethod("hasLineOfSight", Location.class);
            Object res = m.invoke(entity, loc);
            // A non-Boolean result is treated as visible.
            return !(res instanceof Boolean) || (Boolean) res;
        } catch (Throwable ignored) {
            // Any failure reports the location as visible.
            return true;
        }
    }
}
