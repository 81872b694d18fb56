// Stand-in for the Bukkit API (org.bukkit.command.CommandSender), for building and running ChunkManager without a server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
