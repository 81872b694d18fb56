/*
 * Keeps chunks loaded for a limited time by recording one ticket per chunk. When Chunk exposes
 * plugin chunk ticket methods, it adds and removes them through reflection. Those methods are
 * looked up once and cached in static fields shared by all instances. addTicket and removeTicket
 * update a map keyed by "world:x:z" and load the chunk asynchronously before calling the ticket
 * method. A repeating global timer drops expired tickets and releases their server tickets.
 * shutdown cancels the timer, releases tickets on loaded chunks and rejects later adds.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkTicketManager {
	private final JavaPlugin plugin;
	/**
	 * One entry per chunk; adding again replaces the reason and expiry.
	 */
	private final Map<String,TicketData> tickets;
	/**
	 * Only shutdown sets this to false, and nothing sets it back.
	 */
	private volatile boolean enabled;
	private Scheduler.Handle cleanupHandle;

	// Reflection caching for ticket API
	private static Method addTicketMethod;
	private static Method removeTicketMethod;
	/**
	 * Static, so the lookup runs once no matter how many managers are built.
	 */
	private static boolean ticketApiChecked = false;
	private static boolean ticketApiAvailable = false;

	public static class TicketData {
		public final String world;
		public final int cx, cz;
		public final String reason;
		public final long expiry;
		public final long createdAt;

		public TicketData(String world, int cx, int cz, String reason, long durationMs) {
			this.world = world;
			this.cx = cx;
			this.cz = cz;
			this.reason = reason;
			this.createdAt = System.currentTimeMillis();
			// A duration of 30000 expires 30 seconds after creation. A zero or negative duration
			// is expired at once, because isExpired uses >=.
			this.expiry = createdAt + durationMs;
		}

		public boolean isExpired() {
			return System.currentTimeMillis() >= expiry;
		}
	}

	public ChunkTicketManager(JavaPlugin plugin) {
		this.plugin = plugin;
		this.tickets = new ConcurrentHashMap<>();
		this.enabled = true;

		// Check ticket API once during construction
		checkTicketApi();
		startCleanup();
	}

	private void checkTicketApi() {
		if(ticketApiChecked)
			return;

		// Slow path: initialize reflection
		ticketApiChecked = true;
		try {
			addTicketMethod = Chunk.class.getMethod("addPluginChunkTicket", Plugin.class);
			removeTicketMethod = Chunk.class.getMethod("removePluginChunkTicket", Plugin.class);
			// Both methods must resolve; if either lookup throws, the fallback path is used.
			ticketApiAvailable = true;
		} catch(NoSuchMethodException e) {
			// API not available, will use fallback approach
			ticketApiAvailable = false;
		}
	}

	private void startCleanup() {
		cleanupHandle = Scheduler.runGlobalTimer(plugin, this::cleanup, 200L, 200L);
	}

	public void addTicket(World world, int cx, int cz, String reason, long durationMs) {
		if(!enabled)
			return;

		String key = ticketKey(world.getName(), cx, cz);
		// Recorded before any loading, so hasTicket is true even before the chunk arrives.
		tickets.put(key, new TicketData(world.getName(), cx, cz, reason, durationMs));

		if(ticketApiAvailable) {
			// Use the plugin chunk ticket API with cached reflection
			ChunkUtils.getChunkAtAsync(world, cx, cz, plugin).thenAccept(chunk -> {
				try {
					addTicketMethod.invoke(chunk, plugin);
				} catch(Exception e) {
					// Silently ignore API call failures
				}
			});
		} else {
			// Fallback: just load the chunk
			ChunkUtils.getChunkAtAsync(world, cx, cz, plugin);
		}
	}

	public void removeTicket(World world, int cx, int cz) {
		String key = ticketKey(world.getName(), cx, cz);
		TicketData data = tickets.remove(key);

		// Nothing is sent to the server for chunks not recorded here.
		if(data == null)
			return;

		if(ticketApiAvailable) {
			// The chunk is loaded, if needed, just to remove its ticket.
			ChunkUtils.getChunkAtAsync(world, cx, cz, plugin).thenAccept(chunk -> {
				try {
					removeTicketMethod.invoke(chunk, plugin);
				} catch(Exception e) {
					// Silently ignore API call failures
				}
			});
		}
	}

	public boolean hasTicket(String worldName, int cx, int cz) {
		String key = ticketKey(worldName, cx, cz);
		TicketData data = tickets.get(key);
		// Expired entries not yet cleaned up count as absent.
		return data != null && !data.isExpired();
	}

	public void cleanup() {
		tickets.entrySet().removeIf(entry -> {
			TicketData data = entry.getValue();
			if(!data.isExpired())
				return false;

			// Remove the ticket
			if(ticketApiAvailable) {
				// If the world is no longer found, the entry is dropped without a server call.
				World world = Bukkit.getWorld(data.world);
				if(world != null) {
					ChunkUtils.getChunkAtAsync(world, data.cx, data.cz, plugin).thenAccept(chunk -> {
						try {
							removeTicketMethod.invoke(chunk, plugin);
						} catch(Exception e) {
							// Silently ignore
						}
					});
				}
			}
			return true;
		});
	}

	public int getActiveTicketCount() {
		return (int) tickets.values().stream().filter(t -> !t.isExpired()).count();
	}

	public void shutdown() {
		if(cleanupHandle != null)
			cleanupHandle.cancel();

		// Remove all active tickets
		for(Map.Entry<String,TicketData> entry : tickets.entrySet()) {
			TicketData data = entry.getValue();

			if(ticketApiAvailable) {
				World world = Bukkit.getWorld(data.world);
				// Only chunks already loaded are released, synchronously, so shutdown starts no
				// new loads.
				if(world != null && world.isChunkLoaded(data.cx, data.cz)) {
					try {
						Chunk chunk = world.getChunkAt(data.cx, data.cz);
						removeTicketMethod.invoke(chunk, plugin);
					} catch(Exception e) {
						// Silently ignore
					}
				}
			}
		}

		tickets.clear();
		enabled = false;
	}

	private String ticketKey(String worldName, int cx, int cz) {
		// Example key: "world:3:-2".
		return worldName + ":" + cx + ":" + cz;
	}
}
