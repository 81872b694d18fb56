package cm.chunkManager.components;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Pre-emptively prefetches the destination area when a portal is entered.
 *
 *   - Nether ↔ Overworld (using the 8:1 coordinate scaling rule)
 *   - End portal (loads the End spawn area, or the overworld spawn when leaving the End)
 *   - Cooldown per player to prevent spam (3 seconds)
 */
public class PortalPreloader implements Listener {

    private static final long COOLDOWN_MS = 3000; // 3 seconds cooldown per player

    private final JavaPlugin plugin;
    private final ChunkPrefetcher prefetcher;
    private boolean enabled;
    private int radius;

    // Per-player cooldown tracking: UUID → last portal use timestamp
    private final Map<UUID, Long> cooldowns;

    public PortalPreloader(JavaPlugin plugin, ChunkPrefetcher prefetcher, int radius) {
        this.plugin = plugin;
        this.prefetcher = prefetcher;
        this.enabled = true;
        this.radius = radius;
        this.cooldowns = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onPortal(PlayerPortalEvent event) {
        if (!enabled) return;

        UUID uuid = event.getPlayer().getUniqueId();
        long now = System.currentTimeMillis();

        // Check cooldown
        Long lastUse = cooldowns.get(uuid);
        if (lastUse != null && (now - lastUse) < COOLDOWN_MS) {
            return; // still on cooldown
        }
        // The timestamp is stored before the cause is checked, so an unsupported portal cause
        // still starts the cooldown. Example: events at 0, 2000 and 3500 ms; the second is skipped
        // and leaves the stored time at 0, so the third runs because 3500 - 0 >= 3000.
        cooldowns.put(uuid, now);

        // Determine the destination from the portal cause
        Location from = event.getFrom();
        Location destination = null;

        switch (event.getCause()) {
            case NETHER_PORTAL:
                // Calculate nether/overworld destination using coordinate scaling
                destination = computeNetherDestination(from);
                break;
            case END_PORTAL:
                // Preload End spawn area, or the overworld spawn when leaving the End
                World spawnWorld = plugin.getServer().getWorld(
                        from.getWorld().getEnvironment() == World.Environment.THE_END ? "world" : "world_the_end");
                if (spawnWorld != null) {
                    destination = spawnWorld.getSpawnLocation();
                }
                break;
            default:
                return; // Not a portal type we support
        }

        // Destination is null when the target world is missing or the source environment has no
        // Nether mapping.
        if (destination != null && destination.getWorld() != null) {
            prefetcher.prefetchArea(destination.getWorld(), destination, radius);
        }
    }

    /**
     * Compute the corresponding Nether/Overworld location for a given portal location.
     * Uses the standard 8:1 coordinate scaling rule.
     */
    public Location computeNetherDestination(Location from) {
        if (from == null || from.getWorld() == null) return null;

        World.Environment env = from.getWorld().getEnvironment();
        if (env == World.Environment.NORMAL) {
            // Overworld → Nether: divide by 8
            World nether = plugin.getServer().getWorld("world_nether");
            if (nether == null) return null;
            // Only X and Z are scaled and Y is kept. Example: overworld (800, 64, -1600) becomes
            // Nether (100, 64, -200).
            return new Location(nether, from.getX() / 8.0, from.getY(), from.getZ() / 8.0);
        } else if (env == World.Environment.NETHER) {
            // Nether → Overworld: multiply by 8
            World overworld = plugin.getServer().getWorld("world");
            if (overworld == null) return null;
            return new Location(overworld, from.getX() * 8.0, from.getY(), from.getZ() * 8.0);
        }
        // The End and other environments have no scaled counterpart, so onPortal prefetches
        // nothing for them.
        return null;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setRadius(int radius) { this.radius = radius; }
    public int getRadius() { return radius; }
}
