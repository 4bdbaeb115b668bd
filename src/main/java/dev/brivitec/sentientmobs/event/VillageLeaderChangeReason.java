/*
 * Lists the causes a leader change event can report.
 */
package dev.brivitec.sentientmobs.event;

public enum VillageLeaderChangeReason {
    INITIAL_ASSIGNMENT,
    LEADER_DIED,
    LEADER_REMOVED,
    LEADER_LEFT_VILLAGE,
    LEADER_INVALID,
    MANUAL_CHANGE
}
