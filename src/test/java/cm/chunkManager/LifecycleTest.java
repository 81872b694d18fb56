/*
 * Covers the files written at start, saving the heat map at shutdown, the gc and reload
 * subcommands, and the short replies for console senders and bad arguments.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

public class LifecycleTest extends StandinTest {

    @Test
    void enableWritesItsFilesAndDisableSavesTheHeatMap() throws IOException {
        start(null);
        assertTrue(read("config.yml").contains("max-loads-per-cycle"));
        assertTrue(read("messages.yml").contains("pregen-complete"));
        YamlConfiguration worlds = YamlConfiguration.loadConfiguration(file("worlds.yml"));
        assertEquals(10, worlds.getInt("worlds.world.priority"));
        assertEquals(2, worlds.getInt("worlds.world_nether.chunk-radius"));
        assertEquals(2, worlds.getInt("worlds.world_the_end.priority"));

        run("join Steve", "wait 20");
        // heatmap.yml does not exist after 20 ticks of running. Only server shutdown writes it,
        // with a positive entry count.
        assertFalse(file("heatmap.yml").exists());
        server.shutdown();
        assertTrue(YamlConfiguration.loadConfiguration(file("heatmap.yml")).getInt("meta.count") > 0);
    }

    @Test
    void gcReportsBeforeAfterAndFreed() throws IOException {
        start(null);
        // The pattern accepts digits with either dot or comma separators, since the number format
        // follows the default locale.
        assertTrue(run("cm gc", "wait 20").matches("(?s).*Garbage collection: [\\d.,]+ MB -> [\\d.,]+ MB \\(freed [\\d.,]+ MB\\).*"));
    }

    @Test
    void reloadReadsEveryFileAgain() throws IOException {
        start(null);
        run("join Steve", "wait 20");
        write("messages.yml", read("messages.yml").replace("ChunkManager configuration reloaded.", "Reloaded!"));
        write("worlds.yml", read("worlds.yml").replace("chunk-radius: 3", "chunk-radius: 6"));
        // Raising the cold threshold to 1000 should make every tracked chunk cold after reload.
        // coldChunks is 0 beforehand, so the change can only come from the reload.
        write("config.yml", read("config.yml").replace("cold-threshold: 1.0", "cold-threshold: 1000.0")
                .replace("blacklisted-worlds: []", "blacklisted-worlds: [world_the_end]"));
        assertEquals(0L, plugin.getSmartUnloader().getHeatMapStats().get("coldChunks"));

        assertTrue(run("cm reload").contains("Reloaded!"));
        assertEquals(6, plugin.getWorldSettingsManager().getSettings("world").chunkRadius);
        Map<String, Object> heat = plugin.getSmartUnloader().getHeatMapStats();
        // totalChunks is an Integer and coldChunks a Long in the stats map, hence the conversion
        // before comparing.
        assertEquals(((Integer) heat.get("totalChunks")).longValue(), heat.get("coldChunks"));
        World end = server.getWorld("world_the_end");
        assertTrue(plugin.isWorldBlacklisted(end));
    }

    @Test
    void consoleAndBadArgumentsGetShortMessages() throws IOException {
        start(null);
        assertTrue(run("cm").contains("only be used by a player"));
        // With a parsable radius, the console reaches the player-only reply. Without one, it gets
        // the pregen usage message first.
        assertTrue(run("cm pregen 3").contains("only be used by a player"));
        assertTrue(run("cm pregen").contains("Usage: /cm pregen"));
        assertTrue(run("cm nothing").contains("Usage: /cm"));
        assertTrue(run("cm pregen status").contains("No pre-generation is running."));
    }
}
