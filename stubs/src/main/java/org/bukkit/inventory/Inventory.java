// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory), for building and running ChunkManager without a server.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();
}
