package dev.brivitec.sentientmobs.util;

import dev.brivitec.sentientmobs.SentientMobs;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bridges Bukkit's two scheduling modes so the plugin runs identically on
 * Paper and Folia.
 *
 * <ul>
 *   <li><b>Paper</b> — single global tick thread; the {@code entity} /
 *       {@code location} methods just fall back to the global sync scheduler.</li>
 *   <li><b>Folia</b> — per-region threading; entity work must run on
 *       the entity's owning region thread. We use the
 *       {@code Entity.getScheduler()} / {@code Bukkit.getRegionScheduler()} /
 *       {@code Bukkit.getGlobalRegionScheduler()} APIs when available, and
 *       fall back to the {@code BukkitScheduler} otherwise.</li>
 * </ul>
 *
 * <p>The Folia schedulers are reached via reflection so this class compiles
 * against the plain Bukkit API.
 */
public final class FoliaScheduler {

    private FoliaScheduler() {}

    /** Opaque cancellation token that mirrors {@link BukkitTask#cancel()}. */
    public interface Handle {
        void cancel();
        /**
         * Handles from the entity and location methods, but for entityTimer's on Folia, keep this
         * default, so they report false even after cancel.
         */
        default boolean isCancelled() { return false; }
    }

    private static final Runnable NOOP = () -> {};

    /**
     * Null until the first check; volatile plus the lock below makes detection run once, after
     * which every call returns the cached value, a false included.
     */
    private static volatile Boolean folia;

    /**
     * Returns true when running on Folia. Uses a marker class first
     * and falls back to a version/name string check.
     */
    public static boolean isFolia() {
        if (folia != null) return folia;

        synchronized (FoliaScheduler.class) {
            if (folia != null) return folia;
            // Primary marker: only Folia ships this class (Paper's API has the scheduler
            // interfaces too), as in PlatformUtil.
            // The marker class is checked first; the name check below runs only when it does not
            // load, and a failure inside it leaves the result false.
            boolean result = classPresent("io.papermc.paper.threadedregions.RegionizedServer");

            if (!result) {
                // Secondary: version string or server name contains "folia".
                try {
                    String ver = Bukkit.getVersion();
                    String name = safeServerName();
                    if ((ver != null && ver.toLowerCase(Locale.ROOT).contains("folia"))
                            || (name != null && name.toLowerCase(Locale.ROOT).contains("folia"))) {
                        result = true;
                    }
                } catch (Throwable ignored) {
                }
            }
            folia = result;
            return result;
        }
    }

