/*
 * Reports that a village's leader changed and gives the reason. Each leader is stored twice, as a
 * LivingEntity and as a UUID. Unlike the diplomacy event it cannot be cancelled, so listeners can
 * only react to it. A static HandlerList shared by every instance is returned from both handler
 * getters.
 */
package dev.brivitec.sentientmobs.event;

import dev.brivitec.sentientmobs.village.Village;

import java.util.UUID;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageLeaderChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Village village;
    /**
     * Each entity and its id are stored exactly as passed. Nothing here checks that they match or
     * that both are set.
     */
    private final LivingEntity previousLeader;
    private final LivingEntity newLeader;
    private final UUID previousLeaderId;
    private final UUID newLeaderId;
    private final VillageLeaderChangeReason reason;

    public VillageLeaderChangeEvent(Village village, LivingEntity previousLeader, LivingEntity newLeader,
                                    UUID previousLeaderId, UUID newLeaderId,
                                    VillageLeaderChangeReason reason) {
        this.village = village;
        this.previousLeader = previousLeader;
        this.newLeader = newLeader;
        this.previousLeaderId = previousLeaderId;
        this.newLeaderId = newLeaderId;
        this.reason = reason;
    }

    public Village getVillage() {
        return village;
    }

    public LivingEntity getPreviousLeader() {
        return previousLeader;
    }

    public LivingEntity getNewLeader() {
        return newLeader;
    }

    public UUID getPreviousLeaderId() {
        return previousLeaderId;
    }

    public UUID getNewLeaderId() {
        return newLeaderId;
    }

    public VillageLeaderChangeReason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
