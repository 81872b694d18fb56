// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType; few constants), for building and running ChunkManager without a server.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, PLAYER, CRAFTING;

    public enum SlotType { CONTAINER, OUTSIDE }
}
