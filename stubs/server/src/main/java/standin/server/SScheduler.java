// Stand-in for the Paper server: the task scheduler (org.bukkit.scheduler.BukkitScheduler).
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks are due at a tick: sync tasks run on the main thread in the order they fall due, async
 * tasks are handed to a thread pool when due. A task asked to run now runs on the next tick.
 */
public final class SScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask, Comparable<Task> {
        private final int id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private volatile long due;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.period = period;
            this.async = async;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            try {
                runnable.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Integer.compare(id, other.id);
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean isAsync) {
        // Bukkit throws IllegalPluginAccessException for a disabled plugin and
        // IllegalArgumentException for a null one, not IllegalStateException.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period, isAsync);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Here, and in the async timer below, a negative period still repeats every tick, where
        // Bukkit runs such a task once.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    /** Runs (or hands to the pool) every task due by this tick, on the main thread. */
    void heartbeat(long tick) {
        currentTick = tick;
        while (true) {
            Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > tick) return;
                queue.poll();
            }
            if (task.cancelled) continue;
            if (task.async) async.execute(task::run); else task.run();
            if (task.period > 0 && !task.cancelled) {
                task.due = tick + task.period;
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        List<Task> all;
        synchronized (queue) {
            all = new ArrayList<>(queue);
        }
        for (Task task : all) {
            if (task.plugin == plugin) task.cancel();
        }
    }

    void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