    private static String safeServerName() {
        try {
            return Bukkit.getServer().getName();
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean classPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static Plugin plugin() {
        // May be null; the entity, location and runGlobal fallbacks then run the action directly
        // on the calling thread.
        return SentientMobs.getInstance();
    }

    private static Server server() {
        Plugin p = plugin();
        // With no plugin instance the Bukkit server is used instead.
        return p == null ? Bukkit.getServer() : p.getServer();
    }

    /**
     * Cancellation flag checked by wrapped tasks, so a cancelled task's body
     * does not run even where the backend's own handle cannot be cancelled.
     */
    private static final class Guard {
        /**
         * Set by a handle's cancel and never reset; each Guard belongs to one scheduled task.
         */
        volatile boolean cancelled = false;
    }

    private static Runnable guarded(Guard guard, Runnable action) {
        return () -> {
            // Checked on every run, so a cancelled timer's body stops even while the backend keeps
            // firing it.
            if (guard.cancelled) return;
            action.run();
        };
    }

    /**
     * Run a one-shot task on the given entity's owning thread. Falls back to
     * the {@code BukkitScheduler} on Paper.
     */
    public static void entityNow(Entity entity, Runnable action) {
        if (entity == null || action == null) return;
        if (isFolia()) {
            try {
                // Any reflective failure, including a missing method, falls through to the
                // BukkitScheduler path below.
                Object scheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                if (scheduler != null) {
                    Method run = scheduler.getClass().getMethod("run", Plugin.class, Consumer.class, Runnable.class);
                    run.invoke(scheduler, plugin(), (Consumer<Object>) t -> action.run(), NOOP);
                    return;
                }
            } catch (Throwable t) {
                // Fall through to global scheduler if the entity scheduler call fails.
            }
        }
        Plugin p = plugin();
        if (p == null) {
            // No plugin instance: the action runs now, on the calling thread.
            action.run();
            return;
        }
        server().getScheduler().runTask(p, action);
    }

    /**
     * Run a delayed task on the entity's owning thread.
     */
    public static Handle entityLater(Entity entity, Runnable action, long delayTicks) {
        if (entity == null || action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);

        if (isFolia()) {
            try {
                Object scheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                if (scheduler != null) {
                    Method run = scheduler.getClass().getMethod("runDelayed",
                            Plugin.class, Consumer.class, Runnable.class, long.class);
                    run.invoke(scheduler, plugin(), (Consumer<Object>) t -> task.run(), NOOP, delayTicks);
                    // Cancelling only sets the guard; the backend task still fires but its body no
                    // longer runs.
                    return () -> guard.cancelled = true;
                }
            } catch (Throwable ignored) {
                // fall through
            }
        }
        Plugin p = plugin();
        if (p == null) {
            // No plugin instance: the action runs once, right now, ignoring the delay, and the
            // returned handle does nothing.
            action.run();
            return () -> {};
        }
        BukkitTask t = server().getScheduler().runTaskLater(p, task, delayTicks);
        // On this path cancel stops the BukkitTask itself; the guard is not set.
        return t == null ? () -> {} : t::cancel;
    }

    /**
     * Run a repeating task on the entity's owning thread. Returns a
     * cancellable handle.
     */
    public static Handle entityTimer(Entity entity, Runnable action, long delayTicks, long periodTicks) {
        if (entity == null || action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);

        if (isFolia()) {
            try {
                Object scheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
                if (scheduler != null) {
                    Method run = scheduler.getClass().getMethod("runAtFixedRate",
                            Plugin.class, Consumer.class, Runnable.class, long.class, long.class);
                    Object scheduled = run.invoke(scheduler, plugin(), (Consumer<Object>) t -> task.run(), NOOP, delayTicks, periodTicks);
                    // Cancel stops the backend's repeating task too, not only its body.
                    return handleFor(scheduled, guard);
                }
            } catch (Throwable ignored) {
                // fall through
            }
        }
        Plugin p = plugin();
        if (p == null) {
            // No plugin instance: the repeating action runs exactly once, now.
            action.run();
            return () -> {};
        }
        BukkitTask t = new BukkitRunnable() {
            @Override public void run() { task.run(); }
        }.runTaskTimer(p, delayTicks, periodTicks);
        return t == null ? () -> {} : t::cancel;
    }

    // ── Location-bound scheduling ────────────────────────────────────────────

    /**
     * Run a one-shot task on the region that owns the given location. On Folia
     * this resolves to the region thread owning the chunk. On Paper this falls
     * back to a global sync task.
     */
    public static void locationNow(Location loc, Runnable action) {
        if (loc == null || action == null) return;
        World w = loc.getWorld();
        // A location with no world cannot be mapped to a region, so it goes to the global sync
        // scheduler or runs inline.
        if (w == null) {
            Plugin p = plugin();
            if (p == null) action.run(); else server().getScheduler().runTask(p, action);
            return;
        }
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
                if (scheduler != null) {
                    // Block to chunk coordinates by arithmetic shift, which floors for negatives:
                    // block 17 gives chunk 1, block -1 gives chunk -1.
                    int chunkX = loc.getBlockX() >> 4;
                    int chunkZ = loc.getBlockZ() >> 4;
                    Method run = scheduler.getClass().getMethod(
                            "execute", Plugin.class, World.class,
                            int.class, int.class, Runnable.class);
                    run.invoke(scheduler, plugin(), w, chunkX, chunkZ, action);
                    return;
                }
            } catch (Throwable ignored) {
                // fall through to global scheduler
            }
        }
        Plugin p = plugin();
        if (p == null) {
            action.run();
        } else {
            server().getScheduler().runTask(p, action);
        }
    }

