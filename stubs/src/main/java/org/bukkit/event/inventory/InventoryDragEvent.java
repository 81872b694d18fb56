// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryDragEvent), for building and running ChunkManager without a server.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    /** Never fired by the stand-in. */
    private InventoryDragEvent() {
        super(null);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
