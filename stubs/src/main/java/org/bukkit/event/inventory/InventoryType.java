// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType; SlotType only), for building and running ChunkManager without a server.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType { CONTAINER, OUTSIDE }
}
