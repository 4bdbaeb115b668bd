/*
 * Purposes a navigation target can have; changing it forces a fresh route.
 */
package dev.brivitec.sentientmobs.ai.navigation;

public enum DestinationReason {
    FOLLOW_TARGET,
    ATTACK_TARGET,
    RETURN_HOME,
    VILLAGE_ACTIVITY,
    PATROL,
    ESCAPE,
    DIPLOMACY,
    RANDOM_ACTIVITY
}
