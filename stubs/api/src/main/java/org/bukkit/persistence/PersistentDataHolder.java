// Stand-in for the Bukkit/Paper server API type org.bukkit.persistence.PersistentDataHolder: only the members SentientMobs and bStats call.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
