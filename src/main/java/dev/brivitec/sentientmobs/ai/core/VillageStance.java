/*
 * Defines four village stances; their ordinal() values run 0 (FRIENDLY) to 3 (HOSTILE) in
 * declaration order.
 */
package dev.brivitec.sentientmobs.ai.core;

public enum VillageStance {
    FRIENDLY,
    NEUTRAL,
    SUSPICIOUS,
    HOSTILE
}
