// Stand-in for the Bukkit API (org.bukkit.Server), for building and running ChunkManager without a server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    List<World> getWorlds();

    World getWorld(String name);

    PluginManager getPluginManager();

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    boolean isPrimaryThread();

    BukkitScheduler getScheduler();

    Inventory createInventory(InventoryHolder owner, int size, String title);
}
