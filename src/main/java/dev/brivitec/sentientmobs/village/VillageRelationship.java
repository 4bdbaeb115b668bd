package dev.brivitec.sentientmobs.village;

import java.util.Locale;

/**
 * Relation of one village to another. Stored in villages.yml by name(); NEUTRAL is never stored.
 */
public enum VillageRelationship {
    NEUTRAL,
    ALLIED,
    AT_WAR;

    /**
     * Reads a stored name, ignoring case and surrounding spaces.
     *
     * @throws IllegalArgumentException when the value is null or names no relationship
     */
    public static VillageRelationship parse(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Missing village relationship");
        }
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
