// Stand-in server for ChunkManager: the "Geyser-Spigot" plugin, also the GeyserApi instance (public for reflection).
package standin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.api.GeyserApi;

public class GeyserPlugin extends JavaPlugin implements GeyserApi {
    /** True for a player joined with "bedrock" on the running server. */
    @Override
    public boolean isBedrockPlayer(UUID uuid) {
        return Bukkit.getPlayer(uuid) instanceof StandinPlayer p && p.bedrock;
    }
}
