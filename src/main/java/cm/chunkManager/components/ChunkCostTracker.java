/*
 * Keeps a per-chunk load estimate, keyed by a "world;x;z" string, built from entity and
 * tile-entity counts. updateAll refreshes every loaded chunk in every world, getTopChunks ranks
 * the records by score, and cleanup drops records for chunks that are no longer loaded. The
 * enabled flag blocks updates only; reads and cleanup still work when it is off.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkCostTracker {

    private final JavaPlugin plugin;
    private final Map<String, ChunkCost> costs;
    private boolean enabled;

    public static class ChunkCost {
        public final String worldName;
        public final int x;
        public final int z;
        public int entityCount;
        public int tileEntityCount;
        public double costScore;
        public long lastUpdate;

        public ChunkCost(String worldName, int x, int z) {
            this.worldName = worldName;
            this.x = x;
            this.z = z;
            this.entityCount = 0;
            this.tileEntityCount = 0;
            this.costScore = 0.0;
            this.lastUpdate = System.currentTimeMillis();
        }
    }

    public ChunkCostTracker(JavaPlugin plugin) {
        this.plugin = plugin;
        this.costs = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    /**
     * For example, world "world" at chunk 3, -7 gives "world;3;-7"; cleanup builds its keys the
     * same way so they match.
     */
    private String key(String world, int x, int z) {
        return world + ";" + x + ";" + z;
    }

    public void updateChunk(Chunk chunk) {
        if (!enabled) return;

        String k = key(chunk.getWorld().getName(), chunk.getX(), chunk.getZ());
        // A record is created on the first update of a chunk and then reused and overwritten on
        // later calls.
        ChunkCost cost = costs.computeIfAbsent(k, i -> new ChunkCost(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));

        // No Folia as entidades nao sao contadas; fica 0.
        int entities = 0;
        if (!Scheduler.isFolia()) {
            entities = chunk.getEntities().length;
        }
        int tileEntities = chunk.getTileEntities().length;

        cost.entityCount = entities;
        cost.tileEntityCount = tileEntities;
        // Tile entities weigh more than entities: 3 entities and 2 tile entities give 6.0 + 10.0 =
        // 16.0. On Folia only the tile-entity part counts.
        cost.costScore = entities * 2.0 + tileEntities * 5.0;
        cost.lastUpdate = System.currentTimeMillis();
    }

    public void updateAll() {
        if (!enabled) return;
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                updateChunk(chunk);
            }
        }
    }

    public List<ChunkCost> getTopChunks(int count) {
        // Sorted by score, highest first; a count larger than the map returns every record, while
        // a negative count makes Stream.limit throw IllegalArgumentException.
        return costs.values().stream()
            .sorted(Comparator.comparingDouble((ChunkCost c) -> c.costScore).reversed())
            .limit(count)
            .collect(Collectors.toList());
    }

    public ChunkCost getCost(String world, int x, int z) {
        // Returns null for a chunk that was never updated or has been removed by cleanup.
        return costs.get(key(world, x, z));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void cleanup() {
        Set<String> loaded = new HashSet<>();
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                loaded.add(key(world.getName(), chunk.getX(), chunk.getZ()));
            }
        }
        // Removes every record whose key is not in the set of currently loaded chunks, so scores
        // of unloaded chunks do not show up in rankings.
        costs.keySet().removeIf(k -> !loaded.contains(k));
    }
}
