/*
 * Gathers server health figures: a smoothed tick time, JVM heap use, loaded chunk counts and
 * per-world entity counts, and maps them to a five-level status. averageTickTime is the smoothed
 * gap between successive updateTickTime calls, so it reads as tick length only when that method is
 * called once per tick. getCurrentPerformance combines that average with heap readings from the
 * MemoryMXBean and chunk totals over all worlds. analyzePerformance passes the resulting status to
 * an optional handler and logs CRITICAL states, while the map-returning methods format the same
 * figures as strings. runGarbageCollection requests a collection and reports heap use before it
 * and 20 ticks later.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class PerformanceMonitor {
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Up to two decimals with no trailing zeros: 52.3 formats as "52.3" and 50.0 as "50".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    /**
     * Starts at construction time, so the first updateTickTime measures from creation.
     */
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Seeded at 50 ms, the normal length of a tick at 20 ticks per second, so the average starts
     * near normal rather than at zero.
     */
    private double averageTickTime = 50.0;
    /**
     * Optional; when it is null, analyzePerformance only logs.
     */
    private Consumer<PerformanceStatus> performanceHandler;

    public enum PerformanceStatus { EXCELLENT, GOOD, MODERATE, POOR, CRITICAL }

    /**
     * An immutable snapshot. memoryUsage is in MB and memoryPercentage is a percentage of the
     * maximum heap.
     */
    public static class PerformanceData {
        public final double tickTime;
        public final double memoryUsage;
        public final double memoryPercentage;
        public final int totalLoadedChunks;
        public final PerformanceStatus status;

        public PerformanceData(double tickTime, double memoryUsage, double memoryPercentage,
                              int totalLoadedChunks, PerformanceStatus status) {
            this.tickTime = tickTime;
            this.memoryUsage = memoryUsage;
            this.memoryPercentage = memoryPercentage;
            this.totalLoadedChunks = totalLoadedChunks;
            this.status = status;
        }
    }

    /**
     * Mutable counters filled by gatherWorldStatistics; any field not filled stays 0.
     */
    public static class WorldStatistics {
        public int activeChunks;
        public int totalEntities;
        public int totalTileEntities;
        public int totalPlayers;
        public int totalLoadedEntities;
        public int totalTileEntitiesWorld;

        /**
         * Keys are snake_case names and values are decimal strings.
         */
        public Map<String, String> toPlaceholderMap() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("active_chunks", String.valueOf(activeChunks));
            placeholders.put("total_entities", String.valueOf(totalEntities));
            placeholders.put("total_tile_entities", String.valueOf(totalTileEntities));
            placeholders.put("total_players", String.valueOf(totalPlayers));
            placeholders.put("total_loaded_entities", String.valueOf(totalLoadedEntities));
            placeholders.put("total_tile_entities_world", String.valueOf(totalTileEntitiesWorld));
            return placeholders;
        }
    }

    public PerformanceMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public void setPerformanceHandler(Consumer<PerformanceStatus> handler) {
        this.performanceHandler = handler;
    }

    public void updateTickTime() {
        long currentTime = System.currentTimeMillis();
        long timeSpent = currentTime - lastTickTime;
        // An exponential moving average that weights each new sample by 1/20: from 50 ms, a 70 ms
        // gap gives (50*19+70)/20 = 51 ms, so a single spike moves the average only a little.
        averageTickTime = (averageTickTime * 19 + timeSpent) / 20.0;
        lastTickTime = currentTime;
    }

    public PerformanceData getCurrentPerformance() {
        double tickTime = getAverageTickTime();
        var heapUsage = getHeapMemoryUsage();
        double memoryUsageMB = heapUsage.getUsed() / (1024.0 * 1024.0);
        // Used heap as a percentage of the heap maximum.
        double memoryPercentage = (double) heapUsage.getUsed() / heapUsage.getMax() * 100.0;
        int totalChunks = getTotalLoadedChunks();
        PerformanceStatus status = determinePerformanceStatus(tickTime, memoryPercentage);
        return new PerformanceData(tickTime, memoryUsageMB, memoryPercentage, totalChunks, status);
    }

    /**
     * Uses the caller's thresholds instead of the fixed ones in determinePerformanceStatus, and
     * returns only POOR, GOOD or EXCELLENT. Exceeding either threshold takes priority: 38 ms with
     * 90% memory and a memory threshold of 80 gives POOR.
     */
    public PerformanceStatus checkPerformance(double tickThreshold, double memoryThreshold) {
        PerformanceData data = getCurrentPerformance();
        if (data.tickTime > tickThreshold || data.memoryPercentage > memoryThreshold) {
            return PerformanceStatus.POOR;
        } else if (data.tickTime < 40.0 && data.memoryPercentage < 60.0) {
            return PerformanceStatus.EXCELLENT;
        }
        return PerformanceStatus.GOOD;
    }

    private PerformanceStatus determinePerformanceStatus(double tickTime, double memoryPercentage) {
        // Checked from worst to best, and either metric alone is enough: 30 ms with 80% memory is
        // POOR because memory is above 75. The bounds are strict, so exactly 70 ms is POOR, not
        // CRITICAL.
        if (tickTime > 70.0 || memoryPercentage > 85.0) {
            return PerformanceStatus.CRITICAL;
        } else if (tickTime > 55.0 || memoryPercentage > 75.0) {
            return PerformanceStatus.POOR;
        } else if (tickTime > 45.0 || memoryPercentage > 65.0) {
            return PerformanceStatus.MODERATE;
        } else if (tickTime > 35.0 || memoryPercentage > 50.0) {
            return PerformanceStatus.GOOD;
        } else {
            return PerformanceStatus.EXCELLENT;
        }
    }

    public void analyzePerformance() {
        PerformanceData data = getCurrentPerformance();
        // The handler receives every status, not only bad ones; the warning is logged only for
        // CRITICAL.
        if (performanceHandler != null) {
            performanceHandler.accept(data.status);
        }
        if (data.status == PerformanceStatus.CRITICAL) {
            logger.warning("Critical performance detected! Tick time: " + df.format(data.tickTime) +
                    "ms, Memory: " + df.format(data.memoryPercentage) + "%");
        }
    }

    public WorldStatistics gatherWorldStatistics(World world) {
        WorldStatistics stats = new WorldStatistics();
        // A null world gives all-zero stats instead of an exception.
        if (world == null) return stats;

        stats.totalPlayers = world.getPlayers().size();

        if (Scheduler.isFolia()) {
            // On Folia, per-chunk stats cannot be read from a global/async thread.
            // Return partial stats (players only).
            return stats;
        }

        try {
            stats.totalLoadedEntities = world.getEntities().size();
            // A failure in one chunk is skipped so the other chunks are still counted; a chunk is
            // active if it has at least one entity or tile entity.
            for (Chunk chunk : world.getLoadedChunks()) {
                try {
                    int entitiesInChunk = chunk.getEntities().length;
                    int tileEntitiesInChunk = chunk.getTileEntities().length;
                    stats.totalEntities += entitiesInChunk;
                    stats.totalTileEntities += tileEntitiesInChunk;
                    if (entitiesInChunk > 0 || tileEntitiesInChunk > 0) stats.activeChunks++;
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        // Same value as totalTileEntities, because tile entities are only counted through loaded
        // chunks.
        stats.totalTileEntitiesWorld = stats.totalTileEntities;
        return stats;
    }

    public Map<String, String> getPerformanceInfo() {
        PerformanceData data = getCurrentPerformance();
        Map<String, String> info = new HashMap<>();
        info.put("tick_time", df.format(data.tickTime));
        info.put("memory_mb", df.format(data.memoryUsage));
        info.put("memory_percent", df.format(data.memoryPercentage));
        info.put("total_chunks", String.valueOf(data.totalLoadedChunks));
        info.put("status", data.status.name());
        // Counts online players across all worlds, unlike totalPlayers in WorldStatistics, which
        // covers one world.
        info.put("online_players", String.valueOf(Bukkit.getOnlinePlayers().size()));
        return info;
    }

    public double getAverageTickTime() { return averageTickTime; }

    public MemoryUsage getHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    public MemoryUsage getNonHeapMemoryUsage() {
        return ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
    }

    public int getTotalLoadedChunks() {
        // Sums the loaded chunks of every world.
        return Bukkit.getWorlds().stream().mapToInt(world -> world.getLoadedChunks().length).sum();
    }

    public void runGarbageCollection(Consumer<Map<String, Double>> callback) {
        // Heap use is measured in MB before System.gc, which only requests a collection.
        double beforeGC = getHeapMemoryUsage().getUsed() / (1024.0 * 1024.0);
        System.gc();
        // Heap use is measured again 20 ticks later so the collection has had time to run. freed
        // is clamped at 0 because other allocations may raise heap use in between. The callback
        // runs from the scheduled task, not on the caller's thread.
        Scheduler.runGlobalLater(plugin, () -> {
            double afterGC = getHeapMemoryUsage().getUsed() / (1024.0 * 1024.0);
            double freedMemory = Math.max(0, beforeGC - afterGC);
            Map<String, Double> results = new HashMap<>();
            results.put("before", beforeGC);
            results.put("after", afterGC);
            results.put("freed", freedMemory);
            callback.accept(results);
        }, 20L);
    }
}
