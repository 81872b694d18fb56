/*
 * Keeps one map entry per chunk, tagged with a state: a queued candidate, a chunk the plugin keeps
 * loaded, or cached history with a timestamp. addToQueue, addToCache and addToKeepLoaded create
 * entries or change their state. pollFromQueue moves a queued chunk to kept-loaded.
 * cleanExpiredCache drops stale cached entries. unloadDistantChunks unloads kept-loaded chunks
 * that have no player nearby and drops their entries. The size limit is enforced only by evicting
 * the oldest cached entry before a new key is inserted.
 */
package cm.chunkManager.components;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cache por entradas COM estado explicito. Fonte unica de verdade:
 *
 *  - QUEUED      : candidato na fila de decisao
 *  - KEEP_LOADED : carregado pelo plugin, sendo mantido vivo
 *  - CACHED      : apenas historico (expira apos o tempo configurado)
 *
 * Cada chunk tem um unico item no mapa.
 */
public class ChunkCache {
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Keyed by world name and chunk coordinates, so every state lookup or change for a chunk goes
     * through this single entry.
     */
    private final Map<ChunkKey, CacheEntry> cache;
    /**
     * Works as a soft cap: when the map is full and holds no CACHED entry, evictOldest removes
     * nothing and the new entry is still inserted, so the size can exceed this value.
     */
    private final int maxCacheSize;
    /**
     * Compared against differences of System.currentTimeMillis values, so it is a number of
     * milliseconds.
     */
    private final int cacheExpirationTime;

    private enum ChunkState {
        QUEUED,
        KEEP_LOADED,
        CACHED
    }

    /**
     * Identifies a chunk by world name rather than the World object, and equals and hashCode use
     * all three fields, so the same coordinates in two worlds are distinct keys.
     */
    private static class ChunkKey {
        final String world;
        final int x;
        final int z;

