// Stand-in for the Bukkit/Paper server API type org.bukkit.event.entity.EntityTransformEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/** A zombie villager cured, a villager struck by lightning...; the stand-in has no such changes and never fires it. */
public class EntityTransformEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public EntityTransformEvent(Entity original) {
        super(original);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
