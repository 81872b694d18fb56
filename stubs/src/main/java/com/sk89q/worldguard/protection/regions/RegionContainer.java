// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.RegionContainer), for building and running ChunkManager without a server.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;
import org.bukkit.Bukkit;
import standin.StandinServer;

/** The regions live in the running stand-in server, per world. */
public abstract class RegionContainer {
    protected RegionContainer() {
    }

    /** Null for an unknown world. */
    public RegionManager get(World world) {
        return ((StandinServer) Bukkit.getServer()).regionManager(world.getName());
    }
}
