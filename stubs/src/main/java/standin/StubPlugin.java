// Stand-in server for ChunkManager: the plugin entry registered for the stand-in WorldGuard.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

public class StubPlugin extends JavaPlugin {
}
