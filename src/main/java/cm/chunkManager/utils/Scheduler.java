/*
 * Gives one way to schedule tasks on both Bukkit-based servers and Folia. isFolia detects Folia
 * once, by whether a class is present. Each run method then uses either the Bukkit scheduler or
 * Folia's global, region, entity or async scheduler, reaching Folia through reflection in call.
 * The Runnable is wrapped into the Consumer those schedulers expect. Every result is wrapped in
 * Handle so callers cancel tasks the same way on both platforms. Reflection failures surface as
 * IllegalStateException.
 */
package cm.chunkManager.utils;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Agendador único - suporta Paper/Spigot e Folia.
 * No Folia usa os schedulers global, de região, de entidade e assíncrono via reflexão.
 */
public final class Scheduler {

    /**
     * Package prefix that is joined with the scheduler interface names so they can be looked up by
     * name.
     */
    private static final String FOLIA = "io.papermc.paper.threadedregions.scheduler.";
    /**
     * Null until the first isFolia call, then cached. Concurrent first calls would compute the
     * same value.
     */
    private static Boolean folia = null;

    private Scheduler() {}

    /**
     * Tarefa agendada: BukkitTask no Paper/Spigot, ScheduledTask no Folia.
     */
    public static final class Handle {
        private final Object task;

        Handle(Object task) {
            this.task = task;
        }

        public void cancel() {
            // Anything that is not a BukkitTask is treated as a Folia ScheduledTask.
            if (task instanceof BukkitTask bukkitTask) bukkitTask.cancel();
            else call(task, FOLIA + "ScheduledTask", "cancel");
        }

        public boolean isCancelled() {
            if (task instanceof BukkitTask bukkitTask) return bukkitTask.isCancelled();
            // Boolean.TRUE.equals turns a null result into false.
            return Boolean.TRUE.equals(call(task, FOLIA + "ScheduledTask", "isCancelled"));
        }
    }

    public static boolean isFolia() {
        if (folia == null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                folia = true;
            } catch (ClassNotFoundException e) {
                folia = false;
            }
        }
        return folia;
    }

    public static Handle runGlobal(Plugin plugin, Runnable task) {
        if (!isFolia()) return new Handle(Bukkit.getScheduler().runTask(plugin, task));
        return new Handle(call(global(), FOLIA + "GlobalRegionScheduler", "run", plugin, consumer(task)));
    }

    public static Handle runGlobalLater(Plugin plugin, Runnable task, long delay) {
        if (!isFolia()) return new Handle(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
        // Only on Folia, delays below one tick are raised to 1.
        return new Handle(call(global(), FOLIA + "GlobalRegionScheduler", "runDelayed",
                plugin, consumer(task), Math.max(1L, delay)));
    }

    public static Handle runGlobalTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!isFolia()) return new Handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
        return new Handle(call(global(), FOLIA + "GlobalRegionScheduler", "runAtFixedRate",
                plugin, consumer(task), Math.max(1L, delay), Math.max(1L, period)));
    }

    public static Handle runAsync(Plugin plugin, Runnable task) {
        if (!isFolia()) return new Handle(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
        return new Handle(call(async(), FOLIA + "AsyncScheduler", "runNow", plugin, consumer(task)));
    }

    public static Handle runAsyncTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!isFolia()) return new Handle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
        // Folia's async scheduler takes time rather than ticks, so ticks are multiplied by 50 ms.
        // Delay 20 and period 100 become 1000 ms and 5000 ms, and a delay of 0 is first raised to
        // 1 tick, or 50 ms.
        return new Handle(call(async(), FOLIA + "AsyncScheduler", "runAtFixedRate", plugin, consumer(task),
                Math.max(1L, delay) * 50L, Math.max(1L, period) * 50L, TimeUnit.MILLISECONDS));
    }

    /** Executa na região dona do local (Folia); no Paper/Spigot, na thread principal. */
    public static Handle runAt(Plugin plugin, Location location, Runnable task) {
        // Off Folia the location is ignored and the task runs on the main thread.
        if (!isFolia()) return runGlobal(plugin, task);
        Object regionScheduler = call(Bukkit.getServer(), "org.bukkit.Server", "getRegionScheduler");
        return new Handle(call(regionScheduler, FOLIA + "RegionScheduler", "run", plugin, location, consumer(task)));
    }

    /** Executa na thread dona da entidade (Folia); no Paper/Spigot, na thread principal. */
    public static Handle runEntity(Plugin plugin, Entity entity, Runnable task) {
        if (!isFolia()) return runGlobal(plugin, task);
        Object entityScheduler = call(entity, "org.bukkit.entity.Entity", "getScheduler");
        // The trailing null is the retired callback of EntityScheduler.run, so nothing extra runs
        // if the entity is removed before the task.
        return new Handle(call(entityScheduler, FOLIA + "EntityScheduler", "run", plugin, consumer(task), null));
    }

    public static void cancelTasks(Plugin plugin) {
        if (!isFolia()) {
            Bukkit.getScheduler().cancelTasks(plugin);
            return;
        }
        call(global(), FOLIA + "GlobalRegionScheduler", "cancelTasks", plugin);
        call(async(), FOLIA + "AsyncScheduler", "cancelTasks", plugin);
    }

    private static Object global() {
        return call(Bukkit.getServer(), "org.bukkit.Server", "getGlobalRegionScheduler");
    }

    private static Object async() {
        return call(Bukkit.getServer(), "org.bukkit.Server", "getAsyncScheduler");
    }

    /**
     * Folia passes its ScheduledTask to the consumer, and this wrapper ignores it.
     */
    private static Consumer<Object> consumer(Runnable task) {
        return scheduledTask -> task.run();
    }

    /** Chama o método da interface pelo nome e número de argumentos. */
    private static Object call(Object target, String type, String name, Object... args) {
        try {
            // Methods are matched by name and parameter count only, and the first match wins. For
            // example, RegionScheduler.run with 3 arguments picks the Location overload, because
            // the world-and-chunk overload takes 5.
            for (Method method : Class.forName(type).getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    // Primitive arguments arrive boxed through the varargs and are unboxed again
                    // by invoke.
                    return method.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(type + "." + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler call failed: " + name, e);
        }
    }
}
