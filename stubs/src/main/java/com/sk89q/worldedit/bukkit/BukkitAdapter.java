// Stand-in for the WorldEdit API (com.sk89q.worldedit.bukkit.BukkitAdapter), for building and running ChunkManager without a server.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

public class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        return new BukkitWorld(world.getName());
    }

    private record BukkitWorld(String getName) implements World {
    }
}