    /**
     * Run a delayed task on the region that owns the given location.
     * On Folia, uses {@code RegionScheduler.runDelayed}.
     */
    public static Handle locationLater(Location loc, Runnable action, long delayTicks) {
        if (loc == null || action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);
        World w = loc.getWorld();
        // A location without a world skips the region path and uses the BukkitScheduler.
        if (isFolia() && w != null) {
            try {
                Object scheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
                if (scheduler != null) {
                    int chunkX = loc.getBlockX() >> 4;
                    int chunkZ = loc.getBlockZ() >> 4;
                    Method run = scheduler.getClass().getMethod(
                            "runDelayed", Plugin.class, World.class,
                            int.class, int.class, Consumer.class, long.class);
                    run.invoke(scheduler, plugin(), w, chunkX, chunkZ, (Consumer<Object>) t -> task.run(), delayTicks);
                    return () -> guard.cancelled = true;
                }
            } catch (Throwable ignored) {
                // fall through
            }
        }
        Plugin p = plugin();
        if (p == null) {
            action.run();
            return () -> {};
        }
        BukkitTask t = server().getScheduler().runTaskLater(p, task, delayTicks);
        return t == null ? () -> {} : t::cancel;
    }

    // ── Global scheduler (cross-region safe) ────────────────────────────────

