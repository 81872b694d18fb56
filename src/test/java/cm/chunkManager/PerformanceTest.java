package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

public class PerformanceTest extends StandinTest {

    @Test
    void slowTicksTurnMaintenanceModeOnHalvingTheRadiusAndOffAgain() throws IOException {
        start(NO_COOLDOWN + "chunk-loading:\n  max-loads-per-cycle: 100\n");
        plugin.getWorldSettingsManager().updateRadius("world", 6);
        assertTrue(run("lag 60", "wait 100").contains("[ChunkManager] Entering maintenance mode"));
        assertTrue(plugin.isMaintenanceMode());

        String stats = run("join Steve", "wait 41", "as Steve cm", "wait 2", "click Steve 10", "wait 2", "look Steve");
        assertTrue(slot(stats, 31).contains("Maintenance Mode"), stats);
        Matcher tps = Pattern.compile("TPS: ([\\d.]+)/20.0 \\| Tick Time: ([\\d.]+)ms").matcher(slot(stats, 20));
        assertTrue(tps.find(), stats);
        assertEquals(1000, Double.parseDouble(tps.group(1)) * Double.parseDouble(tps.group(2)), 5);
        assertTrue(loaded("world").contains("3,0") && !loaded("world").contains("4,0"));

        assertTrue(run("lag 0", "wait 100").contains("[ChunkManager] Leaving maintenance mode"));
        assertFalse(plugin.isMaintenanceMode());
    }
}
