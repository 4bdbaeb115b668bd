/*
 * Carries a proposed change in how the source village relates to the target village, holding the
 * old and the new relationship. Any listener can veto it with setCancelled, and the flag starts
 * out false. The fields are set once in the constructor, and only the cancelled flag can change
 * after that.
 */
package dev.brivitec.sentientmobs.event;

import dev.brivitec.sentientmobs.village.Village;
import dev.brivitec.sentientmobs.village.VillageRelationship;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class VillageDiplomacyChangeEvent extends Event implements Cancellable {

    /**
     * Bukkit looks up handlers through the static getHandlerList, so it and getHandlers must
     * return this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Village source;
    private final Village target;
    private final VillageRelationship previous;
    private final VillageRelationship newRelationship;
    private boolean cancelled;

    public VillageDiplomacyChangeEvent(Village source, Village target, VillageRelationship previous,
                                       VillageRelationship newRelationship) {
        this.source = source;
        this.target = target;
        this.previous = previous;
        this.newRelationship = newRelationship;
    }

    public Village getSource() {
        return source;
    }

    public Village getTarget() {
        return target;
    }

    public VillageRelationship getPrevious() {
        return previous;
    }

    public VillageRelationship getNewRelationship() {
        return newRelationship;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
