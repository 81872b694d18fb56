// Stand-in server for ChunkManager: an in-memory org.bukkit.Chunk (entities, tile entities, plugin tickets).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.Plugin;

final class StandinChunk implements Chunk {
    final StandinWorld world;
    final int x;
    final int z;
    final List<Entity> entities = new CopyOnWriteArrayList<>();
    final List<BlockState> tiles = new CopyOnWriteArrayList<>();
    final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();
    volatile boolean loaded;
    boolean everLoaded;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    /** Its entities plus the players standing in it. */
    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        for (StandinPlayer p : world.server.players) {
            if (p.getWorld() == world && p.chunkX() == x && p.chunkZ() == z) {
                out.add(p);
            }
        }
        return out.toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        return tiles.toArray(new BlockState[0]);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean unload() {
        return unload(true);
    }

    /** Refused (false, no event) while ticketed or within a player's view distance. */
    @Override
    public boolean unload(boolean save) {
        if (!loaded) {
            return true;
        }
        if (!tickets.isEmpty() || world.server.nearPlayer(this)) {
            return false;
        }
        world.server.events.callEvent(new ChunkUnloadEvent(this, save));
        loaded = false;
        return true;
    }

    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        boolean added = tickets.add(plugin);
        world.load(x, z);
        return added;
    }

    @Override
    public boolean removePluginChunkTicket(Plugin plugin) {
        return tickets.remove(plugin);
    }

    @Override
    public String toString() {
        return "Chunk{" + world.getName() + " " + x + "," + z + "}";
    }
}
