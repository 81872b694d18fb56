// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitTask), for building and running ChunkManager without a server.
package org.bukkit.scheduler;

public interface BukkitTask {
    boolean isCancelled();

    void cancel();
}
