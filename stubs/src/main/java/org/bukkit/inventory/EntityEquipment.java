// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment), for building and running ChunkManager without a server.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack[] getArmorContents();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();
}
