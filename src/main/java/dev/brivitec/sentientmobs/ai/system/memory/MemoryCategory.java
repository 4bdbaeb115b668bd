/*
 * Lists the kinds of memory an entity can hold, each carrying a lowercase form of its name
 * computed once at construction.
 */
package dev.brivitec.sentientmobs.ai.system.memory;

import java.util.Locale;

public enum MemoryCategory {
    TARGET,
    PLAYER,
    THREAT,
    ESCAPE_ROUTE,
    DANGER_AREA,
    SAFE_LOCATION,
    TACTIC,
    LOCATION;

    private final String lowerName = name().toLowerCase(Locale.ROOT);

    public String getLowerName() {
        return lowerName;
    }
}
