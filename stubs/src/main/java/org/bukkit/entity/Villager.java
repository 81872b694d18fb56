// Stand-in for the Bukkit API (org.bukkit.entity.Villager), for building and running ChunkManager without a server.
package org.bukkit.entity;

public interface Villager extends Entity {
}
