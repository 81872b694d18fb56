/*
 * Checks entity limiting and cost tracking on a single chunk after waits of 100 ticks, which span
 * an upkeep run. The count helper filters the entities of chunk 5,5 by kind.
 */
package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import cm.chunkManager.components.ChunkCostTracker.ChunkCost;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Predicate;

import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.junit.jupiter.api.Test;

public class EntityTest extends StandinTest {

    private long count(Predicate<Entity> kind) {
        return Arrays.stream(entities("world", 5, 5)).filter(kind).count();
    }

    @Test
    void excessEntitiesAreCulledPerChunk() throws IOException {
        start(null);
        run("spawn world 5 5 ZOMBIE 45", "spawn world 5 5 ITEM 55", "wait 100");
        // 45 zombies are cut to 40 and 55 items to 50, so only the excess over those caps is
        // removed.
        assertEquals(40, count(e -> e instanceof Monster));
        assertEquals(50, count(e -> e instanceof Item));
    }

    @Test
    void limiterKeepsPlayersNamedAndEquippedStandsOverTheTotal() throws IOException {
        start(null);
        run("join Steve world 88 64 88", "spawn world 5 5 ZOMBIE 45 Bob", "spawn world 5 5 ARMOR_STAND 1 equipped",
                "spawn world 5 5 COW 40", "spawn world 5 5 ITEM 50", "spawn world 5 5 ZOMBIE 40", "wait 100");
        // Named zombies, the equipped armor stand and the player are kept. Only unnamed zombies
        // are culled, from 40 down to 10, while the 40 cows and 50 items stay at 90.
        assertEquals(45, count(e -> e instanceof Monster && e.getCustomName() != null));
        assertEquals(1, count(e -> e instanceof ArmorStand));
        assertEquals(10, count(e -> e instanceof Monster && e.getCustomName() == null));
        assertEquals(90, count(e -> e instanceof Animals || e instanceof Item));
    }

    @Test
    void costsFollowEntitiesAndTileEntities() throws IOException {
        start(null);
        run("spawn world 1 1 ZOMBIE 3", "spawn world 1 1 CHEST 2", "wait 100");
        ChunkCost cost = plugin.getCostTracker().getCost("world", 1, 1);
        assertEquals(3, cost.entityCount);
        assertEquals(2, cost.tileEntityCount);
        // Three entities and two tile entities score 16.0, and two more zombies raise it to 20.0.
        // That fits 2 per entity and 5 per tile entity: 3*2 + 2*5 = 16 and 5*2 + 2*5 = 20.
        assertEquals(16.0, cost.costScore);
        run("spawn world 1 1 ZOMBIE 2", "wait 100");
        assertEquals(20.0, plugin.getCostTracker().getCost("world", 1, 1).costScore);
    }
}
