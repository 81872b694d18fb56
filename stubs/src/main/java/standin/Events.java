// Stand-in server for ChunkManager: the PluginManager (plugins by name, @EventHandler registration and dispatch).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

final class Events implements PluginManager {
    private final StandinServer server;
    final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    /** Handlers per HandlerList (by identity), sorted NORMAL..MONITOR, in registration order within one priority. */
    private final Map<HandlerList, List<Handler>> handlers = new ConcurrentHashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventHandler info) {
    }

    Events(StandinServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Registers even for a plugin that is not enabled, which Bukkit's plugin manager rejects
        // with IllegalPluginAccessException.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.isBridge() || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            Class<?> type = m.getParameterTypes()[0];
            HandlerList list = handlerList(type);
            // An event class without a static getHandlerList is logged and skipped here, whereas
            // Bukkit throws IllegalPluginAccessException.
            if (list == null) {
                server.print("SEVERE [Server] " + plugin.getName() + " cannot listen to " + type.getName()
                        + ": no static getHandlerList()");
                continue;
            }
            m.setAccessible(true);
            List<Handler> hs = handlers.computeIfAbsent(list, k -> new CopyOnWriteArrayList<>());
            synchronized (hs) {
                int i = 0;
                while (i < hs.size() && hs.get(i).info().priority().compareTo(info.priority()) <= 0) {
                    i++;
                }
                hs.add(i, new Handler(plugin, listener, m, type, info));
            }
        }
    }

    /** The HandlerList of the class or of the nearest superclass that declares getHandlerList(). */
    private static HandlerList handlerList(Class<?> c) {
        for (; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // look further up
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made, while Bukkit throws IllegalStateException when an asynchronous
        // event is called from the main thread or a synchronous one from another thread.
        List<Handler> hs = handlers.get(event.getHandlers());
        if (hs == null) {
            return;
        }
        for (Handler h : hs) {
            if (!h.type().isInstance(event)
                    || h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException | RuntimeException e) {
                Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
                server.print("SEVERE [Server] Could not pass event " + event.getEventName() + " to "
                        + h.plugin().getName() + ": " + StandinServer.describe(t));
            }
        }
    }

    void unregister(Plugin plugin) {
        for (List<Handler> hs : handlers.values()) {
            hs.removeIf(h -> h.plugin() == plugin);
        }
    }
}
