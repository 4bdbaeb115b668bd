/*
 * Names AUTO plus five specific server platforms as selectable values.
 */
package dev.brivitec.sentientmobs.util;

/**
 * Configurable platform preference.
 */
public enum PlatformMode {
    AUTO,
    FOLIA,
    PAPER,
    PURPUR,
    SPIGOT,
    CRAFTBUKKIT
}
