/*
 * Guards WgHook calls with a check for the WorldGuard plugin and a catch-all. When WorldGuard is
 * absent or a call fails, callers get the same results as for an unprotected chunk: false or an
 * empty set.
 */
package cm.chunkManager.hooks;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;

public class WgBridge {
    private static Boolean available;

    public static boolean isAvailable() {
        // Checked once and cached for the rest of the run.
        if (available == null) {
            available = Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
        }
        return available;
    }

    public static boolean isChunkProtected(Chunk chunk, List<String> whitelist) {
        if (!isAvailable()) return false;
        try {
            return WgHook.isChunkInRegion(chunk, whitelist);
        } catch (NoClassDefFoundError | Exception e) {
            return false;
        }
    }

    public static Set<Long> getRegionChunks(World world, List<String> whitelist) {
        if (!isAvailable()) return Collections.emptySet();
        try {
            return WgHook.getRegionChunks(world, whitelist);
        } catch (NoClassDefFoundError | Exception e) {
            // The empty set is immutable, so callers must not add to it.
            return Collections.emptySet();
        }
    }
}
