// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryHolder), for building and running ChunkManager without a server.
package org.bukkit.inventory;

public interface InventoryHolder {
}
