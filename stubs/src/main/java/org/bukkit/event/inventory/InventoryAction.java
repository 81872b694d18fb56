// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction; only the actions the console makes), for building and running ChunkManager without a server.
package org.bukkit.event.inventory;

public enum InventoryAction { NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR }
