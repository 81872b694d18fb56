// Stand-in for the Bukkit API (org.bukkit.Chunk), for building and running ChunkManager without a server.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    World getWorld();

    int getX();

    int getZ();

    Entity[] getEntities();

    BlockState[] getTileEntities();

    boolean isLoaded();

    boolean unload();

    boolean unload(boolean save);

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
