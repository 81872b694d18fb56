// Stand-in for the Bukkit API (org.bukkit.entity.ArmorStand), for building and running ChunkManager without a server.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface ArmorStand extends Entity {
    EntityEquipment getEquipment();
}
