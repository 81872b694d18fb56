// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryClickEvent), for building and running ChunkManager without a server.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;

    /**
     * This stub drops the slot type and action arguments.
     */
    public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int slot, ClickType click,
            InventoryAction action) {
        super(view);
        this.rawSlot = slot;
        this.click = click;
    }

    /** Null when the click was outside both inventories. */
    public Inventory getClickedInventory() {
        Inventory top = getView().getTopInventory();
        Inventory bottom = getView().getBottomInventory();
        if (rawSlot < 0) {
            return null;
        }
        if (rawSlot < top.getSize()) {
            return top;
        }
        return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Only RIGHT counts here. In Bukkit, isRightClick is also true for SHIFT_RIGHT.
     */
    public boolean isRightClick() {
        return click == ClickType.RIGHT;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
