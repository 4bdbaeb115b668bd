// Stand-in for the Bukkit/Paper server API type org.bukkit.attribute.Attribute: only the members SentientMobs and bStats call.
// The plug-in resolves the constants by name (MAX_HEALTH or GENERIC_MAX_HEALTH); these are the 1.20.4 names.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH,
    GENERIC_MOVEMENT_SPEED
}
