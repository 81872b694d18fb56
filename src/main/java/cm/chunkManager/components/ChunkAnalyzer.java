/*
 * Scores loaded chunks by what they hold. analyzeChunkSync counts the chunk's entities, hostile
 * monsters, passive animals and ambient mobs, and tile entities, then turns the counts into a
 * complexity score, a capped priority, an impact percentage and a memory estimate.
 * getWorldStatistics runs that on every loaded chunk of a world and sums the results into a map
 * keyed by name. Nothing is cached, so each call reads the chunks afresh.
 */
package cm.chunkManager.components;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;

/**
 * Analisa a complexidade de chunks a partir das contagens reais de entidades e tile entities.
 * Pesos iguais aos do ChunkCostTracker (entidade x2, tile entity x5), mobs hostis contam um a mais.
 */
public class ChunkAnalyzer {
    /**
     * Memory estimate in bytes: 64 KiB per chunk, plus 2 KiB per entity and 4 KiB per tile entity.
     */
    private static final long BASE_MEMORY = 64 * 1024;
    private static final long ENTITY_MEMORY = 2 * 1024;
    private static final long TILE_ENTITY_MEMORY = 4 * 1024;
    /**
     * A chunk whose priority is at or above this counts toward highPriorityChunks in
     * getWorldStatistics.
     */
    private static final int HIGH_PRIORITY = 50;

    public static class ChunkAnalysisData {
        public int complexity;
        public int priority;
        public double performanceImpact;
        public long estimatedMemoryUsage;
        public int mobCount;
        public int passiveEntityCount;
        public int tileEntityCount;

        /**
         * Complexity of 100 or more is HIGH, 30 to 99 is MEDIUM, and anything below 30 is LOW.
         */
        public String getComplexityLevel() {
            if (complexity >= 100) return "HIGH";
            if (complexity >= 30) return "MEDIUM";
            return "LOW";
        }
    }

    public ChunkAnalysisData analyzeChunkSync(Chunk chunk) {
        ChunkAnalysisData data = new ChunkAnalysisData();
        Entity[] entities = chunk.getEntities();
        for (Entity entity : entities) {
            // Entities that are neither monsters nor animals or ambient mobs, such as players or
            // dropped items, still count in the score through entities.length.
            if (entity instanceof Monster) data.mobCount++;
            else if (entity instanceof Animals || entity instanceof Ambient) data.passiveEntityCount++;
        }
        data.tileEntityCount = chunk.getTileEntities().length;

        // Example: 10 entities, 3 of them monsters, and 2 tile entities give 10*2 + 2*5 + 3 = 33,
        // which is MEDIUM, with impact 16.5 and memory 64 + 20 + 8 = 92 KiB.
        data.complexity = entities.length * 2 + data.tileEntityCount * 5 + data.mobCount;
        // Priority stops at 100, and impact reaches its cap of 100 once complexity hits 200.
        data.priority = Math.min(100, data.complexity);
        data.performanceImpact = Math.min(100.0, data.complexity / 2.0);
        data.estimatedMemoryUsage = BASE_MEMORY + entities.length * ENTITY_MEMORY
                + data.tileEntityCount * TILE_ENTITY_MEMORY;
        return data;
    }

    public Map<String, Object> getWorldStatistics(World world) {
        Chunk[] chunks = world.getLoadedChunks();
        long totalComplexity = 0, memory = 0;
        int highPriority = 0, mobs = 0, tileEntities = 0;
        for (Chunk chunk : chunks) {
            ChunkAnalysisData data = analyzeChunkSync(chunk);
            totalComplexity += data.complexity;
            memory += data.estimatedMemoryUsage;
            mobs += data.mobCount;
            tileEntities += data.tileEntityCount;
            if (data.priority >= HIGH_PRIORITY) highPriority++;
        }

        Map<String, Object> stats = new HashMap<>();
        stats.put("totalChunks", chunks.length);
        // A world with no loaded chunks reports 0.0 instead of dividing by zero.
        stats.put("averageComplexity", chunks.length == 0 ? 0.0 : totalComplexity / (double) chunks.length);
        stats.put("highPriorityChunks", highPriority);
        stats.put("totalMobs", mobs);
        stats.put("totalTileEntities", tileEntities);
        // Bytes are converted to MiB and rounded to two decimals. For example, 150 chunks of 92
        // KiB total 13.4765625 MiB, which becomes 1347.66, rounds to 1348, and is reported as
        // 13.48.
        stats.put("totalMemoryUsageMB", Math.round(memory / 1048576.0 * 100) / 100.0);
        return stats;
    }
}
