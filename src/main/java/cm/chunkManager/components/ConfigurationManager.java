/*
 * Gives typed access to the plugin's config.yml. Every getter fetches plugin.getConfig() at call
 * time, so a reloaded configuration is seen by the next call. A missing key falls back to the
 * configuration's defaults, or else to the type's empty value: 0, false or an empty list. Feature
 * toggles live under "features.". Saving one writes the value into memory, writes the file, and
 * then asks the plugin to apply all toggles again.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Leitura das opcoes do config.yml. Sempre le a configuracao atual, entao /cm reload vale na hora.
 */
public class ConfigurationManager {
    private final ChunkManager plugin;

    public ConfigurationManager(ChunkManager plugin) {
        this.plugin = plugin;
    }

    /**
     * JavaPlugin.reloadConfig replaces the configuration object, so a reference kept in a field
     * would go on reading old values.
     */
    private FileConfiguration cfg() {
        return plugin.getConfig();
    }

    /**
     * If the key is absent this gives an empty list, never null.
     */
    public List<String> getBlacklistedWorlds() { return cfg().getStringList("blacklisted-worlds"); }

    public int getDynamicRadius() { return cfg().getInt("chunk-loading.dynamic-radius"); }
    public int getMaxLoadsPerCycle() { return cfg().getInt("chunk-loading.max-loads-per-cycle"); }
    public int getSmartUnloadTarget() { return cfg().getInt("chunk-loading.smart-unload-target"); }
    /**
     * Read as a long. The unit is whatever callers treat it as, since nothing here converts it.
     */
    public long getTicketDuration() { return cfg().getLong("chunk-loading.ticket-duration"); }
    public int getMaxCacheSize() { return cfg().getInt("cache.max-size"); }

    public int getPreGenChunksPerTick() { return cfg().getInt("pregen.chunks-per-tick"); }
    /**
     * getDouble also accepts an integer written in the YAML, such as 18.
     */
    public double getPreGenTpsThreshold() { return cfg().getDouble("pregen.tps-threshold"); }
    public boolean isPreGenActionbar() { return cfg().getBoolean("pregen.actionbar"); }

    public boolean isScheduledOptEnabled() { return cfg().getBoolean("scheduled-optimization.enabled"); }
    /**
     * Entries come back as plain strings, and parsing them into times is left to the caller.
     */
    public List<String> getScheduledOptTimes() { return cfg().getStringList("scheduled-optimization.times"); }
    public int getScheduledOptTarget() { return cfg().getInt("scheduled-optimization.target"); }
    public boolean isScheduledOptLog() { return cfg().getBoolean("scheduled-optimization.log"); }

    public boolean isWgCheckOnUnload() { return cfg().getBoolean("worldguard.check-on-unload"); }
    public List<String> getWgRegionWhitelist() { return cfg().getStringList("worldguard.region-whitelist"); }

    // Feature toggles (FeaturesMenu): gravados no config.yml e aplicados na hora

    public boolean isEntityLimiterEnabled() { return feature("entity-limiter"); }
    /**
     * Each toggle reads "features.<name>" through feature. A key missing from the file falls back
     * to the bundled defaults if they are set, otherwise it reads false.
     */
    public boolean isTpsThrottleEnabled() { return feature("tps-throttle"); }
    public boolean isLoadPriorityEnabled() { return feature("load-priority"); }
    public boolean isTicketSystemEnabled() { return feature("chunk-tickets"); }
    public boolean isTeleportPreloadEnabled() { return feature("teleport-preload"); }
    public boolean isPortalPreloadEnabled() { return feature("portal-preload"); }
    public boolean isAdaptiveLoadingEnabled() { return feature("adaptive-loading"); }
    public boolean isGeyserAutoDetect() { return feature("geyser-detection"); }
    public boolean isChunkCostEnabled() { return feature("chunk-cost"); }

    /**
     * Every setter goes through saveFeature, so each single toggle change causes a disk write and
     * a full applyFeatureToggles.
     */
    public void saveEntityLimiterEnabled(boolean value) { saveFeature("entity-limiter", value); }
    public void saveTpsThrottleEnabled(boolean value) { saveFeature("tps-throttle", value); }
    public void saveLoadPriorityEnabled(boolean value) { saveFeature("load-priority", value); }
    public void saveTicketSystemEnabled(boolean value) { saveFeature("chunk-tickets", value); }
    public void saveTeleportPreloadEnabled(boolean value) { saveFeature("teleport-preload", value); }
    public void savePortalPreloadEnabled(boolean value) { saveFeature("portal-preload", value); }
    public void saveAdaptiveLoadingEnabled(boolean value) { saveFeature("adaptive-loading", value); }
    public void saveGeyserAutoDetect(boolean value) { saveFeature("geyser-detection", value); }
    public void saveChunkCostEnabled(boolean value) { saveFeature("chunk-cost", value); }

    /**
     * Joins the prefix and the short name, so "chunk-cost" reads the key features.chunk-cost.
     */
    private boolean feature(String name) {
        return cfg().getBoolean("features." + name);
    }

    /**
     * The order matters: the value is set in memory before applyFeatureToggles runs, so the
     * is...Enabled getters already see it. JavaPlugin.saveConfig logs a failed write instead of
     * throwing, and the new value is still applied.
     */
    private void saveFeature(String name, boolean value) {
        cfg().set("features." + name, value);
        plugin.saveConfig();
        plugin.applyFeatureToggles();
    }
}
