// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.regions.ProtectedRegion), for building and running ChunkManager without a server.
package com.sk89q.worldguard.protection.regions;

import java.util.Locale;

import com.sk89q.worldedit.math.BlockVector3;

public abstract class ProtectedRegion {
    private final String id;
    protected BlockVector3 min;
    protected BlockVector3 max;

    /** Ids are case-insensitive and kept in lower case, as in WorldGuard. */
    protected ProtectedRegion(String id) {
        this.id = id.toLowerCase(Locale.ROOT);
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + " " + min + " " + max + "}";
    }
}
