package dev.brivitec.sentientmobs.ai.system.squad;

/**
 * Lightweight role taxonomy used by the squad manager.
 */
public enum SquadRole {
    LEADER,
    FLANKER,
    BRUISER,
    RANGED,
    /**
     * Default role when an entity has no squad or no recorded role.
     */
    RESERVE,
    SUPPORT
}
