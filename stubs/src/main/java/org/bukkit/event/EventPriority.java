// Stand-in for the Bukkit API (org.bukkit.event.EventPriority), for building and running ChunkManager without a server.
package org.bukkit.event;

/** Handlers run from NORMAL to MONITOR. */
public enum EventPriority { NORMAL, HIGHEST, MONITOR }
