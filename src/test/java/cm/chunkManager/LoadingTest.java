/*
 * Checks loading behaviour by reading which chunks are loaded after given waits. It covers the
 * radius square and far unloading, world, ping and Bedrock radius tiers, nearest-first order, TPS
 * throttling, teleport and portal preloading, region activity kept to its own world, and movement
 * prediction.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class LoadingTest extends StandinTest {

    @Test
    void chunksNearPlayersAreLoadedAndKeptAndFarOnesUnloaded() throws IOException {
        start("chunk-loading:\n  unload-interval: 40\n");
        run("join Steve", "wait 80");
        // A radius of 3 around chunk 0,0 gives a 7 x 7 square, so 49 chunks are kept loaded and
        // chunk 4,0 lies outside it.
        assertTrue(loaded("world").containsAll(square(0, 0, 3)));
        assertFalse(loaded("world").contains("4,0"));
        assertEquals(49, plugin.getChunkCache().getKeepLoadedSize());

        run("tp Steve world 3200 64 0", "wait 60");
        // Block x 3200 is chunk 200, far from the old square, so chunk 0,0 is gone after the next
        // unload cycle.
        assertFalse(loaded("world").contains("0,0"));
    }

    @Test
    void radiusFollowsTheWorldPingTiersAndBedrock() throws IOException {
        start("chunk-loading:\n  max-loads-per-cycle: 500\n");
        plugin.getWorldSettingsManager().updateRadius("world", 5);
        // World radius 5. Slow at 150 ms ping reaches chunk 204 but not 205 from chunk 200, so
        // radius 4. Rock, a Bedrock player at chunk -200, also gets 4. Far at 400 ms does not
        // reach 0,203 from 0,200, so its radius is below 3.
        run("join Steve", "join Slow world 3200 64 0", "ping Slow 150", "join Rock world -3200 64 0 bedrock",
                "join Far world 0 64 3200", "ping Far 400", "wait 42");
        Set<String> loaded = loaded("world");
        assertTrue(loaded.contains("5,0"));
        assertTrue(loaded.contains("204,0") && !loaded.contains("205,0"));
        assertTrue(loaded.contains("-204,0") && !loaded.contains("-205,0"));
        assertFalse(loaded.contains("0,203"));

        plugin.getConfigManager().saveGeyserAutoDetect(false);
        run("wait 20");
        // Once detection is off, updatePlayer clears Rock's Bedrock flag, and the radius grows
        // enough to load chunk -205.
        assertTrue(loaded("world").contains("-205,0"));
    }

    @Test
    void nearestMissingChunksLoadFirst() throws IOException {
        start("chunk-loading:\n  max-loads-per-cycle: 1\n");
        run("join Steve", "wait 82");
        Set<String> added = new HashSet<>(loaded("world"));
        added.removeAll(square(0, 0, 2));
        // With one load per cycle, the only chunks added outside the 5 x 5 square are the four on
        // the axes at distance 3. These are the nearest ones outside it.
        assertEquals(Set.of("3,0", "-3,0", "0,3", "0,-3"), added);
    }

    @Test
    void loadsAreThrottledWhileTicksAreSlow() throws IOException {
        start(null);
        run("lag 100", "wait 19", "join Steve", "wait 2");
        // Ticks slowed by 100 ms shrink the load budget, so only 26 chunks are loaded two ticks
        // after the join.
        assertEquals(26, loaded("world").size());
    }

    @Test
    void teleportAndPortalDestinationsArePreloaded() throws IOException {
        start("preload:\n  teleport-radius: 4\n  portal-radius: 3\n");
        run("join Steve", "join Alex", "tp Steve world 3200 64 3200", "wait 2");
        assertTrue(loaded("world").containsAll(square(200, 200, 4)));
        // The destination chunk 200,200 is also held by a teleport ticket.
        assertTrue(ticketed("world").contains("200,200"));

        run("portal Alex nether", "portal Steve end", "wait 2");
        assertTrue(loaded("world_nether").containsAll(square(0, 0, 3)));
        assertTrue(loaded("world_the_end").containsAll(square(0, 0, 3)));
    }

    @Test
    void aHighlyActiveRegionIsPreloadedInItsOwnWorldOnly() throws IOException {
        start(null);
        run("join Steve world 8 64 8");
        for (int i = 0; i < 10; i++) run("move Steve " + (24 + i % 2 * 16) + " 64 8", "wait 1");
        // The eleventh chunk crossing makes region 0,0 highly active; its preload runs after the nether move
        run("move Steve 24 64 8", "tp Steve world_nether 24 64 8", "move Steve 40 64 8", "wait 5");
        assertTrue(loaded("world").contains("0,7"));
        assertFalse(loaded("world_nether").contains("0,7"));
    }

    @Test
    void movementIsPredictedAhead() throws IOException {
        start(null);
        run("join Steve world 0 64 8");
        for (int i = 1; i <= 6; i++) run("move Steve " + (i * 16) + " 64 8", "wait 20");
        // Walking east one chunk per second should lead prediction to load some chunk in row 0
        // beyond x 12.
        assertTrue(loaded("world").stream().anyMatch(c -> c.endsWith(",0") && Integer.parseInt(c.split(",")[0]) > 12));
    }
}
