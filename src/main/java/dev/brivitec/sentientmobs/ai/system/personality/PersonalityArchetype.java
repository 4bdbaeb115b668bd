/*
 * Declares eight fixed personality archetype constants; their ordinals follow declaration order.
 */
package dev.brivitec.sentientmobs.ai.system.personality;

public enum PersonalityArchetype {
    BALANCED,
    AGGRESSIVE,
    CAUTIOUS,
    HUNTER,
    AMBUSHER,
    COWARD,
    SOCIAL,
    BRUISER
}
