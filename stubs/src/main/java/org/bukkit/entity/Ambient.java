// Stand-in for the Bukkit API (org.bukkit.entity.Ambient), for building and running ChunkManager without a server.
package org.bukkit.entity;

public interface Ambient extends Entity {
}
