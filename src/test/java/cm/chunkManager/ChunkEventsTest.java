/*
 * Checks that each kind of chunk event reaches both a Bukkit listener registered under another
 * plugin and the event manager's own per-type callbacks. Before start, a heat map entry for chunk
 * 10,0 is written. The test then spawns a cow there and 45 zombies in chunk 1,1, moves a player
 * across chunks, and waits 100 ticks so that load, unload, optimization and heat events all have a
 * chance to fire.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.events.ChunkEventManager.ChunkEventType;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

public class ChunkEventsTest extends StandinTest {

    /** A listener of another plugin. */
    public static class Recorder implements Listener {
        /**
         * A thread-safe list, because chunk loads complete asynchronously and their events may be
         * recorded from another thread.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onLoad(ChunkEventManager.ChunkLoadEvent event) {
            events.add("load");
        }

        @EventHandler
        public void onUnload(ChunkEventManager.ChunkUnloadEvent event) {
            events.add("unload " + event.getReason());
        }

        @EventHandler
        public void onOptimize(ChunkEventManager.ChunkOptimizationEvent event) {
            events.add("optimize " + event.getOptimizationType());
        }

        @EventHandler
        public void onHeat(ChunkEventManager.ChunkHeatChangeEvent event) {
            events.add("heat " + event.getReason());
        }
    }

    @Test
    void otherPluginsReceiveEachChunkEvent() throws IOException {
        write("heatmap.yml", "chunks:\n  world_10_0: {heat: 0.0, lastAccess: 0, loadTime: 0, visits: 0}\n");
        start("chunk-loading:\n  unload-interval: 20\n");
        Recorder recorder = new Recorder();
        // Registered under the WorldGuard plugin, so delivery is checked for a listener that does
        // not belong to ChunkManager.
        server.getPluginManager().registerEvents(recorder, server.getPluginManager().getPlugin("WorldGuard"));
        List<ChunkEventType> callbacks = new CopyOnWriteArrayList<>();
        for (ChunkEventType type : ChunkEventType.values()) {
            plugin.getEventManager().registerListener(type, event -> callbacks.add(event.getEventType()));
        }

        run("join Steve", "spawn world 10 0 COW 1", "spawn world 1 1 ZOMBIE 45", "move Steve 40 64 8", "wait 100");
        // containsAll checks only that each event appeared; order and counts are not asserted.
        assertTrue(recorder.events.containsAll(List.of("load", "unload OPTIMIZATION", "optimize ENTITY_CLEANUP",
                "heat PLAYER_ACTIVITY")), recorder.events.toString());
        assertTrue(callbacks.containsAll(List.of(ChunkEventType.PRE_LOAD, ChunkEventType.PRE_UNLOAD,
                ChunkEventType.OPTIMIZATION_START, ChunkEventType.HEAT_CHANGE)));
    }
}
