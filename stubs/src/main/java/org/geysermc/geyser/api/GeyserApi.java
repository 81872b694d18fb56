// Stand-in for the Geyser API (org.geysermc.geyser.api.GeyserApi), for building and running ChunkManager without a server.
package org.geysermc.geyser.api;

import java.util.UUID;

import org.bukkit.Bukkit;

public interface GeyserApi {
    /** The "Geyser-Spigot" plugin of the running stand-in server. */
    static GeyserApi api() {
        return (GeyserApi) Bukkit.getPluginManager().getPlugin("Geyser-Spigot");
    }

    boolean isBedrockPlayer(UUID uuid);
}
