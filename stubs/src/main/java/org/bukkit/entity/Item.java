// Stand-in for the Bukkit API (org.bukkit.entity.Item), for building and running ChunkManager without a server.
package org.bukkit.entity;

public interface Item extends Entity {
}
