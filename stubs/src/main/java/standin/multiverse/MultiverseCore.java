// Stand-in server for ChunkManager: the "Multiverse-Core" plugin, reached by ChunkManager only by reflection.
package standin.multiverse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class MultiverseCore extends JavaPlugin {
    private final Map<String, String> aliases = new ConcurrentHashMap<>();

    public WorldManager getMVWorldManager() {
        return new WorldManager();
    }

    /** Set by the console's alias line. */
    public void setAlias(String world, String alias) {
        aliases.put(world, alias);
    }

    public class WorldManager {
        public MVWorld getMVWorld(World world) {
            return world == null ? null : new MVWorld(world);
        }
    }

    public class MVWorld {
        private final World world;

        MVWorld(World world) {
            this.world = world;
        }

        /** The alias, else the world name. */
        public String getAlias() {
            return aliases.getOrDefault(world.getName(), world.getName());
        }

        public World.Environment getEnvironment() {
            return world.getEnvironment();
        }
    }
}
