// Stand-in for the Bukkit/Paper server API type org.bukkit.event.inventory.InventoryClickEvent: only the members SentientMobs and bStats call.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int rawSlot;
    private final boolean shiftClick;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this(view, rawSlot, false);
    }

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick) {
        super(view);
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    /** The console's clicks are left clicks, shift-clicks where its verb says so. */
    public boolean isShiftClick() {
        return shiftClick;
    }

    /** The item in the clicked slot of the view. */
    public ItemStack getCurrentItem() {
        return getView().getItem(rawSlot);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
