/*
 * Keeps a persisted set of chunk keys in world;x;z form, filled from frozen.yml at construction
 * before each stored chunk is requested asynchronously. freeze, unfreeze and clear rewrite the
 * whole file after changing the set; isFrozen and getFrozenChunks only read it.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Sistema que permite "congelar" chunks especificos.
 * Os chunks congelados sao carregados ao congelar e ao iniciar.
 * A lista e salva em um arquivo YAML.
 */
public class ChunkFreezer {

    private final ChunkManager plugin;
    private final File dataFile;
    private final Set<String> frozenChunks;

    public ChunkFreezer(ChunkManager plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "frozen.yml");
        this.frozenChunks = ConcurrentHashMap.newKeySet();

        load();
        keepFrozenLoaded();
    }

    public boolean freeze(String world, int x, int z) {
        String key = world + ";" + x + ";" + z;
        // add returns false for a key already present, so a repeated freeze neither rewrites the
        // file nor requests the chunk again.
        if (frozenChunks.add(key)) {
            save();
            World w = Bukkit.getWorld(world);
            // For a world not loaded now the key is still saved, and its chunk is next requested
            // only when a new instance runs keepFrozenLoaded.
            if (w != null) ChunkUtils.getChunkAtAsync(w, x, z, plugin);
            return true;
        }
        return false;
    }

    public boolean unfreeze(String world, int x, int z) {
        String key = world + ";" + x + ";" + z;
        if (frozenChunks.remove(key)) {
            save();
            return true;
        }
        return false;
    }

    public boolean isFrozen(String world, int x, int z) {
        return frozenChunks.contains(world + ";" + x + ";" + z);
    }

    public Set<String> getFrozenChunks() {
        return Set.copyOf(frozenChunks);
    }

    public int clear() {
        int count = frozenChunks.size();
        frozenChunks.clear();
        save();
        return count;
    }

    private void keepFrozenLoaded() {
        for (String key : frozenChunks) {
            String[] parts = key.split(";");
            // A world name containing ';' splits into more than three parts, so its key is skipped
            // here even though freeze stored it.
            if (parts.length != 3) continue;
            World world = Bukkit.getWorld(parts[0]);
            if (world == null) continue;
            int x = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            ChunkUtils.getChunkAtAsync(world, x, z, plugin);
        }
    }

    private void load() {
        if (!dataFile.exists()) return;
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        frozenChunks.addAll(data.getStringList("frozen"));
        if (!frozenChunks.isEmpty()) {
            plugin.getLogger().info("Loaded " + frozenChunks.size() + " frozen chunks");
        }
    }

    private void save() {
        YamlConfiguration data = new YamlConfiguration();
        data.set("frozen", new ArrayList<>(frozenChunks));
        try {
            // The file is replaced by the full set each time; a write failure is only logged, so
            // the file can lag behind memory until the next successful save.
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save frozen chunks: " + e.getMessage());
        }
    }
}
