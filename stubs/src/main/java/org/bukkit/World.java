// Stand-in for the Bukkit API (org.bukkit.World), for building and running ChunkManager without a server.
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    Environment getEnvironment();

    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk if needed. */
    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    List<Player> getPlayers();

    List<Entity> getEntities();

    Location getSpawnLocation();

    int getHighestBlockYAt(int x, int z);

    enum Environment { NORMAL, NETHER, THE_END }
}
