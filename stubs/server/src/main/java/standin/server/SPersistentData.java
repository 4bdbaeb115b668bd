// Stand-in for the Paper server: the persistent data container of entities, players and tile blocks.
package standin.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values under namespaced keys, each with the stored type it was set with. */
public final class SPersistentData implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as given, with no call to the type's toPrimitive as in Bukkit.
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The value " + value + " is not a " + type.getComplexType().getSimpleName());
        }
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        // A stored value not of the primitive class gives null here, where Bukkit throws
        // IllegalArgumentException; fromPrimitive is never called.
        return type.getPrimitiveType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new HashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public SPersistentData copy() {
        SPersistentData copy = new SPersistentData();
        copy.values.putAll(values);
        return copy;
    }

    public void replaceWith(SPersistentData other) {
        values.clear();
        values.putAll(other.values);
    }

    /** For the save file: key to "BYTE:1", "INTEGER:5" or "STRING:text". */
    public Map<String, String> save() {
        Map<String, String> out = new LinkedHashMap<>();
        // Unlike Bukkit, values other than byte and integer are saved and reloaded as strings.
        values.forEach((key, value) -> out.put(key.toString(),
                (value instanceof Byte ? "BYTE" : value instanceof Integer ? "INTEGER" : "STRING") + ":" + value));
        return out;
    }

    public void load(Map<?, ?> saved) {
        values.clear();
        if (saved == null) return;
        saved.forEach((key, raw) -> {
            String text = String.valueOf(raw);
            int colon = text.indexOf(':');
            NamespacedKey namespacedKey = NamespacedKey.fromString(String.valueOf(key));
            if (colon < 0 || namespacedKey == null) return;
            String value = text.substring(colon + 1);
            switch (text.substring(0, colon)) {
                case "BYTE" -> values.put(namespacedKey, Byte.parseByte(value));
                case "INTEGER" -> values.put(namespacedKey, Integer.parseInt(value));
                default -> values.put(namespacedKey, value);
            }
        });
    }

    @Override
    public String toString() {
        return save().toString();
    }
}
