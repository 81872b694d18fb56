/*
 * Groups chunks into 8x8-chunk regions keyed by world name and region coordinates, tracks which
 * region each player is in, and preloads the chunks of busy regions. onPlayerMove drives it: on
 * each chunk crossing it creates the target region if needed, moves the player count from the old
 * region to the new one, adds 10 activity, and records the visit. It then passes the player's
 * three most visited regions in the same world to optimizeRegion, which requests their unloaded
 * chunks asynchronously once activity exceeds 100. decayActivityScores lowers scores of regions
 * idle for over a minute and can clear the optimized flag so a region can be preloaded again; both
 * concurrent maps are shared by all of these paths.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A region is a collection of chunks that are likely to be accessed together.
 * This optimizer groups chunks into regions and manages their lifecycle.
 */
public class RegionOptimizer {

    private final JavaPlugin plugin;
    private final Map<String, RegionData> regions;
    private final Map<UUID, PlayerRegionData> playerRegions;
    private final int regionSize = 8; // 8x8 chunks per region

    public RegionOptimizer(JavaPlugin plugin) {
        this.plugin = plugin;
        this.regions = new ConcurrentHashMap<>();
        this.playerRegions = new ConcurrentHashMap<>();
    }

    /**
     * Get or create region data for a chunk
     */
    public RegionData getOrCreateRegion(World world, int chunkX, int chunkZ) {
        // floorDiv rounds toward negative infinity, so chunk -1 falls in region -1 rather than 0,
        // and chunk 17 falls in region 2.
        int regionX = Math.floorDiv(chunkX, regionSize);
        int regionZ = Math.floorDiv(chunkZ, regionSize);
        // Must match the format of RegionData.getRegionKey, because onPlayerMove compares and
        // looks up regions by that key, e.g. "world_2_-1".
        String key = world.getName() + "_" + regionX + "_" + regionZ;
        
        // The region is built and filled only once per key; region 2 on X covers chunks 16 to 23,
        // giving 64 coordinates in all.
        return regions.computeIfAbsent(key, k -> {
            RegionData region = new RegionData(world.getName(), regionX, regionZ);
            // Pre-populate region chunks
            for (int x = 0; x < regionSize; x++) {
                for (int z = 0; z < regionSize; z++) {
                    region.addChunk(regionX * regionSize + x, regionZ * regionSize + z);
                }
            }
            return region;
        });
    }

    /**
     * Track player movement and optimize regions
     */
    public void onPlayerMove(Player player, Location from, Location to) {
        if (to == null || to.getWorld() == null) return;
        
        // Shifting by 4 turns a block coordinate into a chunk coordinate with floor rounding, so
        // block -1 lands in chunk -1.
        int fromChunkX = from.getBlockX() >> 4;
        int fromChunkZ = from.getBlockZ() >> 4;
        int toChunkX = to.getBlockX() >> 4;
        int toChunkZ = to.getBlockZ() >> 4;
        
        // Only process if player moved to a new chunk
        if (fromChunkX == toChunkX && fromChunkZ == toChunkZ) return;
        
        RegionData newRegion = getOrCreateRegion(to.getWorld(), toChunkX, toChunkZ);
        PlayerRegionData playerData = playerRegions.computeIfAbsent(
            player.getUniqueId(), 
            k -> new PlayerRegionData(player.getUniqueId())
        );
        
        String oldRegionKey = playerData.currentRegion;
        String newRegionKey = newRegion.getRegionKey();
        
        // The player count only moves when the region changes, not on every chunk crossing inside
        // one region.
        if (!newRegionKey.equals(oldRegionKey)) {
            // Player entered a new region
            if (oldRegionKey != null) {
                RegionData oldRegion = regions.get(oldRegionKey);
                if (oldRegion != null) {
                    // Clamped at zero so the old region's count never goes negative.
                    oldRegion.playerCount.updateAndGet(v -> Math.max(0, v - 1));
                }
            }
            newRegion.playerCount.incrementAndGet();
        }
        // Activity grows on every chunk crossing, even inside the same region; from zero, the 11th
        // crossing reaches 110 and makes the region high activity, while 10 crossings reach
        // exactly 100, which is not enough.
        newRegion.updateActivity(10);
        
        playerData.enterRegion(newRegionKey);
        
        // Pre-load predicted regions
        preloadPredictedRegions(player, to.getWorld());
    }

