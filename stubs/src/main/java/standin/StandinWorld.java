// Stand-in server for ChunkManager: an in-memory org.bukkit.World holding its chunks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;

final class StandinWorld implements World {
    final StandinServer server;
    private final String name;
    private final Environment environment;
    /** Every chunk ever touched, kept forever. */
    final Map<Long, StandinChunk> chunks = new ConcurrentHashMap<>();

    StandinWorld(StandinServer server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        this.environment = environment;
    }

    StandinChunk chunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new StandinChunk(this, x, z));
    }

    /** Loads the chunk if needed, firing ChunkLoadEvent on the calling thread. */
    StandinChunk load(int x, int z) {
        StandinChunk c = chunk(x, z);
        boolean fresh;
        synchronized (c) {
            if (c.loaded) {
                return c;
            }
            c.loaded = true;
            fresh = !c.everLoaded;
            c.everLoaded = true;
        }
        server.events.callEvent(new ChunkLoadEvent(c, fresh));
        return c;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        StandinChunk c = chunks.get(((long) x << 32) | (z & 0xFFFFFFFFL));
        return c != null && c.loaded;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return load(x, z);
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(c -> c.loaded).toArray(Chunk[]::new);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (StandinPlayer p : server.players) {
            if (p.getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StandinChunk c : chunks.values()) {
            if (c.loaded) {
                out.addAll(c.entities);
            }
        }
        out.addAll(getPlayers());
        return out;
    }

    @Override
    public Location getSpawnLocation() {
        // Always the fixed point (0, 64, 0) in this stub, unlike Bukkit, where each world keeps
        // its own spawn point, which can be changed.
        return new Location(this, 0, 64, 0);
    }

    /** Flat everywhere: the ground under the spawn. */
    @Override
    public int getHighestBlockYAt(int x, int z) {
        // A fixed 63 whatever the column, unlike Bukkit, which looks up the actual terrain at that
        // x and z.
        return 63;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
