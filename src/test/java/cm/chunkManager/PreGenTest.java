package cm.chunkManager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

public class PreGenTest extends StandinTest {

    @Test
    void pregenCoversTheSquareOnceSkippingLoadedChunks() throws IOException {
        start(null);
        run("join Steve");
        assertTrue(run("as Steve cm pregen 5").contains("[Steve] Pre-generating 121 chunks in world."));
        assertTrue(run("as Steve cm pregen 2").contains("already running"));
        assertTrue(run("as Steve cm pregen status").contains("[Steve] Pre-generation in world: "));

        String out = run("wait 35");
        assertTrue(out.contains("[Steve] (action bar) Pre-generation in world: "), out);
        assertTrue(out.contains("[Steve] Pre-generation of world complete: 96 chunks generated."), out);
        assertTrue(loaded("world").containsAll(square(0, 0, 5)));
        assertFalse(loaded("world").contains("6,0"));
    }

    @Test
    void pregenRefusesBadRadiusAndCanStop() throws IOException {
        start(null);
        run("join Steve");
        assertTrue(run("as Steve cm pregen 0").contains("Radius must be between 1 and 500."));
        assertTrue(run("as Steve cm pregen x").contains("Usage: /cm pregen"));
        run("as Steve cm pregen 20");
        assertTrue(run("as Steve cm pregen stop").contains("[Steve] Pre-generation stopped: 0/1681 chunks."));
    }

    @Test
    void pregenWaitsWhileTicksAreSlow() throws IOException {
        start(null);
        run("join Steve", "lag 100", "wait 20", "as Steve cm pregen 3", "wait 10");
        assertTrue(run("as Steve cm pregen status").contains("0% (0 generated, 0 skipped of 49)"));
        assertTrue(run("lag 0", "wait 40").contains("Pre-generation of world complete"));
    }
}
