// Stand-in for the Bukkit/Paper server API type org.bukkit.plugin.java.PluginClassLoader: only the members SentientMobs and bStats call.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

/**
 * Loads one plug-in jar: the server's classes first, then the jar, then the other plug-ins' jars.
 * Resources come from the jar alone.
 */
final class PluginClassLoader extends URLClassLoader {

    private final List<PluginClassLoader> loaders;

    PluginClassLoader(URL jar, ClassLoader parent, List<PluginClassLoader> loaders) {
        super(new URL[] {jar}, parent);
        this.loaders = loaders;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException notHere) {
            for (PluginClassLoader other : loaders) {
                Class<?> found = other == this ? null : other.findLocal(name);
                if (found != null) {
                    return found;
                }
            }
            throw notHere;
        }
    }

    private Class<?> findLocal(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    public URL getResource(String name) {
        return findResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }
}
