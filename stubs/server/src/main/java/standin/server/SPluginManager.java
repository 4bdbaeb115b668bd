// Stand-in for the Paper server: loads plug-in jars and passes events to their listeners (org.bukkit.plugin.PluginManager).
package standin.server;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * Jars load in depend/softdepend order, each in its own class loader (JavaPluginLoader); a handler
 * that throws is logged and the next one runs.
 */
public final class SPluginManager implements PluginManager {

    private static final Logger LOG = Logger.getLogger("Server");

    private final StandInServer server;
    private final JavaPluginLoader loader;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Set<HandlerList> handlerLists = new LinkedHashSet<>();

    SPluginManager(StandInServer server) {
        this.server = server;
        this.loader = new JavaPluginLoader(server);
    }

    /** Loads every jar in the folder, dependencies first. */
    void loadPlugins(File folder) {
        Map<String, File> jars = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (files == null) return;
        Arrays.sort(files);
        for (File jar : files) {
            try {
                PluginDescriptionFile description = loader.getPluginDescription(jar);
                // A second jar with the same plugin name silently replaces the first here, where
                // Bukkit logs an ambiguous-name error.
                jars.put(description.getName(), jar);
                descriptions.put(description.getName(), description);
            } catch (InvalidDescriptionException e) {
                LOG.log(Level.SEVERE, "Could not load '" + jar + "': " + e.getMessage());
            }
        }
        List<String> order = new ArrayList<>();
        for (String name : descriptions.keySet()) {
            addInOrder(name, descriptions, order, new LinkedHashSet<>());
        }
        for (String name : order) {
            PluginDescriptionFile description = descriptions.get(name);
            List<String> missing = new ArrayList<>(description.getDepend());
            missing.removeIf(plugins::containsKey);
            if (!missing.isEmpty()) {
                LOG.severe("Could not load '" + jars.get(name) + "': unknown dependency " + missing);
                continue;
            }
            try {
                LOG.info("Loading " + name + " v" + description.getVersion());
                JavaPlugin plugin = loader.loadPlugin(jars.get(name), description, getClass().getClassLoader());
                plugins.put(name, plugin);
                server.registerCommands(plugin);
            } catch (InvalidPluginException e) {
                LOG.log(Level.SEVERE, "Could not load '" + jars.get(name) + "'", e.getCause());
            }
        }
    }

    private void addInOrder(String name, Map<String, PluginDescriptionFile> descriptions, List<String> order, Set<String> visiting) {
        if (order.contains(name) || !descriptions.containsKey(name) || !visiting.add(name)) return;
        PluginDescriptionFile description = descriptions.get(name);
        // The loadbefore list is never read, so unlike Bukkit it has no effect on the load order.
        for (String dependency : description.getDepend()) addInOrder(dependency, descriptions, order, visiting);
        for (String dependency : description.getSoftDepend()) addInOrder(dependency, descriptions, order, visiting);
        order.add(name);
    }

    void enablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) {
            loader.enablePlugin(plugin);
        }
    }

    void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins.values());
        java.util.Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) {
            if (!plugin.isEnabled()) continue;
            loader.disablePlugin(plugin);
            server.getScheduler().cancelTasks(plugin);
            synchronized (handlerLists) {
                for (HandlerList list : handlerLists) list.unregister(plugin);
            }
        }
    }

    Map<String, JavaPlugin> plugins() {
        return plugins;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here rather than IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            HandlerList list = handlerListOf(eventClass);
            if (list == null) {
                // A missing handler list is only logged and the method skipped, where Bukkit
                // throws IllegalPluginAccessException.
                plugin.getLogger().severe("Cannot register " + method + ": " + eventClass.getName() + " has no static getHandlerList");
                continue;
            }
            method.setAccessible(true);
            list.register(new RegisteredListener(listener, (l, event) -> {
                if (!eventClass.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception cause ? cause : new RuntimeException(e.getCause());
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
            synchronized (handlerLists) {
                handlerLists.add(list);
            }
        }
    }

    private static HandlerList handlerListOf(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Paper, nothing checks that synchronous events are fired on the main thread or
        // asynchronous ones off it.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                listener.getPlugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + listener.getPlugin().getName() + " v" + listener.getPlugin().getDescription().getVersion(), t);
            }
        }
    }
}
