// Stand-in for the Bukkit API (org.bukkit.event.inventory.ClickType; only the kinds the console makes), for building and running ChunkManager without a server.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, RIGHT }