    /**
     * Run a one-shot task on the global scheduler. On Paper this is the main
     * sync task; on Folia it routes to the global region thread.
     */
    public static void runGlobal(Runnable action) {
        if (action == null) return;
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                if (scheduler != null) {
                    Method run = scheduler.getClass().getMethod("run", Plugin.class, Consumer.class);
                    run.invoke(scheduler, plugin(), (Consumer<Object>) t -> action.run());
                    return;
                }
            } catch (Throwable ignored) {}
        }
        Plugin p = plugin();
        if (p == null) {
            action.run();
        } else {
            server().getScheduler().runTask(p, action);
        }
    }

    /**
     * Run a repeating task on the global scheduler. Returns a cancellable
     * handle. The first invocation happens after {@code delayTicks}.
     */
    public static Handle globalTimer(Runnable action, long delayTicks, long periodTicks) {
        if (action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);
        // Delay and period are raised to at least 1 tick, so a requested delay of 0 runs after 1
        // tick.
        long delay = Math.max(1, delayTicks);
        long period = Math.max(1, periodTicks);
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                if (scheduler != null) {
                    Method run = scheduler.getClass().getMethod(
                            "runAtFixedRate", Plugin.class, Consumer.class,
                            long.class, long.class);
                    Object scheduled = run.invoke(scheduler, plugin(), (Consumer<Object>) t -> task.run(), delay, period);
                    return handleFor(scheduled, guard);
                }
            } catch (Throwable ignored) {}
        }
        Plugin p = plugin();
        BukkitTask t = server().getScheduler().runTaskTimer(p, task, delay, period);
        if (t == null) return () -> {};
        return new Handle() {
            @Override public void cancel() { t.cancel(); }
            // Reports the BukkitTask's own cancelled state.
            @Override public boolean isCancelled() { return t.isCancelled(); }
        };
    }

    /**
     * Run a one-shot delayed task on the global scheduler.
     */
    public static Handle globalLater(Runnable action, long delayTicks) {
        if (action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);
        long delay = Math.max(1, delayTicks);
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                if (scheduler != null) {
                    Method run = scheduler.getClass().getMethod(
                            "runDelayed", Plugin.class, Consumer.class, long.class);
                    Object scheduled = run.invoke(scheduler, plugin(), (Consumer<Object>) t -> task.run(), delay);
                    return handleFor(scheduled, guard);
                }
            } catch (Throwable ignored) {}
        }
        Plugin p = plugin();
        BukkitTask t = server().getScheduler().runTaskLater(p, task, delay);
        if (t == null) return () -> {};
        return new Handle() {
            @Override public void cancel() { t.cancel(); }
            @Override public boolean isCancelled() { return t.isCancelled(); }
        };
    }

    // ── Async scheduler ─────────────────────────────────────────────────────

    /**
     * Run a repeating task on the async scheduler.
     */
    public static Handle asyncTimer(Runnable action, long delayTicks, long periodTicks) {
        if (action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);
        // Folia's async scheduler takes milliseconds; at 50 ms per tick, 20 ticks become 1000 ms,
        // and anything below 1 tick becomes 50 ms.
        long delayMs = Math.max(1, delayTicks) * 50L;
        long periodMs = Math.max(1, periodTicks) * 50L;
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
                if (scheduler != null) {
                    // Looked up as runAtFixedRate(Plugin, Consumer, long initialDelay, long period,
                    // TimeUnit), with both values in milliseconds.
                    Method run = scheduler.getClass().getMethod(
                            "runAtFixedRate", Plugin.class, Consumer.class,
                            long.class, long.class, TimeUnit.class);
                    Object scheduled = run.invoke(scheduler, plugin(), (Consumer<Object>) t -> task.run(), delayMs, periodMs, TimeUnit.MILLISECONDS);
                    return handleFor(scheduled, guard);
                }
            } catch (Throwable ignored) {}
        }
        Plugin p = plugin();
        // The Bukkit async fallback takes ticks, so the unconverted values are used, floored at 1.
        BukkitTask t = server().getScheduler().runTaskTimerAsynchronously(p, task, Math.max(1, delayTicks), Math.max(1, periodTicks));
        if (t == null) return () -> {};
        return new Handle() {
            @Override public void cancel() { t.cancel(); }
            @Override public boolean isCancelled() { return t.isCancelled(); }
        };
    }

    /**
     * Run a one-shot delayed task on the async scheduler.
     */
    public static Handle asyncLater(Runnable action, long delayTicks) {
        if (action == null) return null;
        Guard guard = new Guard();
        Runnable task = guarded(guard, action);
        long delayMs = Math.max(1, delayTicks) * 50L;
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
                if (scheduler != null) {
                    // Looked up as runDelayed(Plugin, Consumer, long delayMs, TimeUnit)
                    Method run = scheduler.getClass().getMethod(
                            "runDelayed", Plugin.class, Consumer.class, long.class, TimeUnit.class);
                    Object scheduled = run.invoke(scheduler, plugin(), (Consumer<Object>) t -> task.run(), delayMs, TimeUnit.MILLISECONDS);
                    return handleFor(scheduled, guard);
                }
            } catch (Throwable ignored) {}
        }
        Plugin p = plugin();
        BukkitTask t = server().getScheduler().runTaskLaterAsynchronously(p, task, Math.max(1, delayTicks));
        if (t == null) return () -> {};
        return new Handle() {
            @Override public void cancel() { t.cancel(); }
            @Override public boolean isCancelled() { return t.isCancelled(); }
        };
    }

    /**
     * Build a Handle that cancels the underlying scheduled task and sets the
     * guard so in-flight task wrappers no-op.
     */
    private static Handle handleFor(Object scheduled, Guard guard) {
        // With no task object only the guard can be set.
        if (scheduled == null) return () -> guard.cancelled = true;
        return new Handle() {
            private volatile boolean cancelled = false;
            @Override public void cancel() {
                // Repeat calls return early. The guard is set before the backend cancel so a run
                // starting meanwhile sees it; a failing reflective cancel is ignored because the
                // guard already stops the body.
                if (cancelled) return;
                cancelled = true;
                guard.cancelled = true;
                try {
                    Method cancel = scheduled.getClass().getMethod("cancel");
                    cancel.invoke(scheduled);
                } catch (Throwable ignored) {}
            }
            @Override public boolean isCancelled() {
                // True if either this handle or the shared guard was cancelled.
                return cancelled || guard.cancelled;
            }
        };
    }
}
