// Stand-in for the Bukkit API (org.bukkit.entity.Animals), for building and running ChunkManager without a server.
package org.bukkit.entity;

public interface Animals extends Entity {
}