    /**
     * Handle player quit
     */
    public void onPlayerQuit(Player player) {
        // Removing first means a repeated quit finds no data and changes no count.
        PlayerRegionData data = playerRegions.remove(player.getUniqueId());
        if (data != null && data.currentRegion != null) {
            RegionData region = regions.get(data.currentRegion);
            if (region != null) {
                region.playerCount.decrementAndGet();
            }
        }
    }

    /**
     * Pre-load regions based on player visit history
     */
    private void preloadPredictedRegions(Player player, World world) {
        PlayerRegionData playerData = playerRegions.get(player.getUniqueId());
        if (playerData == null) return;
        
        // Most visited regions of this player
        List<String> predicted = playerData.getPredictedRegions();
        
        for (String regionKey : predicted) {
            RegionData region = regions.get(regionKey);
            // Cross-world regions are skipped, and optimizeRegion still needs the region to be
            // high activity before doing anything.
            if (region != null && !region.isOptimized && region.worldName.equals(world.getName())) {
                optimizeRegion(world, region);
            }
        }
    }

    /**
     * Optimize a region - pre-load its unloaded chunks if it is highly active
     */
    public void optimizeRegion(World world, RegionData region) {
        // Low-activity or already optimized regions are left alone, so chunk requests are only
        // issued for busy regions.
        if (region.isOptimized || !region.isHighActivity) return;
        
        Scheduler.runAsync(plugin, () -> {
            // Mark chunks for priority loading
            for (ChunkCoordinate coord : region.chunks) {
                // High activity is checked again per chunk because decay can clear it while the
                // task is running.
                if (region.isHighActivity && !world.isChunkLoaded(coord.x, coord.z)) {
                    ChunkUtils.getChunkAtAsync(world, coord.x, coord.z, plugin);
                }
            }
            region.isOptimized = true;
        });
    }

    /**
     * Scheduled task to decay region activity
     */
    public void decayActivityScores() {
        long currentTime = System.currentTimeMillis();
        regions.values().forEach(region -> {
            // Only regions untouched for more than 60000 ms decay; each call keeps 90 percent,
            // truncated, so 120 becomes 108 and then 97, dropping below the threshold on the
            // second call.
            if (currentTime - region.lastUpdate > 60000) { // 1 minute
                int currentScore = region.activityScore.get();
                region.activityScore.set((int) (currentScore * 0.9));
                region.isHighActivity = region.activityScore.get() > 100;
                // Resetting the flag lets the region be preloaded again once it becomes busy, but
                // only when it is nearly cold and empty.
                if (region.activityScore.get() < 10 && region.playerCount.get() == 0) {
                    region.isOptimized = false;
                }
            }
        });
    }

    /**
     * Get high activity regions
     */
    public List<RegionData> getHighActivityRegions() {
        // Sorted with the highest activity score first.
        return regions.values().stream()
            .filter(r -> r.isHighActivity)
            .sorted((a, b) -> Integer.compare(b.activityScore.get(), a.activityScore.get()))
            .collect(Collectors.toList());
    }

    /**
     * Get region statistics
     */
    public Map<String, Object> getRegionStatistics(World world) {
        Map<String, Object> stats = new HashMap<>();
        List<RegionData> worldRegions = regions.values().stream()
            .filter(r -> r.worldName.equals(world.getName()))
            .collect(Collectors.toList());
        
        int totalRegions = worldRegions.size();
        // A region counts as active only while its player count is above zero.
        int activeRegions = (int) worldRegions.stream().filter(r -> r.playerCount.get() > 0).count();
        int optimizedRegions = (int) worldRegions.stream().filter(r -> r.isOptimized).count();
        int highActivityRegions = (int) worldRegions.stream().filter(r -> r.isHighActivity).count();
        
        stats.put("totalRegions", totalRegions);
        stats.put("activeRegions", activeRegions);
        stats.put("optimizedRegions", optimizedRegions);
        stats.put("highActivityRegions", highActivityRegions);
        
        return stats;
    }

