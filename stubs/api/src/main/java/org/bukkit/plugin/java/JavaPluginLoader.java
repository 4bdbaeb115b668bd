// Stand-in for the Bukkit/Paper server API type org.bukkit.plugin.java.JavaPluginLoader: only the members SentientMobs and bStats call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

/** Reads plugin.yml from a jar, makes the main class in its own class loader, enables and disables it. */
public final class JavaPluginLoader {

    private final Server server;
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    public JavaPluginLoader(Server server) {
        this.server = server;
    }

    public PluginDescriptionFile getPluginDescription(File jar) throws InvalidDescriptionException {
        try (JarFile jarFile = new JarFile(jar)) {
            JarEntry entry = jarFile.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream stream = jarFile.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        } catch (IOException e) {
            throw new InvalidDescriptionException("Cannot read " + jar + ": " + e.getMessage());
        }
    }

    /** Makes the main class of the jar; its data folder is plugins/<name>. */
    public JavaPlugin loadPlugin(File jar, PluginDescriptionFile description, ClassLoader parent) throws InvalidPluginException {
        // No depend entry is checked here; Bukkit's loader throws UnknownDependencyException for a
        // missing one.
        try {
            PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL(), parent, loaders);
            loaders.add(loader);
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(jar.getParentFile(), description.getName()), loader);
            return plugin;
        } catch (ReflectiveOperationException | ClassCastException | IOException e) {
            throw new InvalidPluginException("Cannot load " + jar + ": " + e, e);
        }
    }

    /**
     * No PluginEnableEvent is fired, unlike Bukkit's loader; disablePlugin likewise fires no
     * PluginDisableEvent and leaves the class loader in the shared list, which Bukkit's loader
     * removes.
     */
    public void enablePlugin(JavaPlugin plugin) {
        try {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
    }
}
