// Stand-in for the Bukkit/Paper server API type org.bukkit.plugin.RegisteredListener: only the members SentientMobs and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** One handler method of a listener, registered for one event class. */
public class RegisteredListener {

    /** Calls the handler; the server builds it from an @EventHandler method. */
    public interface EventExecutor {
        void execute(Listener listener, Event event) throws Exception;
    }

    private final Listener listener;
    private final EventExecutor executor;
    private final EventPriority priority;
    private final Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(Listener listener, EventExecutor executor, EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.listener = listener;
        this.executor = executor;
        this.priority = priority;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public EventPriority getPriority() {
        return priority;
    }

    /** Skips a cancelled event when the handler asked to ignore those. */
    public void callEvent(Event event) throws Exception {
        if (ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            return;
        }
        executor.execute(listener, event);
    }
}
