/*
 * Reads a world's WorldGuard regions and maps the whitelisted ones to every chunk their bounding
 * box covers, packed into longs. isChunkInRegion tests one chunk against that set. The set is
 * rebuilt on every call.
 */
package cm.chunkManager.hooks;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.World;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/**
 * Acesso direto à API do WorldGuard. Só é chamado pelo WgBridge, que o protege.
 */
class WgHook {

    /**
     * Each call rebuilds the whole set, so checking many chunks repeats the walk over the regions
     * each time.
     */
    static boolean isChunkInRegion(Chunk chunk, List<String> whitelist) {
        return getRegionChunks(chunk.getWorld(), whitelist).contains(key(chunk.getX(), chunk.getZ()));
    }

    /** Chunks tocados pelas regiões da whitelist, como chave (x << 32 | z). */
    static Set<Long> getRegionChunks(World world, List<String> whitelist) {
        Set<Long> chunks = new HashSet<>();
        RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(world));
        // With no region manager for the world the set is empty, so no chunk counts as inside a
        // region.
        if (manager == null) return chunks;
        for (ProtectedRegion region : manager.getRegions().values()) {
            // Region ids are matched against the whitelist with equals.
            if (!whitelist.contains(region.getId())) continue;
            // Block coordinates become chunk coordinates with >> 4, which rounds down for
            // negatives. A region from x = -5 to 20 covers chunk columns -1 to 1. Because the
            // bounding box is used, non-rectangular regions count every chunk of their box.
            for (int x = region.getMinimumPoint().getX() >> 4; x <= region.getMaximumPoint().getX() >> 4; x++) {
                for (int z = region.getMinimumPoint().getZ() >> 4; z <= region.getMaximumPoint().getZ() >> 4; z++) {
                    chunks.add(key(x, z));
                }
            }
        }
        return chunks;
    }

    private static long key(int x, int z) {
        // z is masked to its low 32 bits so a negative z cannot overwrite x. For example, x = 1
        // and z = -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
