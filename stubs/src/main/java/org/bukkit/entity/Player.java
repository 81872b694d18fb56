// Stand-in for the Bukkit API (org.bukkit.entity.Player), for building and running ChunkManager without a server.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;

public interface Player extends HumanEntity {
    int getPing();

    boolean isOnline();

    /** Fires PlayerTeleportEvent (cause PLUGIN), then moves unless cancelled. */
    boolean teleport(Location location);

    Spigot spigot();

    void playSound(Location location, Sound sound, float volume, float pitch);

    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
