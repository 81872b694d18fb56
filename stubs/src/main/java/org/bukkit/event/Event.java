// Stand-in for the Bukkit API (org.bukkit.event.Event), for building and running ChunkManager without a server.
package org.bukkit.event;

public abstract class Event {
    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
