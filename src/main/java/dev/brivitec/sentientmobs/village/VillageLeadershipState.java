/*
 * Five named leadership states for a village, carrying no data.
 */
package dev.brivitec.sentientmobs.village;

public enum VillageLeadershipState {
    NORMAL,
    ALERT,
    DEFENDING,
    HOSTILE_RESPONSE,
    DIPLOMATIC
}
