/*
 * Holds pending chunk-load requests in a thread-safe queue that hands out the highest priority
 * first and the oldest first on ties. Callers compute a priority with calculatePriority, pass it
 * to enqueue, and later take requests with poll.
 */
package cm.chunkManager.components;

import java.util.Objects;
import java.util.concurrent.PriorityBlockingQueue;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public class LoadPriorityQueue {
    private final JavaPlugin plugin;
    private final PriorityBlockingQueue<PrioritizedLoad> queue;

    public enum LoadReason {
        /**
         * calculatePriority multiplies each boost by 10, so a teleport adds 30 points and
         * background work adds 1.
         */
        PLAYER_MOVEMENT(1.0), TELEPORT(3.0), PORTAL(2.5), PREFETCH(0.5), BACKGROUND(0.1);
        public final double boost;
        LoadReason(double boost) { this.boost = boost; }
    }

    public static class PrioritizedLoad implements Comparable<PrioritizedLoad> {
        public final String world;
        public final int chunkX, chunkZ;
        public final double priority;
        public final long timestamp;
        public final LoadReason reason;

        public PrioritizedLoad(String world, int chunkX, int chunkZ,
                                LoadReason reason, double priority) {
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.reason = reason;
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public int compareTo(PrioritizedLoad other) {
            // The arguments are swapped so that larger priorities sort first, and ties go to the
            // earlier timestamp.
            int cmp = Double.compare(other.priority, this.priority);
            if (cmp != 0) return cmp;
            return Long.compare(this.timestamp, other.timestamp);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PrioritizedLoad that)) return false;
            // Equality ignores priority, reason and timestamp, so two requests for the same chunk
            // are equal even when they rank differently.
            return chunkX == that.chunkX && chunkZ == that.chunkZ && world.equals(that.world);
        }

        @Override
        public int hashCode() { return Objects.hash(world, chunkX, chunkZ); }
    }

    public LoadPriorityQueue(JavaPlugin plugin) {
        this.plugin = plugin;
        // 64 is only the starting capacity; the queue grows without bound, so offer never rejects
        // a request.
        this.queue = new PriorityBlockingQueue<>(64);
    }

    public void enqueue(String world, int cx, int cz, LoadReason reason, double priority) {
        queue.offer(new PrioritizedLoad(world, cx, cz, reason, priority));
    }

    public PrioritizedLoad poll() { return queue.poll(); }

    public boolean isEmpty() { return queue.isEmpty(); }

    public int size() { return queue.size(); }

    public void clear() { queue.clear(); }

    public static double calculatePriority(Location playerLoc, int cx, int cz, LoadReason reason) {
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so block -20 maps
        // to chunk -2.
        double playerCX = playerLoc.getBlockX() >> 4;
        double playerCZ = playerLoc.getBlockZ() >> 4;
        double dist = Math.sqrt(Math.pow(cx - playerCX, 2) + Math.pow(cz - playerCZ, 2));
        // Each chunk of distance costs 2 points, down to 0 at 50 chunks. For example, player chunk
        // (2,-2) and target (5,2) give distance 5 and 90 points, and TELEPORT adds 30 for a total
        // of 120.
        double distancePriority = Math.max(0, 100 - dist * 2);
        return distancePriority + reason.boost * 10;
    }
}
