package dev.brivitec.sentientmobs.util;

import dev.brivitec.sentientmobs.SentientMobs;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

/**
 * Platform Adapter - Compatibility layer for Folia/Paper/Purpur/Spigot
 * Wraps FoliaScheduler and PlatformUtil for unified API compatibility
 */
public final class PlatformAdapter {

    /**
     * Static helpers only; the class is not instantiable.
     */
    private PlatformAdapter() {
    }

    // Re-export platform checks
    public static boolean isPaper() {
        return PlatformUtil.isPaper();
    }
    
    public static boolean isPurpur() {
        return PlatformUtil.isPurpur();
    }
    
    public static boolean isSpigot() {
        return PlatformUtil.isSpigot();
    }
    
    public static boolean isCraftBukkit() {
        return PlatformUtil.isCraftBukkit();
    }
    
    public static ServerPlatform getPlatform() {
        return PlatformUtil.getPlatform();
    }

    /**
     * Run a sync task on the global region scheduler
     */
    public static void runSync(Runnable r) {
        if (r == null) return;
        
        // Without a plugin instance, the task runs immediately on the calling thread instead of
        // being scheduled.
        if (SentientMobs.getInstance() == null) {
            r.run();
            return;
        }
        
        FoliaScheduler.runGlobal(r);
    }

    /**
     * Run an async task
     */
    public static void runAsync(Runnable r) {
        if (r == null) return;
        
        if (SentientMobs.getInstance() == null) {
            // A daemon thread does not keep the JVM alive.
            Thread fallback = new Thread(r, "SentientMobs-Async");
            fallback.setDaemon(true);
            fallback.start();
            return;
        }
        
        // The task is scheduled with a 1-tick delay, not run immediately.
        FoliaScheduler.asyncLater(r, 1);
    }

    /**
     * Run a later task with delay
     */
    public static FoliaScheduler.Handle runLater(Runnable r, long ticks) {
        if (r == null) return null;
        
        // Without a plugin instance, the delay is ignored, the task runs now, and null is
        // returned, so callers must accept a null handle.
        if (SentientMobs.getInstance() == null) {
            r.run();
            return null;
        }
        
        return FoliaScheduler.globalLater(r, ticks);
    }

    /**
     * Safe move-to helper. Moves a live entity towards a destination in the same world
     * and clears its target if pathfinding fails.
     */
    public static void safeMoveTo(LivingEntity entity, Location dest, double speed) {
        if (entity == null || dest == null) return;
        
        // Dead or invalid entities are left untouched.
        if (entity.isDead() || !entity.isValid()) return;
        
        if (entity.getWorld() == null || dest.getWorld() == null) return;
        if (!entity.getWorld().equals(dest.getWorld())) return;

        // Throwable is caught so that linkage errors from missing platform APIs also fall back to
        // clearing a Mob's target.
        try {
            PathfinderCompat.moveTo(entity, dest, speed);
        } catch (Throwable t) {
            // Compatibility fallback: at least stop stale AI targeting.
            try {
                if (entity instanceof Mob) {
                    try { ((Mob) entity).setTarget(null); } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Safe look-at wrapper that delegates into PathfinderCompat
     */
    public static void safeLookAt(LivingEntity entity, Location target) {
        try {
            PathfinderCompat.lookAt(entity, target);
        } catch (Throwable ignored) {
            // Last-chance fallback: set rotation directly from raw angles.
            try {
                // Nulls are checked only here; null arguments reach PathfinderCompat first.
                if (entity == null || target == null) return;
                Location loc = entity.getLocation();
                double dx = target.getX() - loc.getX();
                double dz = target.getZ() - loc.getZ();
                // Eye height is approximated as 0.85 of the entity's height.
                double dy = target.getY() - (loc.getY() + entity.getHeight() * 0.85);
                // Yaw 0 faces +Z; for example, dx = 1, dz = 0 gives -90, which faces +X.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
                // Pitch is negative when the target is above eye level.
                float pitch = (float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                try { entity.setRotation(yaw, pitch); } catch (Throwable ignored2) {}
            } catch (Throwable ignored3) {}
        }
    }

    public static void safeLookAt(LivingEntity entity, LivingEntity target) {
        // A null target leaves the entity's rotation unchanged.
        if (target == null) return;

        try {
            PathfinderCompat.lookAt(entity, target);
        } catch (Throwable ignored) {
            // Fallback: look at the target's eye location.
            try {
                safeLookAt(entity, target.getEyeLocation());
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Safe stop wrapper that clears navigation where possible.
     */
    public static void safeStop(LivingEntity entity) {
        try {
            PathfinderCompat.stopPathfinding(entity);
        } catch (Throwable ignored) {
            // Fallback: cancel horizontal movement, keep vertical velocity.
            try {
                // Vertical velocity is kept so that falling and jumping continue.
                Vector v = entity.getVelocity();
                entity.setVelocity(new Vector(0.0, v.getY(), 0.0));
            } catch (Throwable ignored2) {}
        }
    }

    /**
     * Query whether an entity has a computed path.
     */
    public static boolean hasPath(LivingEntity entity) {
        try {
            return PathfinderCompat.hasPath(entity);
        } catch (Throwable ignored) {
            // Any failure is reported as having no path.
            return false;
        }
    }
}
