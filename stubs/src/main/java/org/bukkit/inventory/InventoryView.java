// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView, an interface since 1.21), for building and running ChunkManager without a server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();
}
