// Stand-in for the WorldEdit API (com.sk89q.worldedit.world.World), for building and running ChunkManager without a server.
package com.sk89q.worldedit.world;

public interface World {
    String getName();
}
