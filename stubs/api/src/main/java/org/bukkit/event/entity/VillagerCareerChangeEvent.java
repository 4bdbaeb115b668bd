// Stand-in for the Bukkit/Paper server API type org.bukkit.event.entity.VillagerCareerChangeEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.entity;

import org.bukkit.entity.Villager;
import org.bukkit.entity.Villager.Profession;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Keeps only the villager, its new profession and a cancel flag; unlike Bukkit, it takes no change
 * reason and the profession cannot be changed.
 */
public class VillagerCareerChangeEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Profession profession;
    private boolean cancelled;

    public VillagerCareerChangeEvent(Villager what, Profession profession) {
        super(what);
        this.profession = profession;
    }

    public Profession getProfession() {
        return profession;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public Villager getEntity() {
        return (Villager) super.getEntity();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
