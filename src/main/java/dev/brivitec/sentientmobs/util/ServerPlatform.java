package dev.brivitec.sentientmobs.util;

/**
 * Enumeration of supported server platforms
 */
public enum ServerPlatform {
    FOLIA,
    PAPER,
    PURPUR,
    SPIGOT,
    CRAFTBUKKIT,
    /**
     * Detection settles on this value when no check matches.
     */
    UNKNOWN
}
