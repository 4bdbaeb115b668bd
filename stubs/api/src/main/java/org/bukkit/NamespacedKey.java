// Stand-in for the Bukkit/Paper server API type org.bukkit.NamespacedKey: only the members SentientMobs and bStats call.
package org.bukkit;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {

    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** Reads "namespace:key" as toString writes it; null when it is not one. */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        // Text with no colon, or one that starts with a colon, gives null here, unlike Bukkit,
        // which puts such a key in the minecraft namespace.
        if (colon <= 0) return null;
        try {
            return new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
