/*
 * Keeps per-world chunk settings in a map backed by worlds.yml in the plugin's data folder.
 * Construction checks for Multiverse-Core once and then loads the file. If the file is absent, it
 * first writes environment-based defaults for every loaded world. Reads go through getSettings,
 * which creates generic defaults for unknown names. Each update method clamps its value, changes
 * the shared WorldSettings object and writes that world back to disk at once. When Multiverse-Core
 * is enabled, display names and environment types are read from it by reflection, falling back to
 * Bukkit's own values.
 */
package cm.chunkManager.components;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldSettingsManager {

    private final JavaPlugin plugin;
    /**
     * Keyed by world name. Entries come from the file, from syncWithServer, or lazily from
     * getSettings, and the WorldSettings objects are handed out and mutated in place.
     */
    private final Map<String, WorldSettings> worldSettings;
    private final File settingsFile;
    private YamlConfiguration config;

    private Plugin multiverseCore;
    /**
     * Set once at construction; reload does not check again whether Multiverse-Core is present or
     * enabled.
     */
    private boolean multiverseEnabled;

    public static class WorldSettings {
        public int chunkRadius;
        public int maxChunksPerTick;
        public int safetyRadius;
        public boolean enabled;
        public boolean smartUnloading;
        public int priority;

        public WorldSettings() {
            this.chunkRadius = 3;
            this.maxChunksPerTick = 5;
            this.safetyRadius = 3;
            this.enabled = true;
            this.smartUnloading = true;
            this.priority = 5;
        }

        public WorldSettings(int radius, int maxChunks, int safety, boolean enabled, boolean smart, int priority) {
            this.chunkRadius = radius;
            this.maxChunksPerTick = maxChunks;
            this.safetyRadius = safety;
            this.enabled = enabled;
            this.smartUnloading = smart;
            this.priority = priority;
        }
    }

    public WorldSettingsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.worldSettings = new HashMap<>();
        this.settingsFile = new File(plugin.getDataFolder(), "worlds.yml");

        detectMultiverse();
        loadSettings();
    }

    private void detectMultiverse() {
        multiverseCore = Bukkit.getPluginManager().getPlugin("Multiverse-Core");
        multiverseEnabled = multiverseCore != null && multiverseCore.isEnabled();

        if (multiverseEnabled) {
            plugin.getLogger().info("Multiverse-Core detected - integration enabled");
        }
    }

    public boolean isMultiverseEnabled() {
        return multiverseEnabled;
    }

    public void loadSettings() {
        // A missing file is first filled with defaults for the worlds loaded right now and saved,
        // so the load below reads them back.
        if (!settingsFile.exists()) {
            createDefaultSettings();
        }

        config = YamlConfiguration.loadConfiguration(settingsFile);
        // Clearing drops any in-memory changes that were never saved, such as entries that
        // getSettings added.
        worldSettings.clear();

        ConfigurationSection worlds = config.getConfigurationSection("worlds");
        // Returning here skips syncWithServer, so the map stays empty and worlds later get
        // generic, not environment-based, defaults from getSettings.
        if (worlds == null) return;

        for (String worldName : worlds.getKeys(false)) {
            ConfigurationSection ws = worlds.getConfigurationSection(worldName);
            if (ws == null) continue;

            // Each missing key falls back to the same value the no-argument WorldSettings
            // constructor uses.
            WorldSettings settings = new WorldSettings(
                    ws.getInt("chunk-radius", 3),
                    ws.getInt("max-chunks-per-tick", 5),
                    ws.getInt("safety-radius", 3),
                    ws.getBoolean("enabled", true),
                    ws.getBoolean("smart-unloading", true),
                    ws.getInt("priority", 5)
            );

            worldSettings.put(worldName, settings);
        }

        // Loaded worlds absent from the file get environment-based defaults in memory only; these
        // reach disk through saveSettings or saveWorld.
        syncWithServer();
    }

    private void syncWithServer() {
        for (World world : Bukkit.getWorlds()) {
            if (!worldSettings.containsKey(world.getName())) {
                worldSettings.put(world.getName(), createDefaultForWorld(world));
            }
        }
    }

    private WorldSettings createDefaultForWorld(World world) {
        WorldSettings settings = new WorldSettings();

        // A nether world ends up with radius 2, 3 chunks per tick, safety 3 and priority 3. An
        // overworld named "WORLD" keeps radius 3 and gets priority 10, because the name check
        // ignores case.
        switch (world.getEnvironment()) {
            case NETHER:
                settings.chunkRadius = 2;
                settings.maxChunksPerTick = 3;
                settings.priority = 3;
                break;
            case THE_END:
                settings.chunkRadius = 2;
                settings.maxChunksPerTick = 3;
                settings.priority = 2;
                break;
            default:
                if (world.getName().equalsIgnoreCase("world")) {
                    settings.priority = 10;
                }
        }

        return settings;
    }

    private void createDefaultSettings() {
        config = new YamlConfiguration();

        for (World world : Bukkit.getWorlds()) {
            WorldSettings settings = createDefaultForWorld(world);
            saveWorldToConfig(world.getName(), settings);
        }

        saveConfig();
    }

    private void saveWorldToConfig(String worldName, WorldSettings settings) {
        // Each setting lands under worlds.<name>.<key>; '.' is the configuration path separator,
        // so the dots create nested sections.
        String path = "worlds." + worldName;
        config.set(path + ".enabled", settings.enabled);
        config.set(path + ".chunk-radius", settings.chunkRadius);
        config.set(path + ".max-chunks-per-tick", settings.maxChunksPerTick);
        config.set(path + ".safety-radius", settings.safetyRadius);
        config.set(path + ".smart-unloading", settings.smartUnloading);
        config.set(path + ".priority", settings.priority);
    }

    public void saveSettings() {
        // Writes every map entry, including defaults that syncWithServer or getSettings created,
        // then saves the file once.
        for (Map.Entry<String, WorldSettings> entry : worldSettings.entrySet()) {
            saveWorldToConfig(entry.getKey(), entry.getValue());
        }
        saveConfig();
    }

    public void saveWorld(String worldName) {
        WorldSettings settings = worldSettings.get(worldName);
        if (settings != null) {
            saveWorldToConfig(worldName, settings);
            saveConfig();
        }
    }

    private void saveConfig() {
        try {
            config.save(settingsFile);
        } catch (IOException e) {
            // A failed save is only logged and the settings in memory stay changed, so memory and
            // file can differ until a later save succeeds.
            plugin.getLogger().warning("Failed to save world settings: " + e.getMessage());
        }
    }

    public WorldSettings getSettings(World world) {
        return getSettings(world.getName());
    }

    public WorldSettings getSettings(String worldName) {
        // An unknown name is stored with generic defaults, and the same object is returned on
        // later calls. Changes made to it are visible to every caller but reach disk only through
        // a save.
        return worldSettings.computeIfAbsent(worldName, k -> new WorldSettings());
    }

    public void setSettings(String worldName, WorldSettings settings) {
        // The object is stored as given, without the clamping that the update methods apply.
        worldSettings.put(worldName, settings);
        saveWorld(worldName);
    }

    public void updateRadius(String worldName, int radius) {
        WorldSettings settings = getSettings(worldName);
        // The radius is clamped to 1–10, so 15 becomes 10 and 0 becomes 1. The same pattern bounds
        // maxChunksPerTick to 1–20, safetyRadius to 1–8 and priority to 1–10.
        settings.chunkRadius = Math.max(1, Math.min(10, radius));
        saveWorld(worldName);
    }

    public void updateMaxChunks(String worldName, int max) {
        WorldSettings settings = getSettings(worldName);
        settings.maxChunksPerTick = Math.max(1, Math.min(20, max));
        saveWorld(worldName);
    }

    public void updateSafetyRadius(String worldName, int radius) {
        WorldSettings settings = getSettings(worldName);
        settings.safetyRadius = Math.max(1, Math.min(8, radius));
        saveWorld(worldName);
    }

    public void updateEnabled(String worldName, boolean enabled) {
        WorldSettings settings = getSettings(worldName);
        settings.enabled = enabled;
        saveWorld(worldName);
    }

    public void updateSmartUnloading(String worldName, boolean enabled) {
        WorldSettings settings = getSettings(worldName);
        settings.smartUnloading = enabled;
        saveWorld(worldName);
    }

    public void updatePriority(String worldName, int priority) {
        WorldSettings settings = getSettings(worldName);
        settings.priority = Math.max(1, Math.min(10, priority));
        saveWorld(worldName);
    }

    public Set<String> getConfiguredWorlds() {
        // This is the map's live key set, so it reflects later additions, and removing a key from
        // it removes that world's settings.
        return worldSettings.keySet();
    }

    public int getEffectiveRadius(World world) {
        WorldSettings settings = getSettings(world);
        // A disabled world reports radius 0 whatever its stored chunkRadius is.
        if (!settings.enabled) return 0;
        return settings.chunkRadius;
    }

    public boolean isWorldEnabled(World world) {
        return getSettings(world).enabled;
    }

    public boolean isSmartUnloadingEnabled(World world) {
        WorldSettings settings = getSettings(world);
        return settings.enabled && settings.smartUnloading;
    }

    public String getWorldDisplayName(World world) {
        if (multiverseEnabled) {
            try {
                // Multiverse-Core is reached by reflection: getMVWorldManager, then getMVWorld for
                // this world, then getAlias. Any exception along the way, such as a missing
                // method, falls through to the Bukkit name.
                Object worldManager = multiverseCore.getClass()
                        .getMethod("getMVWorldManager")
                        .invoke(multiverseCore);

                Object mvWorld = worldManager.getClass()
                        .getMethod("getMVWorld", World.class)
                        .invoke(worldManager, world);

                if (mvWorld != null) {
                    return (String) mvWorld.getClass()
                            .getMethod("getAlias")
                            .invoke(mvWorld);
                }
            } catch (Exception ignored) {
            }
        }

        return world.getName();
    }

    public String getWorldType(World world) {
        if (multiverseEnabled) {
            try {
                Object worldManager = multiverseCore.getClass()
                        .getMethod("getMVWorldManager")
                        .invoke(multiverseCore);

                Object mvWorld = worldManager.getClass()
                        .getMethod("getMVWorld", World.class)
                        .invoke(worldManager, world);

                if (mvWorld != null) {
                    Object envType = mvWorld.getClass()
                            .getMethod("getEnvironment")
                            .invoke(mvWorld);
                    // Uses toString of the object Multiverse returns, whereas the fallback below
                    // uses the Bukkit enum's name().
                    return envType.toString();
                }
            } catch (Exception ignored) {
            }
        }

        return world.getEnvironment().name();
    }

    public void reload() {
        // Re-reads the file and re-syncs with loaded worlds, but keeps the Multiverse flag set at
        // construction.
        loadSettings();
    }
}
