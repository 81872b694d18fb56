package cm.chunkManager.components;

import cm.chunkManager.hooks.GeyserBridge;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Adapts chunk radius per-player based on:
 *   - Player ping (high ping = less chunks loaded)
 *   - Player platform (Geyser/Bedrock = extra reduction)
 *   - Player client brand (fallback Bedrock detection)
 *
 * Bedrock players get an additional radius reduction on top of the ping-based one.
 */
public class PlayerAdaptiveLoader {

    private final JavaPlugin plugin;
    private boolean enabled;

    // Per-player data
    private final Map<UUID, PlayerLoadProfile> profiles;

    // Ping thresholds
    private final int pingLow;    // below: full chunks
    private final int pingMed;    // below: -1 chunk
    private final int pingHigh;   // below: -2 chunks, otherwise -3
    private final int geyserReduction; // extra chunks removed for Bedrock

    public static class PlayerLoadProfile {
        public final UUID uuid;
        public int lastPing;
        public int radiusModifier; // current modifier applied (negative)
        public boolean isBedrockPlayer; // set from isBedrockPlayer check
        public String clientBrand;

        public PlayerLoadProfile(UUID uuid) {
            this.uuid = uuid;
            this.lastPing = 0;
            this.radiusModifier = 0;
            this.isBedrockPlayer = false;
            this.clientBrand = "vanilla";
        }
    }

    public PlayerAdaptiveLoader(JavaPlugin plugin, int pingLow, int pingMed, int pingHigh, int geyserReduction) {
        this.plugin = plugin;
        this.enabled = true;
        this.pingLow = pingLow;
        this.pingMed = pingMed;
        this.pingHigh = pingHigh;
        this.geyserReduction = geyserReduction;
        this.profiles = new ConcurrentHashMap<>();
    }

    /**
     * Returns the chunk radius modifier for a player.
     * Zero or negative; negative = fewer chunks.
     */
    public int getRadiusModifier(Player player) {
        if (!enabled) return 0;
        PlayerLoadProfile profile = profiles.get(player.getUniqueId());
        if (profile == null) return 0;

        int modifier = 0;
        int ping = profile.lastPing;

        if (ping < pingLow) {
            // Good connection: no reduction
            modifier = 0;
        } else if (ping < pingMed) {
            // Medium ping: -1 chunk
            modifier = -1;
        } else if (ping < pingHigh) {
            // High ping: -2 chunks
            modifier = -2;
        } else {
            // Very high ping: -3 chunks
            modifier = -3;
        }

        // Bedrock players get additional reduction
        if (profile.isBedrockPlayer) {
            modifier -= geyserReduction;
        }

        return modifier;
    }

    /**
     * Update player data.
     */
    public void updatePlayer(Player player) {
        PlayerLoadProfile profile = profiles.computeIfAbsent(
                player.getUniqueId(), PlayerLoadProfile::new);

        // Update ping
        profile.lastPing = player.getPing();

        // Check if Bedrock player (Geyser)
        profile.isBedrockPlayer = isBedrockPlayer(player);
    }

    /**
     * Detect if a player is on Bedrock Edition.
     * Uses GeyserMC API if available, otherwise the client brand as fallback.
     */
    public boolean isBedrockPlayer(Player player) {
        // First check GeyserMC directly
        if (GeyserBridge.isAvailable()) {
            return GeyserBridge.isBedrockPlayer(player.getUniqueId());
        }
        // Fallback: check client brand for known Bedrock indicators
        PlayerLoadProfile profile = profiles.get(player.getUniqueId());
        if (profile != null && profile.clientBrand != null) {
            String brand = profile.clientBrand.toLowerCase();
            return brand.contains("geyser") || brand.contains("bedrock");
        }
        return false;
    }

    public void onPlayerQuit(UUID uuid) {
        profiles.remove(uuid);
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    public Map<UUID, PlayerLoadProfile> getProfiles() { return profiles; }
}