    /**
     * Clear all data
     */
    public void cleanup() {
        // Player counts held by regions are lost with the regions, so players already online are
        // counted again only after their next region change.
        regions.clear();
        playerRegions.clear();
    }

    // Data classes
    public static class RegionData {
        public final String worldName;
        public final int regionX;
        public final int regionZ;
        public final Set<ChunkCoordinate> chunks;
        /**
         * Number of players currently inside, changed by region changes and quits.
         */
        public final AtomicInteger playerCount;
        /**
         * Raised by 10 per chunk crossing and reduced by decay; above 100 means high activity.
         */
        public final AtomicInteger activityScore;
        /**
         * Time of the last activity update, used by decay to find regions idle for over a minute.
         */
        public long lastUpdate;
        public boolean isHighActivity;
        /**
         * Set once the async preload task has requested the unloaded chunks.
         */
        public boolean isOptimized;

        public RegionData(String worldName, int regionX, int regionZ) {
            this.worldName = worldName;
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.chunks = ConcurrentHashMap.newKeySet();
            this.playerCount = new AtomicInteger(0);
            this.activityScore = new AtomicInteger(0);
            this.lastUpdate = System.currentTimeMillis();
            this.isHighActivity = false;
            this.isOptimized = false;
        }

        public void addChunk(int chunkX, int chunkZ) {
            chunks.add(new ChunkCoordinate(chunkX, chunkZ));
        }

        public void updateActivity(int delta) {
            activityScore.addAndGet(delta);
            lastUpdate = System.currentTimeMillis();
            // Uses the same threshold of 100 as decayActivityScores.
            isHighActivity = activityScore.get() > 100;
        }

        public String getRegionKey() {
            return worldName + "_" + regionX + "_" + regionZ;
        }
    }

    /**
     * Equality and hash are by value, so the region's chunk set holds each coordinate once.
     */
    public static class ChunkCoordinate {
        public final int x;
        public final int z;

        public ChunkCoordinate(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Pattern matching binds the cast value for the field comparison.
            if (!(o instanceof ChunkCoordinate that)) return false;
            return x == that.x && z == that.z;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, z);
        }
    }

    public static class PlayerRegionData {
        public final UUID playerId;
        public String currentRegion;
        /**
         * Previous regions in the order they were left, capped at 10 by dropping the oldest.
         */
        public final List<String> recentRegions;
        /**
         * Counts entries into each region and is never trimmed, so the player's whole history
         * shapes the predictions.
         */
        public final Map<String, Integer> regionVisitCount;
        public long lastRegionChange;

        public PlayerRegionData(UUID playerId) {
            this.playerId = playerId;
            this.recentRegions = new ArrayList<>();
            this.regionVisitCount = new HashMap<>();
            this.lastRegionChange = System.currentTimeMillis();
        }

        public void enterRegion(String regionKey) {
            // Re-entering the current region changes nothing, so the visit count only grows on
            // real region changes.
            if (!regionKey.equals(currentRegion)) {
                if (currentRegion != null) {
                    recentRegions.add(currentRegion);
                    if (recentRegions.size() > 10) {
                        recentRegions.remove(0);
                    }
                }
                currentRegion = regionKey;
                regionVisitCount.merge(regionKey, 1, Integer::sum);
                lastRegionChange = System.currentTimeMillis();
            }
        }

        /**
         * Returns up to three keys by descending visit count, which can include the current
         * region; ties keep the map's iteration order because the sort is stable.
         */
        public List<String> getPredictedRegions() {
            // Return top 3 most visited regions
            return regionVisitCount.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(3)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        }
    }
}
