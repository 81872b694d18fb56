/*
 * Tracks a heat value for each chunk and unloads the coldest loaded chunks on request. Heat rises
 * when a chunk loads or is accessed. It also rises around each online player every 20 ticks, and
 * around a position projected from that player's recent movement. An async timer decays it
 * according to time since last access. performSmartUnload takes the lowest-heat candidates from
 * identifyColdChunks, rechecks frozen state, protection and player distance, then unloads through
 * the ChunkProcessor or, on Folia, through region tasks. The shared heatMap is written by timers,
 * event callbacks and unload callbacks; it is saved to heatmap.yml on cleanup and read back at
 * construction.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.events.ChunkEventManager.ChunkHeatChangeEvent;
import cm.chunkManager.events.ChunkEventManager.ChunkUnloadEvent;
import cm.chunkManager.hooks.WgBridge;
import cm.chunkManager.utils.Scheduler;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;

/**
 * 智能区块卸载器 - 基于热度图和预测性卸载
 */
public class SmartChunkUnloader {
    private final ChunkManager plugin;
    /**
     * Entries are created lazily through computeIfAbsent, including for unloaded chunks around
     * predicted destinations. In this class they are removed only after this class unloads the
     * chunk, or by cleanup.
     */
    private final Map<ChunkIdentifier, ChunkHeatData> heatMap;
    /**
     * One movement history per player UUID, created on the first tracker pass that sees the player
     * and dropped in onPlayerQuit.
     */
    private final Map<UUID, PlayerMovementData> playerMovement;
    private final ChunkProcessor chunkProcessor;
    private final File dataFile;

    // 热度配置
    private double heatDecayRate;
    /**
     * Base heat added by onChunkAccess before the entity multiplier in increaseHeatById is
     * applied.
     */
    private double visitHeatIncrease;
    private double proximityHeatBonus;
    /**
     * Heat strictly below this marks a chunk as cold, both for unload selection and for the
     * coldChunks statistic.
     */
    private double coldThreshold;
    /**
     * Milliseconds since loadTime a chunk must exceed before it can be picked as cold.
     */
    private long minChunkAge;
    /**
     * Player distance in chunks used by the safety checks when the plugin has no
     * WorldSettingsManager.
     */
    private int defaultSafetyRadius;
    /**
     * Stored in ticks: loadConfig divides the configured milliseconds by 50.
     */
    private long heatDecayInterval;

    /**
     * 区块标识符 - 用于唯一标识区块
     */
    public static class ChunkIdentifier {
        /**
         * Used as the heatMap key. equals and hashCode combine world name, x and z, so identifiers
         * built separately for the same chunk find the same entry.
         */
        public final String worldName;
        public final int x, z;

        public ChunkIdentifier(Chunk chunk) {
            this.worldName = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        public ChunkIdentifier(String worldName, int x, int z) {
            this.worldName = worldName;
            this.x = x;
            this.z = z;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkIdentifier that)) return false;
            return x == that.x && z == that.z && worldName.equals(that.worldName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldName, x, z);
        }

        /**
         * Produces world;x;z, for example world;3;-5. saveHeatMapData replaces the semicolons with
         * underscores before using this as a YAML path segment.
         */
        public String toKey() {
            return worldName + ";" + x + ";" + z;
        }

