/*
 * Delivers chunk-related events along two paths: as Bukkit events through the plugin manager, and
 * to Consumer listeners registered per ChunkEventType. fireEvent sends each event to Bukkit first,
 * a step skipped entirely on Folia. On the primary thread the Bukkit call runs directly; otherwise
 * it is scheduled through Scheduler.runGlobal. The internal listeners for the event's type then
 * run on the caller's thread. Each nested event class fixes its type in its constructor, and the
 * fire helpers build and dispatch one of them.
 */
package cm.chunkManager.events;

import cm.chunkManager.utils.Scheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkEventManager {
    
    private final JavaPlugin plugin;
    /**
     * Holds a CopyOnWriteArrayList for every enum constant from construction on. Lookups therefore
     * never return null, and listeners can be added or removed while a dispatch iterates.
     */
    private final Map<ChunkEventType, List<Consumer<ChunkEvent>>> listeners;
    
    /**
     * The shown event classes produce only PRE_LOAD, PRE_UNLOAD, OPTIMIZATION_START and
     * HEAT_CHANGE; listeners on other types are reached only by events carrying those types.
     */
    public enum ChunkEventType {
        PRE_LOAD,
        POST_LOAD,
        PRE_UNLOAD,
        POST_UNLOAD,
        OPTIMIZATION_START,
        OPTIMIZATION_END,
        HEAT_CHANGE,
        PRIORITY_CHANGE,
        CACHE_HIT,
        CACHE_MISS,
        PREFETCH_SUCCESS,
        PREFETCH_FAIL
    }
    
    /**
     * Built with Event's no-argument constructor, so Bukkit treats every subclass as a synchronous
     * event that must be called on the primary thread.
     */
    public static abstract class ChunkEvent extends Event {
        protected final Chunk chunk;
        protected final ChunkEventType type;
        protected final long timestamp;
        protected final Map<String, Object> metadata;
        
        public ChunkEvent(Chunk chunk, ChunkEventType type) {
            this.chunk = chunk;
            this.type = type;
            // Stamped when the event object is built, not when it is dispatched, so a scheduled
            // Bukkit call sees this earlier time.
            this.timestamp = System.currentTimeMillis();
            // A plain mutable map that listeners can use to pass values to one another on the same
            // event instance.
            this.metadata = new HashMap<>();
        }
        
        public Chunk getChunk() {
            return chunk;
        }
        
        public ChunkEventType getEventType() {
            return type;
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public Map<String, Object> getMetadata() {
            return metadata;
        }
        
        public void setMetadata(String key, Object value) {
            metadata.put(key, value);
        }
    }
    
    public static class ChunkLoadEvent extends ChunkEvent implements Cancellable {
        /**
         * Bukkit finds handlers through a static getHandlerList on the event class, so each
         * concrete subclass keeps its own list.
         */
        private static final HandlerList HANDLERS = new HandlerList();
        
        private boolean cancelled = false;
        /**
         * Describes the load request itself and is separate from Event.isAsynchronous, which stays
         * false here.
         */
        private final boolean isAsync;
        private final Player requester;
        
        public ChunkLoadEvent(Chunk chunk, boolean isAsync, Player requester) {
            super(chunk, ChunkEventType.PRE_LOAD);
            this.isAsync = isAsync;
            this.requester = requester;
        }
        
        public boolean isAsync() {
            return isAsync;
        }
        
        public Player getRequester() {
            return requester;
        }
        
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        
        @Override
        public void setCancelled(boolean cancel) {
            // The flag is only stored on the event: fireEvent does not read it, and the internal
            // listeners still run after a Bukkit handler cancels.
            this.cancelled = cancel;
        }
        
        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }
        
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }
    
    public static class ChunkUnloadEvent extends ChunkEvent implements Cancellable {
        private static final HandlerList HANDLERS = new HandlerList();
        
        private boolean cancelled = false;
        private final UnloadReason reason;
        
        public enum UnloadReason {
            MANUAL,
            AUTOMATIC,
            OPTIMIZATION,
            MEMORY_PRESSURE,
            IDLE_TIMEOUT
        }
        
        public ChunkUnloadEvent(Chunk chunk, UnloadReason reason) {
            super(chunk, ChunkEventType.PRE_UNLOAD);
            this.reason = reason;
        }
        
        public UnloadReason getReason() {
            return reason;
        }
        
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        
        @Override
        public void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }
        
        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }
        
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }
    
    public static class ChunkOptimizationEvent extends ChunkEvent {
        private static final HandlerList HANDLERS = new HandlerList();
        
        private final OptimizationType optimizationType;
        private final int chunksAffected;
        private final double performanceGain;
        
        public enum OptimizationType {
            ENTITY_CLEANUP,
            TILE_ENTITY_OPTIMIZATION,
            LIGHT_RECALCULATION,
            MEMORY_COMPACTION,
            REGION_MERGE
        }
        
        public ChunkOptimizationEvent(Chunk chunk, OptimizationType type, int affected, double gain) {
            // Tagged OPTIMIZATION_START, so internal listeners must register for that type to
            // receive it.
            super(chunk, ChunkEventType.OPTIMIZATION_START);
            this.optimizationType = type;
            this.chunksAffected = affected;
            this.performanceGain = gain;
        }
        
        public OptimizationType getOptimizationType() {
            return optimizationType;
        }
        
        public int getChunksAffected() {
            return chunksAffected;
        }
        
        public double getPerformanceGain() {
            return performanceGain;
        }
        
        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }
        
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }
    
    public static class ChunkHeatChangeEvent extends ChunkEvent {
        private static final HandlerList HANDLERS = new HandlerList();
        
        private final double oldHeat;
        private final double newHeat;
        private final HeatChangeReason reason;
        
        public enum HeatChangeReason {
            PLAYER_ACTIVITY,
            ENTITY_SPAWN,
            REDSTONE_ACTIVITY,
            TIME_DECAY,
            MANUAL_ADJUSTMENT
        }
        
        public ChunkHeatChangeEvent(Chunk chunk, double oldHeat, double newHeat, HeatChangeReason reason) {
            super(chunk, ChunkEventType.HEAT_CHANGE);
            this.oldHeat = oldHeat;
            this.newHeat = newHeat;
            this.reason = reason;
        }
        
        public double getOldHeat() {
            return oldHeat;
        }
        
        public double getNewHeat() {
            return newHeat;
        }
        
        public HeatChangeReason getReason() {
            return reason;
        }
        
        @Override
        public HandlerList getHandlers() {
            return HANDLERS;
        }
        
        public static HandlerList getHandlerList() {
            return HANDLERS;
        }
    }
    
    public ChunkEventManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.listeners = new ConcurrentHashMap<>();
        
        for (ChunkEventType type : ChunkEventType.values()) {
            listeners.put(type, new CopyOnWriteArrayList<>());
        }
    }
    
    public void registerListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        // The same Consumer may be added more than once and then runs once per copy.
        // unregisterListener removes one copy and matches by equals, which for a lambda means
        // passing the same instance.
        listeners.get(type).add(listener);
    }
    
    public void unregisterListener(ChunkEventType type, Consumer<ChunkEvent> listener) {
        listeners.get(type).remove(listener);
    }
    
    public void fireEvent(ChunkEvent event) {
        // On Folia the Bukkit event is not dispatched at all, so only the internal listeners below
        // see it.
        if (!Scheduler.isFolia()) {
            try {
                if (Bukkit.isPrimaryThread()) {
                    plugin.getServer().getPluginManager().callEvent(event);
                } else {
                    // Calling a synchronous event off the primary thread makes Bukkit throw, so
                    // the call is queued instead. The internal listeners below may then run before
                    // any Bukkit handler.
                    Scheduler.runGlobal(plugin, () -> {
                        plugin.getServer().getPluginManager().callEvent(event);
                    });
                }
            } catch (Exception e) {
                // A failure here is logged and the internal listeners still run.
                plugin.getLogger().warning("Failed to dispatch Bukkit event: " + e.getMessage());
            }
        }
        
        List<Consumer<ChunkEvent>> typeListeners = listeners.get(event.getEventType());
        // Runs in registration order on the calling thread, over a snapshot of the list.
        for (Consumer<ChunkEvent> listener : typeListeners) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                // A failing listener is logged with its message only, and the remaining listeners
                // still run.
                plugin.getLogger().severe("Error in chunk event listener: " + e.getMessage());
            }
        }
    }
    
    public void fireLoadEvent(Chunk chunk, boolean isAsync, Player requester) {
        // The event is built and dispatched inside this helper, so the caller keeps no reference
        // with which to read cancellation or metadata afterwards.
        fireEvent(new ChunkLoadEvent(chunk, isAsync, requester));
    }
    
    public void fireUnloadEvent(Chunk chunk, ChunkUnloadEvent.UnloadReason reason) {
        fireEvent(new ChunkUnloadEvent(chunk, reason));
    }
    
    public void fireOptimizationEvent(Chunk chunk, ChunkOptimizationEvent.OptimizationType type, 
                                      int affected, double gain) {
        fireEvent(new ChunkOptimizationEvent(chunk, type, affected, gain));
    }
    
    public void fireHeatChangeEvent(Chunk chunk, double oldHeat, double newHeat, 
                                     ChunkHeatChangeEvent.HeatChangeReason reason) {
        fireEvent(new ChunkHeatChangeEvent(chunk, oldHeat, newHeat, reason));
    }
    
    public Map<ChunkEventType, Integer> getListenerCounts() {
        // Returns a fresh map with an entry for every event type, holding zero where none are
        // registered; later registrations do not change it.
        Map<ChunkEventType, Integer> counts = new HashMap<>();
        for (Map.Entry<ChunkEventType, List<Consumer<ChunkEvent>>> entry : listeners.entrySet()) {
            counts.put(entry.getKey(), entry.getValue().size());
        }
        return counts;
    }
}