        ChunkKey(Chunk chunk) {
            this.world = chunk.getWorld().getName();
            this.x = chunk.getX();
            this.z = chunk.getZ();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ChunkKey key)) return false;
            return x == key.x && z == key.z && world.equals(key.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(world, x, z);
        }
    }

    private static class CacheEntry {
        final Chunk chunk;
        /**
         * Set when the entry is created and refreshed only by addToCache; it orders eviction and
         * drives expiry.
         */
        long timestamp;
        ChunkState state;

        CacheEntry(Chunk chunk, ChunkState state) {
            this.chunk = chunk;
            this.timestamp = System.currentTimeMillis();
            this.state = state;
        }
    }

    public ChunkCache(JavaPlugin plugin, int maxCacheSize, int cacheExpirationTime) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.maxCacheSize = maxCacheSize;
        this.cacheExpirationTime = cacheExpirationTime;
        this.cache = new ConcurrentHashMap<>();
    }

    // =======================================================
    // FILA DE PROCESSAMENTO (estado QUEUED)
    // =======================================================

    /** Adiciona um candidato a fila. Se ja estiver em QUEUED ou KEEP_LOADED, mantem. */
    public void addToQueue(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        CacheEntry existing = cache.get(key);
        if (existing == null) {
            // Only CACHED entries can be evicted here, so queued and kept-loaded chunks are never
            // displaced by a new one.
            if (cache.size() >= maxCacheSize) {
                evictOldest();
            }
            cache.put(key, new CacheEntry(chunk, ChunkState.QUEUED));
        } else if (existing.state == ChunkState.CACHED) {
            // promove de CACHED para QUEUED (reentrada)
            existing.state = ChunkState.QUEUED;
        }
        // QUEUED e KEEP_LOADED -> noop.
    }

    /** Pega o primeiro chunk em fila e muda seu estado para KEEP_LOADED. */
    public Chunk pollFromQueue() {
        // ConcurrentHashMap iteration follows hash order, not insertion order, so the chunk
        // returned is whichever queued entry is met first, not the oldest one.
        for (Map.Entry<ChunkKey, CacheEntry> e : cache.entrySet()) {
            if (e.getValue().state == ChunkState.QUEUED) {
                e.getValue().state = ChunkState.KEEP_LOADED;
                return e.getValue().chunk;
            }
        }
        return null;
    }

    public boolean isQueueEmpty() {
        // Each call scans every entry, whatever its state, so the cost grows with the whole map
        // size, not just the queue.
        return cache.values().stream().noneMatch(c -> c.state == ChunkState.QUEUED);
    }

    public int getQueueSize() {
        return (int) cache.values().stream().filter(c -> c.state == ChunkState.QUEUED).count();
    }

    // =======================================================
    // CACHE DE CONDICAO (estado CACHED)
    // =======================================================

    public void addToCache(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        CacheEntry existing = cache.get(key);
        if (existing == null) {
            if (cache.size() >= maxCacheSize) {
                evictOldest();
            }
            cache.put(key, new CacheEntry(chunk, ChunkState.CACHED));
        } else {
            // Any state, including QUEUED or KEEP_LOADED, drops to CACHED, and the expiry clock
            // restarts from now.
            existing.state = ChunkState.CACHED;
            existing.timestamp = System.currentTimeMillis();
        }
    }

    public void removeFromCache(Chunk chunk) {
        cache.remove(new ChunkKey(chunk));
    }

    public boolean isCached(Chunk chunk) {
        CacheEntry entry = cache.get(new ChunkKey(chunk));
        return entry != null && entry.state == ChunkState.CACHED;
    }

    // =======================================================
    // KEEP LOADED (estado KEEP_LOADED)
    // =======================================================

    public void addToKeepLoaded(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        CacheEntry existing = cache.get(key);
        if (existing == null) {
            if (cache.size() >= maxCacheSize) {
                evictOldest();
            }
            cache.put(key, new CacheEntry(chunk, ChunkState.KEEP_LOADED));
        } else {
            // The timestamp is left unchanged; KEEP_LOADED entries are never expired or evicted,
            // so it does not matter until the entry is cached again.
            existing.state = ChunkState.KEEP_LOADED;
        }
    }

    public void removeFromKeepLoaded(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        CacheEntry entry = cache.get(key);
        // Only a KEEP_LOADED entry is removed; a QUEUED or CACHED entry for the same chunk stays
        // in place.
        if (entry != null && entry.state == ChunkState.KEEP_LOADED) {
            cache.remove(key);
        }
    }

    public boolean shouldKeepLoaded(Chunk chunk) {
        CacheEntry entry = cache.get(new ChunkKey(chunk));
        return entry != null && entry.state == ChunkState.KEEP_LOADED;
    }

    public Set<Chunk> getChunksToKeepLoaded() {
        Set<Chunk> out = new HashSet<>();
        for (CacheEntry entry : cache.values()) {
            if (entry.state == ChunkState.KEEP_LOADED) {
                out.add(entry.chunk);
            }
        }
        return out;
    }

    public int getKeepLoadedSize() {
        return (int) cache.values().stream()
                .filter(c -> c.state == ChunkState.KEEP_LOADED)
                .count();
    }

    // =======================================================
    // LIMPEZA / UTILITARIOS
    // =======================================================

    /** Remove apenas entradas CACHED expiradas. Nunca toca em QUEUED ou KEEP_LOADED. */
    public void cleanExpiredCache() {
        long currentTime = System.currentTimeMillis();
        cache.entrySet().removeIf(entry -> {
            CacheEntry e = entry.getValue();
            // The test is strictly greater: with 60000 and a stamp of 1000, the entry survives at
            // 61000 and is removed at 61001.
            return e.state == ChunkState.CACHED
                    && (currentTime - e.timestamp) > cacheExpirationTime;
        });
    }

    private void evictOldest() {
        // Picks the CACHED entry with the smallest timestamp; if there is none, the Optional is
        // empty and nothing is removed.
        cache.entrySet().stream()
                .filter(e -> e.getValue().state == ChunkState.CACHED)
                .min(Comparator.comparingLong(e -> e.getValue().timestamp))
                .ifPresent(oldest -> cache.remove(oldest.getKey()));
    }

    public void clearAll() {
        cache.clear();
    }

    public boolean isChunkNearPlayer(Chunk chunk, Player player, int radius) {
        if (chunk == null || player == null || player.getLocation() == null) {
            return false;
        }
        if (player.getLocation().getWorld() == null) {
            return false;
        }
        // Compares World objects by reference; the map key uses the world name instead.
        if (chunk.getWorld() != player.getWorld()) {
            return false;
        }
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates with floor
        // semantics: block 17 becomes chunk 1, and block -1 becomes chunk -1.
        int chunkX = player.getLocation().getBlockX() >> 4;
        int chunkZ = player.getLocation().getBlockZ() >> 4;
        int deltaX = Math.abs(chunk.getX() - chunkX);
        int deltaZ = Math.abs(chunk.getZ() - chunkZ);
        // The region is a square, not a circle: radius 2 accepts a 5 by 5 block of chunks around
        // the player's chunk, corners included.
        return deltaX <= radius && deltaZ <= radius;
    }

    public Set<Chunk> getChunksAroundLocation(World world, int centerX, int centerZ, int radius) {
        Set<Chunk> chunks = new HashSet<>();
        if (world == null) return chunks;
        // Visits (2r+1)² positions, for example 9 when radius is 1; a negative radius skips the
        // loop and returns an empty set.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int cx = centerX + x;
                int cz = centerZ + z;
                // Chunks that are not loaded are skipped, so this only collects chunks that are
                // already in memory.
                if (world.isChunkLoaded(cx, cz)) {
                    chunks.add(world.getChunkAt(cx, cz));
                }
            }
        }
        return chunks;
    }

    /** Descarrega KEEP_LOADED que estejam distantes de qualquer player. */
    public int unloadDistantChunks(Set<World> blacklistedWorlds, int dynamicRadius) {
        int unloadedCount = 0;
        Set<Chunk> toUnload = new HashSet<>();
        // Candidates are collected first and unloaded in a second pass, so each distance check
        // runs against the state seen during the scan.
        for (CacheEntry entry : cache.values()) {
            if (entry.state != ChunkState.KEEP_LOADED) continue;
            Chunk chunk = entry.chunk;
            if (blacklistedWorlds.contains(chunk.getWorld())) continue;
            boolean shouldUnload = true;
            for (Player player : chunk.getWorld().getPlayers()) {
                if (isChunkNearPlayer(chunk, player, dynamicRadius)) {
                    shouldUnload = false;
                    break;
                }
            }
            if (shouldUnload) {
                toUnload.add(chunk);
            }
        }
        for (Chunk chunk : toUnload) {
            // A chunk that is already unloaded is skipped and its KEEP_LOADED entry stays; the
            // same happens when unload returns false, so it is tried again on a later call.
            if (chunk.isLoaded()) {
                try {
                    if (!chunk.unload()) continue;
                    // Chunk saiu da memoria => afasta do estado KEEP_LOADED.
                    cache.remove(new ChunkKey(chunk));
                    unloadedCount++;
                } catch (Exception e) {
                    // On an exception the entry is kept and not counted, and the loop goes on with
                    // the remaining chunks.
                    logger.severe("Failed to unload chunk: " + chunk);
                }
            }
        }
        return unloadedCount;
    }
}
