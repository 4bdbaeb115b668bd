/*
 * Lists the states a mob's AI can be in; StateMachine files each registered behavior under one of
 * them.
 */
package dev.brivitec.sentientmobs.ai.core;

/** States for entity AI behavior. */
public enum AIState {
    IDLE, ATTACK, CHASE, RETREAT, FLANK, STRAFE, SEEK_COVER, PANIC,
    RAID_SHELTER, HIDE, SOCIAL, SUPPLY, WORK, PRODUCE, GROUP_COORDINATE, FORMATION,
    PATHFIND, REPOSITION, PATROL, WANDER, SLEEPING
}
