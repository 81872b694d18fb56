/*
 * Prefetches chunks within the configured radius of a player's teleport destination, allowing at
 * most one prefetch per player every three seconds; onPlayerQuit drops a player's cooldown entry.
 */
package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TeleportPreloader {

    private final JavaPlugin plugin;
    private final ChunkPrefetcher prefetcher;
    private boolean enabled;
    private int radius;

    /**
     * Time of each player's last prefetch in epoch milliseconds, held in a concurrent map.
     */
    private final Map<UUID, Long> cooldowns;
    private static final long COOLDOWN_MS = 3000;

    public TeleportPreloader(JavaPlugin plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.prefetcher = prefetcher;
        this.enabled = true;
        this.radius = radius;
        this.cooldowns = new ConcurrentHashMap<>();
    }

    public void onTeleport(Player player, Location destination) {
        if (!enabled || destination == null || destination.getWorld() == null) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        Long lastUse = cooldowns.get(uuid);
        // Example: last use 1000 and now 3999 gives 2999, so the call is skipped; at 4000 it runs.
        // A skipped call leaves the stored time unchanged.
        if (lastUse != null && now - lastUse < COOLDOWN_MS) {
            return;
        }

        cooldowns.put(uuid, now);
        
        prefetcher.prefetchArea(destination.getWorld(), destination, radius);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Drops the leaving player's timestamp so the map does not keep entries for absent players.
     */
    public void onPlayerQuit(UUID uuid) {
        cooldowns.remove(uuid);
    }
}
