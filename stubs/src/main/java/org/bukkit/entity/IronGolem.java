// Stand-in for the Bukkit API (org.bukkit.entity.IronGolem), for building and running ChunkManager without a server.
package org.bukkit.entity;

public interface IronGolem extends Entity {
}
