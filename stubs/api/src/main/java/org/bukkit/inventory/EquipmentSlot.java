// Stand-in for the Bukkit/Paper server API type org.bukkit.inventory.EquipmentSlot: only the members SentientMobs and bStats call.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
