package cm.chunkManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Runs ChunkManager (target/classes) in the stand-in server, driven by console lines.
 */
public abstract class StandinTest {
    static final String NO_COOLDOWN = "gui:\n  cooldown: 0\n";

    @TempDir
    File dir;
    StandinServer server;
    ChunkManager plugin;

    /** Starts the server; config (if any) is written as plugins/ChunkManager/config.yml first. */
    void start(String config) throws IOException {
        if (config != null) write("config.yml", config);
        server = StandinServer.start(dir, false, (PrintStream) null, new File("target/classes"));
        plugin = (ChunkManager) server.getPluginManager().getPlugin("ChunkManager");
    }

    void restart() throws IOException {
        server.shutdown();
        start(null);
    }

    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** The line of `look` output for a slot. */
    String slot(String look, int slot) {
        for (String line : look.split("\n")) {
            if (line.startsWith(slot + ": ")) return line;
        }
        return "";
    }

    Set<String> loaded(String world) {
        return chunkList(world, " loaded:");
    }

    Set<String> ticketed(String world) {
        return chunkList(world, " ticketed:");
    }

    private Set<String> chunkList(String world, String kind) {
        for (String line : run("chunks " + world).split("\n")) {
            if (line.startsWith(world + ": ") && line.contains(kind)) {
                String list = line.substring(line.indexOf(kind) + kind.length()).trim();
                return list.isEmpty() ? Set.of() : Set.of(list.split(" "));
            }
        }
        throw new AssertionError("no chunk list for " + world);
    }

    static Set<String> square(int cx, int cz, int radius) {
        Set<String> chunks = new HashSet<>();
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) chunks.add(x + "," + z);
        }
        return chunks;
    }

    Entity[] entities(String world, int cx, int cz) {
        return Bukkit.getWorld(world).getChunkAt(cx, cz).getEntities();
    }

    File file(String name) {
        return new File(dir, "plugins/ChunkManager/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }

    void write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), text);
    }

    @AfterEach
    void stop() {
        if (server != null) server.shutdown();
    }
}
