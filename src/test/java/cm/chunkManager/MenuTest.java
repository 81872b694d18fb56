/*
 * Drives the inventory menus by clicking slots and reading the rendered screen. It checks
 * navigation and click cancelling, live statistics, the analyzer and its off switch, frozen chunk
 * paging and persistence, and the top chunks list with its teleport. It also covers feature
 * toggles and their persistence, world setting edits and bounds, and the border visualizer.
 * openFeatures and openWorld both go through the main menu's Settings slot 16. FEATURES maps each
 * toggle slot on the features screen to its key under features in config.yml.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Monster;
import org.junit.jupiter.api.Test;

public class MenuTest extends StandinTest {

    /**
     * Insertion order is kept, so the toggles are clicked and checked in slot order.
     */
    private static final Map<Integer, String> FEATURES = new LinkedHashMap<>();

    static {
        FEATURES.put(10, "entity-limiter");
        FEATURES.put(12, "tps-throttle");
        FEATURES.put(14, "load-priority");
        FEATURES.put(16, "chunk-tickets");
        FEATURES.put(20, "teleport-preload");
        FEATURES.put(22, "portal-preload");
        FEATURES.put(24, "adaptive-loading");
        FEATURES.put(30, "geyser-detection");
        FEATURES.put(32, "chunk-cost");
    }

    private String openFeatures() {
        // Main menu, then Settings at slot 16, then the features screen at slot 11, and finally
        // the rendered screen.
        return run("as Steve cm", "wait 2", "click Steve 16", "wait 2", "click Steve 11", "wait 2", "look Steve");
    }

    private String openWorld(String world) {
        run("as Steve cm", "wait 2", "click Steve 16", "wait 2", "click Steve 15", "wait 2");
        // World buttons start at slot 10 in the order world, world_nether, world_the_end, so
        // world_nether is slot 11.
        return run("click Steve " + (10 + List.of("world", "world_nether", "world_the_end").indexOf(world)), "wait 2");
    }

    private long zombies(int cx, int cz) {
        return java.util.Arrays.stream(entities("world", cx, cz)).filter(e -> e instanceof Monster).count();
    }

    @Test
    void mainMenuLinksEveryScreenAndEscapeReleasesClicks() throws IOException {
        start(NO_COOLDOWN);
        String menu = run("join Steve", "as Steve cm", "wait 2", "look Steve");
        for (String item : List.of("10: CLOCK Stats", "11: AMETHYST_SHARD Analyzer", "12: ICE Frozen Chunks",
                "14: GOLD_BLOCK Top Chunks", "16: COMPARATOR Settings", "22: BARRIER Close")) {
            assertTrue(menu.contains(item), item);
        }
        Map<Integer, String> screens = Map.of(10, "Performance", 11, "Analyzer", 12, "Frozen Chunks",
                14, "Top Chunks", 16, "Settings");
        for (Map.Entry<Integer, String> screen : screens.entrySet()) {
            // Both the click that opens a screen and a click on its slot 4 must be cancelled, so
            // no item can be taken out.
            String out = run("click Steve " + screen.getKey(), "click Steve 4", "wait 2", "look Steve");
            assertTrue(out.contains("click " + screen.getKey() + ": cancelled") && out.contains("click 4: cancelled"));
            assertTrue(out.contains("title: \u00BB " + screen.getValue()), out);
            // The Settings screen has its back button at slot 18; the other screens use slot 45.
            int back = screen.getKey() == 16 ? 18 : 45;
            assertTrue(run("click Steve " + back, "wait 2", "look Steve").contains("title: \u00BB ChunkManager"));
        }
        // After Close at slot 22, clicks are no longer cancelled. The same holds after the
        // inventory is closed directly, so the menu lets go of the player either way.
        assertTrue(run("click Steve 22", "wait 2", "click Steve 3").contains("click 3: allowed"));

        run("as Steve cm", "wait 2", "close Steve", "wait 3");
        assertTrue(run("click Steve 3").contains("click 3: allowed"));
    }

    @Test
    void statsShowLiveFiguresAndRefreshWhileOpen() throws IOException {
        start(NO_COOLDOWN);
        String out = run("join Steve", "as Steve cm", "wait 2", "click Steve 10", "wait 2", "look Steve");
        for (String figure : List.of("TPS: ", "Tick Time: ", "Usage: ", "Queue: ", "Kept Loaded: ", "Players: 1",
                "Radius: 5", "38: NETHERRACK world_nether | \"\" | Chunks: 0 | Entities: 0")) {
            assertTrue(out.contains(figure), figure);
        }
        // Slot 37 shows the overworld's entity count. The joined player makes it 1, and three cows
        // make it 4 within 25 ticks without reopening the screen.
        assertTrue(slot(out, 37).endsWith("Entities: 1"));
        out = run("spawn world 0 0 COW 3", "wait 25", "look Steve");
        assertTrue(slot(out, 37).endsWith("Entities: 4"), out);
    }

    @Test
    void analyzerUsesRealCountsAndCanBeTurnedOff() throws IOException {
        start(NO_COOLDOWN);
        run("join Steve", "spawn world 0 0 ZOMBIE 3", "spawn world 0 0 COW 2", "spawn world 0 0 CHEST 1",
                "as Steve cm", "wait 2", "click Steve 11", "wait 2");
        String chunk = run("click Steve 13", "wait 3");
        assertTrue(chunk.contains("Mobs: 3 | Passive: 2") && chunk.contains("Tile Entities: 1"), chunk);
        // 3 mobs, 2 passive animals and 1 tile entity give a complexity of 20, which is rated LOW.
        assertTrue(chunk.contains("Complexity: 20 (LOW)"), chunk);
        String world = run("as Steve cm", "wait 2", "click Steve 11", "wait 2", "click Steve 28", "wait 3");
        assertTrue(world.contains("Total Mobs: 3") && world.contains("Tile Entities: 1"), world);

        write("config.yml", read("config.yml") + "advanced-features: false\n");
        String off = run("cm reload", "as Steve cm", "wait 2", "click Steve 11", "wait 2", "look Steve");
        // After a reload, the appended advanced-features: false replaces the analyzer with a
        // notice in slot 22.
        assertTrue(slot(off, 22).contains("Advanced Features Disabled"), off);
    }

    @Test
    void frozenChunksAreSavedPagedUnfrozenAndLoadedAtStart() throws IOException {
        start(NO_COOLDOWN);
        run("join Steve", "move Steve 40 64 40", "as Steve cm", "wait 2", "click Steve 12", "wait 2");
        // Block 40,40 lies in chunk 2,2. Clicking slot 49 freezes it, lists it in slot 9 and saves
        // it to frozen.yml as world;2;2.
        assertTrue(slot(run("click Steve 49", "look Steve"), 9).contains("FILLED_MAP world [2, 2]"));
        assertTrue(read("frozen.yml").contains("world;2;2"));

        for (int i = 0; i < 36; i++) plugin.getChunkFreezer().freeze("world", 100 + i, 100);
        String page = run("click Steve 45", "wait 2", "click Steve 12", "wait 2", "look Steve");
        // Adding 36 more frozen chunks exceeds one page, so there are two pages, with Next in slot
        // 50.
        assertTrue(page.contains("Page 1/2") && slot(page, 50).contains("Next"), page);
        assertTrue(run("click Steve 50", "look Steve").contains("Page 2/2"));
        // Clicking the first entry unfreezes it and leaves 36, and frozen.yml is rewritten to
        // match.
        assertTrue(run("click Steve 9", "look Steve").contains("Total: 36"));
        assertEquals(36, YamlConfiguration.loadConfiguration(file("frozen.yml")).getStringList("frozen").size());

        // After a restart, every chunk listed as frozen must be loaded again.
        restart();
        run("wait 2");
        for (String key : plugin.getChunkFreezer().getFrozenChunks()) {
            String[] parts = key.split(";");
            assertTrue(loaded(parts[0]).contains(parts[1] + "," + parts[2]), key);
        }
    }

    @Test
    void topChunksListTheCostliestAndTeleport() throws IOException {
        start(NO_COOLDOWN);
        assertTrue(slot(run("join Steve", "as Steve cmtop", "wait 2", "look Steve"), 22).contains("No data available"));
        String top = run("spawn world 2 2 ZOMBIE 4", "spawn world -2 1 CHEST 1", "wait 100", "as Steve cmtop", "wait 2", "look Steve");
        // Four zombies cost 8 and one chest costs 5, so chunk 2,2 ranks first and chunk -2,1
        // second.
        assertTrue(slot(top, 10).contains("#1 world | \"\" | Location: [2, 2] | Cost: 8"), top);
        assertTrue(slot(top, 11).contains("Location: [-2, 1] | Cost: 5"), top);

        // Clicking the first entry teleports the player into chunk 2,2.
        run("click Steve 10", "wait 1");
        Location location = server.getOnlinePlayers().iterator().next().getLocation();
        assertEquals(2, location.getBlockX() >> 4);
        assertEquals(2, location.getBlockZ() >> 4);
    }

    @Test
    void featureTogglesAreSavedAndTakeEffectAtOnce() throws IOException {
        start(NO_COOLDOWN);
        run("join Steve");
        String features = openFeatures();
        for (int slot : FEATURES.keySet()) assertTrue(slot(features, slot).contains("Status: ON"), features);
        // One click on each toggle turns it off, and the new value is in config.yml without any
        // reload.
        for (int slot : FEATURES.keySet()) run("click Steve " + slot);
        String off = run("look Steve");
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file("config.yml"));
        for (Map.Entry<Integer, String> feature : FEATURES.entrySet()) {
            assertTrue(slot(off, feature.getKey()).contains("Status: OFF"), off);
            assertFalse(cfg.getBoolean("features." + feature.getValue(), true), feature.getValue());
        }

        // With every feature off, all 45 zombies survive, the teleport adds no ticket and no cost
        // is tracked for chunk 1,1.
        run("close Steve", "spawn world 1 1 ZOMBIE 45", "tp Steve world 3200 64 0", "wait 100");
        assertEquals(45, zombies(1, 1));
        assertTrue(ticketed("world").isEmpty());
        assertNull(plugin.getCostTracker().getCost("world", 1, 1));
    }

    @Test
    void aToggleSurvivesReload() throws IOException {
        start(NO_COOLDOWN);
        run("join Steve");
        openFeatures();
        // The entity limiter, switched off just before the reload, stays off, because reload reads
        // the value that the click saved.
        run("click Steve 10", "cm reload", "close Steve", "spawn world 1 1 ZOMBIE 45", "wait 100");
        assertEquals(45, zombies(1, 1));
        assertTrue(slot(openFeatures(), 10).contains("Status: OFF"));
    }

    @Test
    void worldSettingsAreListedEditedAndSaved() throws IOException {
        start(NO_COOLDOWN);
        run("alias world Overworld", "join Steve", "as Steve cm", "wait 2", "click Steve 16", "wait 2", "click Steve 15", "wait 2");
        String worlds = run("look Steve");
        // The alias is shown in place of the overworld's name, and each world gets its own icon.
        assertTrue(slot(worlds, 10).contains("GRASS_BLOCK \u25CF Overworld"), worlds);
        assertTrue(slot(worlds, 11).contains("NETHERRACK \u25CF world_nether"));
        assertTrue(slot(worlds, 12).contains("END_STONE \u25CF world_the_end"));

        // Each click saves straight to worlds.yml. Radius and chunks per tick both end at 4, and
        // the world and its smart unloading are both disabled.
        String edit = run("click Steve 10", "wait 2", "click Steve 20", "click Steve 22 right", "click Steve 11",
                "click Steve 13", "look Steve");
        assertTrue(edit.contains("title: \u00BB Overworld"), edit);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("worlds.yml"));
        assertEquals(4, saved.getInt("worlds.world.chunk-radius"));
        assertEquals(4, saved.getInt("worlds.world.max-chunks-per-tick"));
        assertFalse(saved.getBoolean("worlds.world.enabled"));
        assertFalse(saved.getBoolean("worlds.world.smart-unloading"));
    }

    @Test
    void worldSettingsStayWithinTheirBounds() throws IOException {
        start(NO_COOLDOWN);
        run("join Steve");
        String edit = openWorld("world") + run("click Steve 30", "click Steve 24 right", "click Steve 24 right",
                "click Steve 24 right", "look Steve");
        // Values are clamped: priority stays at 10 after being raised, and safety radius stops at
        // 1 after three decreases.
        assertTrue(slot(edit, 30).contains("Value: 10") && slot(edit, 24).contains("Value: 1"), edit);
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(file("worlds.yml"));
        assertEquals(10, saved.getInt("worlds.world.priority"));
        assertEquals(1, saved.getInt("worlds.world.safety-radius"));
    }

    @Test
    void visualizeDrawsColouredBordersUntilToggledOff() throws IOException {
        start(null);
        run("join Steve");
        plugin.getChunkFreezer().freeze("world", 0, 0);
        assertTrue(run("as Steve cm visualize").contains("[Steve] Chunk borders shown."));
        String particles = run("wait 8", "look Steve");
        // With chunk 0,0 frozen, borders appear in two different colours. After toggling off and
        // waiting 16 ticks, no particles remain.
        assertTrue(particles.contains("0,255,255 x") && particles.contains("80,220,80 x"), particles);
        assertTrue(run("as Steve cm visualize").contains("[Steve] Chunk borders hidden."));
        assertTrue(run("wait 16", "look Steve").contains("particles: none"));
    }
}
