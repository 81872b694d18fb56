// Stand-in for the Bukkit API (org.bukkit.event.HandlerList), for building and running ChunkManager without a server.
package org.bukkit.event;

/** Only an identity: the stand-in server keeps the registered handlers per HandlerList. */
public class HandlerList {
    public HandlerList() {
    }
}
