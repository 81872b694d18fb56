/*
 * Predicts where each player is heading from their recent positions and asynchronously loads the
 * chunks along that path ahead of time. trackPlayerMovement feeds a location into a per-player
 * PlayerMovementPattern. That pattern recomputes an average velocity, a confidence score based on
 * how sharply the heading turns, and five predicted chunk keys. When confidence is above 0.7,
 * those keys go to prefetchChunks. prefetchChunks and prefetchArea share prefetchCache, so a chunk
 * already marked as loaded is not requested again. One background thread drops cache entries older
 * than 60 seconds and patterns idle for 120 seconds.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class ChunkPrefetcher {
	private final JavaPlugin             plugin;
	/**
	 * Keyed by player UUID and read by both the caller's thread and the cleanup thread.
	 */
	private final Map<UUID,PlayerMovementPattern> movementPatterns;
	/**
	 * computeIfAbsent keeps the first PrefetchData for a chunk, so its timestamp and priority come
	 * from the first request. Cleanup removes it 60 seconds after that, even if the chunk was
	 * requested again.
	 */
	private final Map<ChunkKey,PrefetchData>     prefetchCache;
	private final ScheduledExecutorService     scheduler;
	/**
	 * The comparison is strict, so a confidence of exactly 0.7 does not trigger a prefetch.
	 */
	private final double                       confidenceThreshold = 0.7;

	/**
	 * Equality and hash use the world name and chunk coordinates, so keys built from a Chunk or
	 * from raw values match in the maps.
	 */
	public static class ChunkKey {
		public final String world;
		public final int x, z;

		public ChunkKey(String world, int x, int z) {
			this.world = world;
			this.x = x;
			this.z = z;
		}

		public ChunkKey(Chunk chunk) {
			this.world = chunk.getWorld().getName();
			this.x = chunk.getX();
			this.z = chunk.getZ();
		}

		@Override
		public boolean equals(Object o) {
			if(this==o) return true;
			if(!(o instanceof ChunkKey key)) return false;
            return x==key.x && z==key.z && world.equals(key.world);
		}

		@Override
		public int hashCode() {
			return Objects.hash(world,x,z);
		}
	}

	public static class PlayerMovementPattern {
		private final UUID playerId;
		/**
		 * Holds at most the 20 most recent locations, oldest first.
		 */
		private final Deque<Location> history;
		private Vector averageVelocity;
		private List<ChunkKey> predictedPath;
		private double pathConfidence;
		private long lastUpdate;

		public PlayerMovementPattern(UUID playerId) {
			this.playerId = playerId;
			this.history = new LinkedList<>();
			this.averageVelocity = new Vector(0,0,0);
			this.predictedPath = new ArrayList<>();
			this.pathConfidence = 0.0;
			this.lastUpdate = System.currentTimeMillis();
		}

		public void addLocation(Location loc) {
			history.offer(loc);
			if(history.size() > 20) {
				history.poll();
			}

			calculatePattern();
			lastUpdate = System.currentTimeMillis();
		}

		private void calculatePattern() {
			// With fewer than three samples, the velocity, confidence and path keep their previous
			// values (zero and empty at first).
			if(history.size() < 3) return;

			List<Location> locs = new ArrayList<>(history);
			Vector totalVelocity = new Vector(0,0,0);

			for(int i = 1; i < locs.size(); i++) {
				Location prev = locs.get(i-1);
				Location curr = locs.get(i);

				Vector vel = curr.toVector().subtract(prev.toVector());
				totalVelocity.add(vel);
			}

			// The summed deltas telescope to last minus first. For x positions 0, 2, 6, the deltas
			// are 2 and 4, giving an average of 3 blocks per sample.
			this.averageVelocity = totalVelocity.multiply(1.0/(locs.size()-1));
			this.pathConfidence = calculateConfidence();
			predictPath();
		}

		private double calculateConfidence() {
			// Five samples give three pairs of consecutive steps to compare.
			if(history.size() < 5) return 0.0;

			List<Location> locs = new ArrayList<>(history);
			double variance = 0.0;
			int steps = 0;

			for(int i = 2; i < locs.size(); i++) {
				Vector v1 = locs.get(i-1).toVector().subtract(locs.get(i-2).toVector());
				Vector v2 = locs.get(i).toVector().subtract(locs.get(i-1).toVector());

				// Near-zero steps have no meaningful direction, so their turn angle is skipped.
				if(v1.lengthSquared() < 0.001 || v2.lengthSquared() < 0.001) continue;

				double angle = v1.angle(v2);
				variance += angle * angle;
				steps++;
			}
			if(steps == 0) return 0.0; // standing still: no path to predict

			// Divides by every step pair, including skipped ones, so skipped pairs count as no
			// turn.
			variance /= (locs.size()-2);
			// Angles are radians in [0, π]. Steady straight movement gives 1.0. Constant 90° turns
			// give (π/2)²/π ≈ 0.785, so confidence is about 0.215. Large turns clamp to 0.
			return Math.max(0.0, 1.0 - (variance / Math.PI));
		}

		private void predictPath() {
			predictedPath.clear();
			// Paths are built from 0.5 confidence upward, but trackPlayerMovement only uses them
			// above 0.7.
			if(history.isEmpty() || pathConfidence < 0.5) return;

			Location last = history.peekLast();
			World world = last.getWorld();

			for(int i = 1; i <= 5; i++) {
				// Step i projects 5·i samples ahead, ignoring height. With last x = 100 and
				// velocity x = 2, the projections are 110, 120, 130, 140 and 150.
				double predictX = last.getX() + averageVelocity.getX() * i * 5;
				double predictZ = last.getZ() + averageVelocity.getZ() * i * 5;

				// Floor then a shift by 4 maps a block coordinate to its chunk, including
				// negatives: x = -0.5 floors to -1, which is chunk -1.
				int chunkX = ((int)Math.floor(predictX)) >> 4;
				int chunkZ = ((int)Math.floor(predictZ)) >> 4;

				// Neighbouring projections can land in the same chunk, so the list may hold
				// duplicate keys.
				predictedPath.add(new ChunkKey(world.getName(), chunkX, chunkZ));
			}
		}

		public List<ChunkKey> getPredictedChunks() {
			return new ArrayList<>(predictedPath);
		}

		public double getConfidence() {
			return pathConfidence;
		}
	}

	/**
	 * On success the flag is set and the future completes with true. On failure only the future
	 * completes exceptionally, so the flag stays false and a later call requests the chunk again.
	 */
	public static class PrefetchData {
		public final ChunkKey chunk;
		public final long timestamp;
		public final double priority;
		public final AtomicBoolean isPrefetched;
		public final CompletableFuture<Boolean> prefetchTask;

		public PrefetchData(ChunkKey chunk, double priority) {
			this.chunk = chunk;
			this.timestamp = System.currentTimeMillis();
			this.priority = priority;
			this.isPrefetched = new AtomicBoolean(false);
			this.prefetchTask = new CompletableFuture<>();
		}
	}

	public ChunkPrefetcher(JavaPlugin plugin) {
		this.plugin = plugin;
		this.scheduler = Executors.newScheduledThreadPool(1);
		this.movementPatterns = new ConcurrentHashMap<>();
		this.prefetchCache = new ConcurrentHashMap<>();

		startCleanupTask();
	}

	private void startCleanupTask() {
		// First run is 30 seconds after construction, then every 30 seconds.
		scheduler.scheduleAtFixedRate(() -> {
			long cutoff = System.currentTimeMillis()-60000;

			prefetchCache.entrySet().removeIf(e -> e.getValue().timestamp < cutoff);

			// lastUpdate changes only in addLocation, so a pattern not fed for two minutes is
			// dropped.
			movementPatterns.entrySet().removeIf(e -> e.getValue().lastUpdate < System.currentTimeMillis()-120000);
		},30,30,TimeUnit.SECONDS);
	}

	public void trackPlayerMovement(Player player) {
		PlayerMovementPattern pattern = movementPatterns.computeIfAbsent(
		player.getUniqueId(),k -> new PlayerMovementPattern(player.getUniqueId())
		);

		pattern.addLocation(player.getLocation());

		if(pattern.getConfidence() > confidenceThreshold) {
			prefetchChunks(player.getWorld(),pattern.getPredictedChunks(),pattern.getConfidence());
		}
	}

	private void prefetchChunks(World world, List<ChunkKey> chunks, double confidence) {
		for(int i = 0; i < chunks.size(); i++) {
			ChunkKey key = chunks.get(i);
			// Priority falls by 15% of the confidence per position: with 1.0 that gives 1.0, 0.85,
			// 0.70 and so on. From the eighth chunk onward it is negative.
			double priority = confidence * (1.0-i*0.15);

			PrefetchData data = prefetchCache.computeIfAbsent(key,k -> new PrefetchData(k,priority));

			// The flag is set only when the load completes, so a chunk whose load is still pending
			// is requested again by a later call.
			if(!data.isPrefetched.get()) {
				ChunkUtils.getChunkAtAsync(world,key.x,key.z,plugin).thenAccept(chunk -> {
					data.isPrefetched.set(true);
					data.prefetchTask.complete(true);
				}).exceptionally(ex -> {
					data.prefetchTask.completeExceptionally(ex);
					return null;
				});
			}
		}
	}

	/**
	 * Covers a square of (2·radius+1)² chunks; radius 2 gives 25. A negative radius gives none.
	 */
	public void prefetchArea(World world, Location center, int radius) {
		int centerX = center.getBlockX() >> 4;
		int centerZ = center.getBlockZ() >> 4;

		List<ChunkKey> chunks = new ArrayList<>();
		for(int x = -radius; x <= radius; x++) {
			for(int z = -radius; z <= radius; z++) {
				chunks.add(new ChunkKey(world.getName(),centerX+x,centerZ+z));
			}
		}

		// Orders chunks by straight-line distance in chunk units, nearest first. List.sort is
		// stable, so ties keep their loop order.
		chunks.sort((a,b) -> {
			double distA = Math.sqrt(Math.pow(a.x-centerX,2)+Math.pow(a.z-centerZ,2));
			double distB = Math.sqrt(Math.pow(b.x-centerX,2)+Math.pow(b.z-centerZ,2));
			return Double.compare(distA,distB);
		});

		// Confidence 1.0 makes the nearest chunk get priority 1.0.
		prefetchChunks(world,chunks,1.0);
	}

	public Map<String,Object> getPrefetchStatistics() {
		Map<String,Object> stats = new HashMap<>();

		// Counts only entries still cached, so the figure drops as entries age out.
		int totalPrefetched = (int)prefetchCache.values().stream().filter(d -> d.isPrefetched.get()).count();
		// Returns 0.0 when no player is tracked.
		double avgConfidence = movementPatterns.values().stream().mapToDouble(PlayerMovementPattern::getConfidence).average().orElse(0.0);

		stats.put("totalPrefetched",totalPrefetched);
		stats.put("cacheSize",prefetchCache.size());
		stats.put("trackedPlayers",movementPatterns.size());
		stats.put("averageConfidence",avgConfidence);

		return stats;
	}

	/**
	 * Cache entries for this player's chunks remain until they age out.
	 */
	public void onPlayerQuit(Player player) {
		movementPatterns.remove(player.getUniqueId());
	}

	/**
	 * Waits up to 5 seconds for a running cleanup, then interrupts it.
	 */
	public void shutdown() {
		scheduler.shutdown();
		try {
			if(!scheduler.awaitTermination(5,TimeUnit.SECONDS)) {
				scheduler.shutdownNow();
			}
		} catch(InterruptedException e) {
			scheduler.shutdownNow();
		}
	}
}
