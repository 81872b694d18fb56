// Stand-in server for ChunkManager: the BukkitScheduler, driven by the server's ticks.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Tasks implements BukkitScheduler {
    private final StandinServer server;
    /** Pending tasks in id order; guarded by itself. */
    private final List<Task> tasks = new ArrayList<>();
    private int lastId;
    volatile long tick;
    final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Standin async task");
        t.setDaemon(true);
        return t;
    });

    Tasks(StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private int id;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long period) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (tasks) {
                tasks.remove(this);
            }
        }

        void execute() {
            try {
                body.run();
            } catch (Throwable t) {
                server.print("WARNING [Server] Task #" + id + " for " + plugin.getName() + " generated an exception: "
                        + StandinServer.describe(t));
            }
        }
    }

    /** delay 0 or 1: next tick; period 0: every tick; negative period: once. */
    private BukkitTask add(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // This stub throws IllegalStateException here, whereas Bukkit throws its own
            // IllegalPluginAccessException for a disabled plugin, so a catch for that type will
            // not catch this one.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task t = new Task(plugin, body, async, period == 0 ? 1 : Math.max(period, -1));
        synchronized (tasks) {
            t.id = ++lastId;
            t.next = tick + Math.max(delay, 1);
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, true);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> copy;
        synchronized (tasks) {
            copy = new ArrayList<>(tasks);
        }
        for (Task t : copy) {
            if (t.plugin == plugin) {
                t.cancel();
            }
        }
    }

    /** One tick on the primary thread: runs due sync tasks in order, starts due async ones; returns those. */
    List<Future<?>> tick() {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            long now = ++tick;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task t = it.next();
                if (t.next <= now) {
                    due.add(t);
                    if (t.period > 0) {
                        t.next = now + t.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        List<Future<?>> started = new ArrayList<>();
        for (Task t : due) {
            if (!t.cancelled) {
                if (t.async) {
                    started.add(pool.submit(t::execute));
                } else {
                    t.execute();
                }
            }
        }
        return started;
    }
}