        /**
         * Accepts world;x;z, or a colon form split at the last two colons. A non-numeric
         * coordinate throws NumberFormatException instead of returning null.
         */
        public static ChunkIdentifier fromKey(String key) {
            if (key.contains(";")) {
                String[] parts = key.split(";");
                if (parts.length != 3) return null;
                return new ChunkIdentifier(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            // Colon form example: my:world:3:-5 yields world my:world, x 3, z -5. Only the final
            // two colons are treated as separators, so the world name may itself contain colons.
            int lastColon = key.lastIndexOf(':');
            if (lastColon < 0) return null;
            int secondColon = key.lastIndexOf(':', lastColon - 1);
            if (secondColon < 0) return null;
            String world = key.substring(0, secondColon);
            int xVal = Integer.parseInt(key.substring(secondColon + 1, lastColon));
            int zVal = Integer.parseInt(key.substring(lastColon + 1));
            return new ChunkIdentifier(world, xVal, zVal);
        }
    }

    /**
     * 区块热度数据
     */
    public static class ChunkHeatData {
        private final AtomicLong lastAccess;
        private final AtomicLong loadTime;
        private final AtomicInteger visitCount;
        /**
         * Kept within 0 to 1000 by updateHeat. Readers go through getHeatValue, which maps a
         * non-finite value to 0.
         */
        private volatile double heatValue;
        private volatile double peakHeat; // 峰值热度
        /**
         * Set only by updateChunkEntityData, so both fields stay false and 0 on Folia, where that
         * scan is skipped.
         */
        private volatile boolean hasImportantEntities;
        private volatile int entityCount;

        /**
         * New entries start at heat 5.0, with load and access time set to now and zero visits.
         */
        public ChunkHeatData() {
            this.lastAccess = new AtomicLong(System.currentTimeMillis());
            this.loadTime = new AtomicLong(System.currentTimeMillis());
            this.visitCount = new AtomicInteger(0);
            this.heatValue = 5.0; // 初始热度
            this.peakHeat = 5.0;
        }

        /**
         * Used when restoring saved data. The restored loadTime keeps its saved value, so getAge
         * also counts time since the original load.
         */
        public ChunkHeatData(double heat, long lastAccess, long loadTime, int visits) {
            this.lastAccess = new AtomicLong(lastAccess);
            this.loadTime = new AtomicLong(loadTime);
            this.visitCount = new AtomicInteger(visits);
            this.heatValue = heat;
            this.peakHeat = heat;
        }

        public void recordVisit() {
            lastAccess.set(System.currentTimeMillis());
            visitCount.incrementAndGet();
        }

        /**
         * Non-finite input resets heat to 0 without touching the peak. Otherwise the value is
         * clamped first: 1200 becomes 1000, and -3 becomes 0.
         */
        public void updateHeat(double newHeat) {
            if (!Double.isFinite(newHeat)) {
                this.heatValue = 0.0;
                return;
            }
            this.heatValue = Math.max(0, Math.min(1000, newHeat));
            if (this.heatValue > peakHeat) {
                this.peakHeat = this.heatValue;
            }
        }

        public double getHeatValue() {
            double heat = heatValue;
            return Double.isFinite(heat) ? heat : 0.0;
        }

        public long getAge() {
            return System.currentTimeMillis() - loadTime.get();
        }

        public long getTimeSinceLastAccess() {
            return System.currentTimeMillis() - lastAccess.get();
        }

        public int getVisitCount() {
            return visitCount.get();
        }

        public long getLastAccess() {
            return lastAccess.get();
        }

        public long getLoadTime() {
            return loadTime.get();
        }
    }

    /**
     * 玩家移动数据
     */
    public static class PlayerMovementData {
        /**
         * Holds at most maxHistory (50) samples. addLocation drops the oldest once the limit is
         * passed.
         */
        private final Queue<Location> recentLocations;
        private final int maxHistory = 50;
        private Location predictedDestination;
        private double directionX, directionZ;

        public PlayerMovementData() {
            this.recentLocations = new LinkedList<>();
        }

        public void addLocation(Location loc) {
            if (loc == null || loc.getWorld() == null) {
                return;
            }
            recentLocations.offer(loc);
            if (recentLocations.size() > maxHistory) {
                recentLocations.poll();
            }
            calculateMovementPattern();
        }

        /**
         * Averages the step between consecutive samples. For example, if each step moves +4 on X,
         * directionX is 4, and the prediction lands 40 blocks further along X. Nothing is
         * predicted until 3 samples exist.
         */
        private void calculateMovementPattern() {
            if (recentLocations.size() < 3) return;

            List<Location> locs = new ArrayList<>(recentLocations);
            final int size = locs.size();
            double avgDirX = 0, avgDirZ = 0;

            for (int i = 1; i < size; i++) {
                Location prev = locs.get(i - 1);
                Location curr = locs.get(i);
                // Steps that cross worlds add no displacement, but they still count in the size -
                // 1 divisor, which shrinks the average.
                if (prev.getWorld() == null || curr.getWorld() == null || !prev.getWorld().equals(curr.getWorld())) {
                    continue;
                }
                avgDirX += curr.getX() - prev.getX();
                avgDirZ += curr.getZ() - prev.getZ();
            }

            directionX = avgDirX / (size - 1);
            directionZ = avgDirZ / (size - 1);

            // 按平均移动方向预测10次采样后的位置
            Location last = locs.get(size - 1);
            if (last.getWorld() == null) {
                return;
            }
            // Projects 10 samples ahead. With the tracker sampling every 20 ticks, that is roughly
            // 10 tracker intervals.
            double predictX = last.getX() + directionX * 10;
            double predictZ = last.getZ() + directionZ * 10;
            this.predictedDestination = new Location(last.getWorld(), predictX, last.getY(), predictZ);
        }

        /**
         * Returns a square of (2 * radius + 1)^2 identifiers around the predicted chunk, so radius
         * 2 gives 25. The set is empty while no prediction exists.
         */
        public Set<ChunkIdentifier> getPredictedChunkIds(int radius) {
            Set<ChunkIdentifier> chunks = new HashSet<>();
            if (predictedDestination == null) return chunks;

            World world = predictedDestination.getWorld();
            if (world == null) return chunks;
            // Shifting by 4 converts a block coordinate to a chunk coordinate, and it rounds
            // toward negative infinity: block -1 lands in chunk -1, block 31 in chunk 1.
            int centerX = predictedDestination.getBlockX() >> 4;
            int centerZ = predictedDestination.getBlockZ() >> 4;
            String worldName = world.getName();

            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    chunks.add(new ChunkIdentifier(worldName, centerX + x, centerZ + z));
                }
            }
            return chunks;
        }
    }

    /**
     * loadConfig must run before startHeatDecayTask, which reads heatDecayInterval. Saved heat is
     * loaded before the timers start, so the first decay pass already sees it.
     */
    public SmartChunkUnloader(ChunkManager plugin, ChunkProcessor processor) {
        this.plugin = plugin;
        this.chunkProcessor = processor;
        this.heatMap = new ConcurrentHashMap<>();
        this.playerMovement = new ConcurrentHashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "heatmap.yml");

        loadConfig();
        loadHeatMapData();
        startHeatDecayTask();
        startMovementTracker();
    }

    private void loadConfig() {
        FileConfiguration cfg = plugin.getConfig();
        this.heatDecayRate = cfg.getDouble("smart-unloading.heat-decay-rate", 0.95);
        this.visitHeatIncrease = cfg.getDouble("smart-unloading.visit-heat-increase", 10.0);
        this.proximityHeatBonus = cfg.getDouble("smart-unloading.proximity-heat-bonus", 5.0);
        this.coldThreshold = cfg.getDouble("smart-unloading.cold-threshold", 1.0);
        this.minChunkAge = cfg.getLong("smart-unloading.min-chunk-age", 30000L);
        this.defaultSafetyRadius = cfg.getInt("smart-unloading.safety-radius", 3);
        // Milliseconds to ticks at 50 ms per tick: the default 5000 ms becomes 100 ticks.
        this.heatDecayInterval = cfg.getLong("smart-unloading.heat-decay-interval", 5000L) / 50;
    }

    /**
     * Re-reads the fields only. The decay timer keeps the interval it was created with.
     */
    public void reloadConfig() {
        loadConfig();
    }

    /**
     * 启动热度衰减任务
     */
    private void startHeatDecayTask() {
        // Enforces at least 20 ticks between decay passes, even if the configured interval is
        // smaller.
        long interval = Math.max(20L, heatDecayInterval);
        Scheduler.runAsyncTimer(plugin, this::decayHeatValues, interval, interval);
    }

    /**
     * 启动移动追踪任务
     */
    private void startMovementTracker() {
        // Samples every online player every 20 ticks on the global scheduler.
        Scheduler.runGlobalTimer(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                trackPlayerMovement(player);
            }
        }, 20L, 20L);
    }

    /**
     * 追踪玩家移动
     */
    private void trackPlayerMovement(Player player) {
        Location loc = player.getLocation();
        if (loc.getWorld() == null) {
            return;
        }
        // The history is created on the first sample, so a prediction appears only from the third
        // pass that sees the player.
        PlayerMovementData data = playerMovement.computeIfAbsent(
            player.getUniqueId(), k -> new PlayerMovementData());
        data.addLocation(loc);

        // 更新玩家附近区块的热度
        updateNearbyChunkHeat(loc, proximityHeatBonus);

        // 预测目的地附近的区块热度也要提升
        Set<ChunkIdentifier> predictedChunks = data.getPredictedChunkIds(2);
        for (ChunkIdentifier id : predictedChunks) {
            // Predicted chunks get half the proximity bonus: with the default 5.0, a base of 2.5
            // before the entity multiplier. These entries are added even when the chunk is not
            // loaded.
            increaseHeatById(id, proximityHeatBonus * 0.5);
        }
    }

    /**
     * 区块加载事件
     */
    public void onChunkLoad(Chunk chunk) {
        // Loading adds no heat. An existing entry keeps its heat and visit history, while a new
        // one starts at 5.0. Only the visit and the entity scan are recorded.
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        data.recordVisit();

        // 检查区块是否有重要实体
        updateChunkEntityData(chunk, data);
    }

    /**
     * 区块访问事件
     */
    public void onChunkAccess(Chunk chunk) {
        ChunkIdentifier id = new ChunkIdentifier(chunk);
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());
        data.recordVisit();
        // Captured before the increase so the fired event carries both the previous and the
        // updated heat.
        double oldHeat = data.getHeatValue();
        increaseHeatById(id, visitHeatIncrease);
        plugin.getEventManager().fireHeatChangeEvent(chunk, oldHeat, data.getHeatValue(), ChunkHeatChangeEvent.HeatChangeReason.PLAYER_ACTIVITY);
    }

    /**
     * 更新区块实体数据
     */
    private void updateChunkEntityData(Chunk chunk, ChunkHeatData data) {
        // On Folia the entity scan is skipped entirely, so entityCount and hasImportantEntities
        // keep their previous values.
        if (Scheduler.isFolia()) {
            return;
        }
        try {
            int entities = chunk.getEntities().length;
            int tileEntities = chunk.getTileEntities().length;
            data.entityCount = entities + tileEntities;

            // 检查是否有特殊实体
            data.hasImportantEntities = hasImportantEntities(chunk);

            // Doubles heat on every load that finds important entities: 5 becomes 10, then 20 on
            // the next load, up to the 1000 cap.
            if (data.hasImportantEntities) {
                // 有重要实体的区块提升热度
                data.updateHeat(data.getHeatValue() * 2.0);
            }
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 检查是否有重要实体
     */
    private boolean hasImportantEntities(Chunk chunk) {
        if (Scheduler.isFolia()) {
            return false;
        }
        try {
            // A chunk counts as important if it holds a villager, an iron golem or any
            // custom-named entity, or more than 5 tile entities.
            return Arrays.stream(chunk.getEntities())
                    .anyMatch(entity ->
                        entity instanceof Villager ||
                        entity instanceof IronGolem ||
                        entity.getCustomName() != null) ||
                   chunk.getTileEntities().length > 5; // 方块实体较多
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 提升区块热度
     */
    private void increaseHeatById(ChunkIdentifier id, double amount) {
        // The multiplier is 1 + entityCount * 0.1, clamped to 1..10. For example, 25 entities give
        // 3.5, so an increase of 10 becomes 35; 90 or more entities hit the cap of 10.
        ChunkHeatData data = heatMap.computeIfAbsent(id, k -> new ChunkHeatData());

        // 根据实体数量调整热度增加幅度
        double entityMultiplier = Math.max(1.0, Math.min(10.0, 1.0 + (data.entityCount * 0.1)));
        // Negative amounts are clamped to 0, so this method never lowers heat.
        double adjustedAmount = Math.max(0.0, amount * entityMultiplier);

        data.updateHeat(data.getHeatValue() + adjustedAmount);
    }

    /**
     * 更新附近区块的热度
     */
    private void updateNearbyChunkHeat(Location location, double baseHeat) {
        // Spreads baseHeat over the 5x5 chunks around the location, divided by 1 + Euclidean chunk
        // distance. With base 5: the centre gets 5, a direct neighbour 2.5, and a corner at
        // distance about 2.83 roughly 1.31.
        if (location == null) return;
        World world = location.getWorld();
        if (world == null) return;
        int centerX = location.getBlockX() >> 4;
        int centerZ = location.getBlockZ() >> 4;
        String worldName = world.getName();

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                double heat = baseHeat / (1.0 + distance); // 距离越远热度越低
                // Only loaded chunks are heated here, unlike the predicted chunks in
                // trackPlayerMovement.
                if (world.isChunkLoaded(centerX + dx, centerZ + dz)) {
                    increaseHeatById(new ChunkIdentifier(worldName, centerX + dx, centerZ + dz), heat);
                }
            }
        }
    }

    /**
     * 对热度值进行衰减处理
     */
    private void decayHeatValues() {
        // Multiplies heat by heatDecayRate raised to the minutes since last access, capped at one
        // minute. Example: rate 0.95, last access 30 s ago, heat 20 gives 20 * 0.95^0.5, about
        // 19.49. Any pass after a minute applies the full 0.95.
        heatMap.forEach((id, data) -> {
            double currentHeat = data.getHeatValue();
            if (currentHeat <= 0) {
                return;
            }

            long timeSinceAccess = data.getTimeSinceLastAccess();
            // A negative age means the clock moved behind lastAccess; such entries are left
            // unchanged for this pass.
            if (timeSinceAccess < 0) {
                return;
            }

            // 确保衰减因子在合理范围内
            double timeFactor = Math.min(1.0, Math.max(0.0, timeSinceAccess / 60000.0));
            double decayMultiplier = Math.pow(heatDecayRate, timeFactor);
            double newHeat = currentHeat * decayMultiplier;

            // 有重要实体的区块热度不低于5
            if (data.hasImportantEntities) {
                // Chunks flagged as having important entities never decay below 5.
                newHeat = Math.max(newHeat, 5.0);
            }

            data.updateHeat(newHeat);
        });
    }

    /**
     * 识别低热度区块
     */
    public List<ChunkIdentifier> identifyColdChunks(World world, int maxChunks) {
        // A candidate must be in the given world, loaded, not frozen, below coldThreshold, older
        // than minChunkAge and free of important entities.
        ChunkFreezer freezer = plugin.getChunkFreezer();
        // Heat is copied into the entries before sorting. Decay and visits can change the live
        // volatile values during the sort, and copying gives the comparator fixed numbers.
        List<Map.Entry<ChunkIdentifier, Double>> coldChunkSnapshot = heatMap.entrySet().stream()
                .filter(entry -> entry.getKey().worldName.equals(world.getName()))
                .filter(entry -> world.isChunkLoaded(entry.getKey().x, entry.getKey().z))
                .filter(entry -> freezer == null || !freezer.isFrozen(entry.getKey().worldName, entry.getKey().x, entry.getKey().z))
                .filter(entry -> {
                    ChunkHeatData data = entry.getValue();
                    // 热度低、年龄足够、没有重要实体
                    return data.getHeatValue() < coldThreshold &&
                           data.getAge() > minChunkAge &&
                           !data.hasImportantEntities;
                })
                .map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().getHeatValue()))
                .collect(Collectors.toList());

        // 按热度从低到高排序，返回最冷的区块
        coldChunkSnapshot.sort(Comparator.comparingDouble(Map.Entry::getValue));

        // Returns the maxChunks coldest identifiers. Callers must pass a non-negative count, since
        // Stream.limit rejects negative values.
        return coldChunkSnapshot.stream()
                .limit(maxChunks)
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * 执行智能卸载
     */
    public int performSmartUnload(World world, int targetUnloadCount) {
        // A null world or a non-positive target unloads nothing and returns 0.
        if (world == null || targetUnloadCount <= 0) {
            return 0;
        }
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        if (wsm != null) {
            WorldSettingsManager.WorldSettings settings = wsm.getSettings(world);
            if (!settings.enabled || !settings.smartUnloading) {
                return 0;
            }
            // When world settings exist, a disabled world or disabled smart unloading returns 0,
            // and the target is capped at maxChunksPerTick.
            targetUnloadCount = Math.min(targetUnloadCount, settings.maxChunksPerTick);
        }
        List<ChunkIdentifier> coldChunks = identifyColdChunks(world, targetUnloadCount);
        AtomicInteger unloadedCount = new AtomicInteger(0);

        if (Scheduler.isFolia()) {
            int scheduled = 0;
            for (ChunkIdentifier id : coldChunks) {
                // This id-based precheck covers frozen state and player distance only. The full
                // check, including region protection, runs later inside the region task.
                if (!isChunkSafeToUnload(world, id)) {
                    continue;
                }
                // Schedules on the region owning the chunk, using the chunk's centre block (x * 16
                // + 8) at height 64 as the location.
                Location loc = new Location(world, (id.x << 4) + 8, 64, (id.z << 4) + 8);
                Scheduler.runAt(plugin, loc, () -> {
                    if (world.isChunkLoaded(id.x, id.z)) {
                        Chunk chunk = world.getChunkAt(id.x, id.z);
                        // Conditions are checked again on the owning region's thread, because the
                        // chunk may have unloaded or a player may have approached since the
                        // precheck.
                        if (chunk.isLoaded() && isChunkSafeToUnload(chunk)) {
                            chunk.unload(true);
                            plugin.getEventManager().fireUnloadEvent(chunk, ChunkUnloadEvent.UnloadReason.OPTIMIZATION);
                            heatMap.remove(id);
                            unloadedCount.incrementAndGet();
                        }
                    }
                });
                scheduled++;
            }
            // On Folia the result is the number of tasks scheduled, not the number of chunks
            // actually unloaded, because those tasks run after this method returns.
            return scheduled;
        }

        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ChunkIdentifier id : coldChunks) {
            if (!world.isChunkLoaded(id.x, id.z)) {
                continue;
            }
            Chunk chunk = world.getChunkAt(id.x, id.z);
            if (!chunk.isLoaded() || !isChunkSafeToUnload(chunk)) {
                continue;
            }
            // Event, heatMap removal and counter run only after the processor's future completes
            // normally. An unloaded chunk that loads again therefore starts over at heat 5.0.
            futures.add(chunkProcessor.submitUnloadTask(chunk)
                .thenRun(() -> {
                    plugin.getEventManager().fireUnloadEvent(chunk, ChunkUnloadEvent.UnloadReason.OPTIMIZATION);
                    heatMap.remove(id);
                    unloadedCount.incrementAndGet();
                }));
        }

        // 等待所有卸载任务完成
        if (!futures.isEmpty()) {
            try {
                // Blocks the caller until every submitted unload finishes. A failed unload skips
                // its thenRun step, so it is not counted, and the join exception is swallowed.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } catch (Exception e) {
                // 忽略异常
            }
        }

        return unloadedCount.get();
    }

    /**
     * 检查区块是否安全卸载
     */
    private boolean isChunkSafeToUnload(Chunk chunk) {
        // A chunk is unsafe if it is frozen, if it is inside a protected region as reported by
        // WgBridge when that check is enabled, or if any player is within the safety radius.
        ChunkFreezer freezer = plugin.getChunkFreezer();
        if (freezer != null && freezer.isFrozen(chunk.getWorld().getName(), chunk.getX(), chunk.getZ())) {
            return false;
        }
        if (plugin.getConfigManager().isWgCheckOnUnload()) {
            if (WgBridge.isChunkProtected(chunk, plugin.getConfigManager().getWgRegionWhitelist())) {
                return false;
            }
        }
        World world = chunk.getWorld();

        // 检查玩家安全距离
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        final int radius = wsm != null ? wsm.getSettings(world).safetyRadius : defaultSafetyRadius;
        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            if (playerLoc.getWorld() == null) {
                continue;
            }
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;
            // Chebyshev distance in chunks. With radius 3 and a player in chunk (10, 10), chunk
            // (13, 8) is at distance 3 and stays loaded, while (14, 10) is at 4 and may unload.
            int distance = Math.max(Math.abs(chunk.getX() - playerChunkX), Math.abs(chunk.getZ() - playerChunkZ));
            if (distance <= radius) {
                return false;
            }
        }

        return true;
    }

    /**
     * Identifier-only variant that does not touch the Chunk object: it checks frozen state and
     * player distance, but not region protection.
     */
    private boolean isChunkSafeToUnload(World world, ChunkIdentifier id) {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        if (freezer != null && freezer.isFrozen(id.worldName, id.x, id.z)) {
            return false;
        }
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        final int radius = wsm != null ? wsm.getSettings(world).safetyRadius : defaultSafetyRadius;
        for (Player player : world.getPlayers()) {
            Location playerLoc = player.getLocation();
            if (playerLoc.getWorld() == null) {
                continue;
            }
            int playerChunkX = playerLoc.getBlockX() >> 4;
            int playerChunkZ = playerLoc.getBlockZ() >> 4;
            int distance = Math.max(Math.abs(id.x - playerChunkX), Math.abs(id.z - playerChunkZ));
            if (distance <= radius) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取区块热度
     */
    public double getChunkHeat(String world, int x, int z) {
        ChunkIdentifier id = new ChunkIdentifier(world, x, z);
        ChunkHeatData data = heatMap.get(id);
        // Untracked chunks report 0.0, which is also the lowest possible heat.
        return data != null ? data.getHeatValue() : 0.0;
    }

    /**
     * 获取热度图统计信息
     */
    public Map<String, Object> getHeatMapStats() {
        // Hot means heat above 50.0, and cold means heat below coldThreshold. Average heat is 0.0
        // for an empty map instead of dividing by zero.
        Map<String, Object> stats = new HashMap<>();

        double totalHeat = heatMap.values().stream()
            .mapToDouble(ChunkHeatData::getHeatValue)
            .filter(Double::isFinite)
            .sum();
        final double averageHeat = heatMap.isEmpty() ? 0.0 : totalHeat / heatMap.size();
        long coldChunks = heatMap.values().stream()
                .filter(data -> data.getHeatValue() < coldThreshold)
                .count();
        long hotChunks = heatMap.values().stream()
                .filter(data -> data.getHeatValue() > 50.0)
                .count();

        stats.put("totalChunks", heatMap.size());
        stats.put("averageHeat", averageHeat);
        stats.put("coldChunks", coldChunks);
        stats.put("hotChunks", hotChunks);
        stats.put("totalHeat", totalHeat);

        return stats;
    }

    /**
     * 玩家退出时清理数据
     */
    public void onPlayerQuit(Player player) {
        // Only movement history is dropped; heat gained from this player's past positions stays in
        // heatMap.
        playerMovement.remove(player.getUniqueId());
    }

    /**
     * 保存热度图数据到文件
     */
    public void saveHeatMapData() {
        // An empty map writes nothing, so any existing heatmap.yml is left as it was.
        if (heatMap.isEmpty()) {
            return;
        }
        YamlConfiguration data = new YamlConfiguration();

        int count = 0;
        for (Map.Entry<ChunkIdentifier, ChunkHeatData> entry : heatMap.entrySet()) {
            ChunkIdentifier id = entry.getKey();
            ChunkHeatData heat = entry.getValue();

            // Each chunk is stored under chunks.<world>_<x>_<z>, with heat, lastAccess, loadTime
            // and visits as child values.
            String key = "chunks." + id.toKey().replace(";", "_");
            data.set(key + ".heat", heat.getHeatValue());
            data.set(key + ".lastAccess", heat.getLastAccess());
            data.set(key + ".loadTime", heat.getLoadTime());
            data.set(key + ".visits", heat.getVisitCount());

            count++;
        }

        // meta.count equals the number of chunk entries written, and meta.saved holds the save
        // time in epoch milliseconds.
        data.set("meta.count", count);
        data.set("meta.saved", System.currentTimeMillis());

        try {
            data.save(dataFile);
            plugin.getLogger().info("Saved " + count + " heat map entries");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save heat map data: " + e.getMessage());
        }
    }

    /**
     * 从文件加载热度图数据
     */
    public void loadHeatMapData() {
        if (!dataFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        int loaded = 0;
        if (data.contains("chunks")) {
            for (String key : data.getConfigurationSection("chunks").getKeys(false)) {
                String path = "chunks." + key;
                // 世界名可能包含下划线，只还原最后两个分隔符
                int lastSep = key.lastIndexOf('_');
                // Only the last two underscores are turned back into separators, so world names
                // containing underscores survive. For example, world_nether_3_-5 becomes
                // world_nether;3;-5. With fewer than two underscores, every underscore is
                // replaced.
                int secondSep = lastSep > 0 ? key.lastIndexOf('_', lastSep - 1) : -1;
                String realKey = secondSep < 0 ? key.replace("_", ";")
                        : key.substring(0, secondSep) + ";" + key.substring(secondSep + 1, lastSep) + ";" + key.substring(lastSep + 1);
                ChunkIdentifier id = ChunkIdentifier.fromKey(realKey);
                if (id == null) {
                    continue;
                }

                // Missing values default to heat 5.0, the current time for both timestamps, and
                // zero visits.
                double heat = data.getDouble(path + ".heat", 5.0);
                long lastAccess = data.getLong(path + ".lastAccess", System.currentTimeMillis());
                long loadTime = data.getLong(path + ".loadTime", System.currentTimeMillis());
                int visits = data.getInt(path + ".visits", 0);

                // Overwrites any entry already present for the same chunk.
                heatMap.put(id, new ChunkHeatData(heat, lastAccess, loadTime, visits));
                loaded++;
            }
        }
        if (loaded > 0) {
            plugin.getLogger().info("Loaded " + loaded + " heat map entries");
        }
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Saving must come before clearing, because saveHeatMapData writes nothing for an empty
        // map.
        saveHeatMapData();
        heatMap.clear();
        playerMovement.clear();
    }
}
