// Stand-in server for ChunkManager: the console entry point (java -jar paper-standin-1.0.jar).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    /** Starts a realtime server in the current folder and runs standard input line by line; its end is "stop". */
    public static void main(String[] args) throws IOException {
        StandinServer server = StandinServer.start(new File("."), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null;) {
            server.run(line);
        }
        server.shutdown();
        System.exit(0);
    }
}
