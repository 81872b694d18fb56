// Stand-in for the Bukkit API (org.bukkit.entity.Entity), for building and running ChunkManager without a server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    String getCustomName();

    boolean isDead();

    void remove();

    UUID getUniqueId();
}
