// Stand-in for the Bukkit/Paper server API type org.bukkit.event.entity.EntityDeathEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity what, List<ItemStack> drops) {
        super(what);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
