/*
 * Keeps at most one scheduler handle per task name, so callers can start, replace, query and
 * cancel repeating, one-shot and delayed tasks by name through the Scheduler utility. Every start
 * method first cancels any live handle under the same name, then stores the new one.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * 任务管理器
 */
public class TaskManager {
    private final JavaPlugin plugin;
    /**
     * A plain HashMap, so start, cancel and query calls are expected to come from one thread at a
     * time.
     */
    private final Map<String, Scheduler.Handle> tasks = new HashMap<>();
    
    public TaskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 启动定时任务
     */
    public void startTask(String name, Runnable task, long delay, long period) {
        cancelTask(name);
        tasks.put(name, Scheduler.runGlobalTimer(plugin, task, delay, period));
    }
    
    /**
     * 启动异步定时任务
     */
    public void startAsyncTask(String name, Runnable task, long delay, long period) {
        cancelTask(name);
        tasks.put(name, Scheduler.runAsyncTimer(plugin, task, delay, period));
    }
    
    /**
     * 运行同步任务
     */
    public void runTask(String name, Runnable task) {
        cancelTask(name);
        tasks.put(name, Scheduler.runGlobal(plugin, task));
    }
    
    /**
     * 运行延迟任务
     */
    public void runTaskLater(String name, Runnable task, long delay) {
        cancelTask(name);
        // The delayed task removes its own entry after running, so isTaskRunning reports false for
        // it afterwards.
        Scheduler.Handle handle = Scheduler.runGlobalLater(plugin, () -> {
            task.run();
            tasks.remove(name);
        }, delay);
        tasks.put(name, handle);
    }
    
    /**
     * 运行异步任务
     */
    public void runAsyncTask(String name, Runnable task) {
        cancelTask(name);
        tasks.put(name, Scheduler.runAsync(plugin, task));
    }
    
    /**
     * 取消任务
     */
    public void cancelTask(String name) {
        // The entry is removed only when a live handle is cancelled here. A handle that is already
        // cancelled stays in the map until the name is reused or cancelAllTasks runs.
        Scheduler.Handle handle = tasks.get(name);
        if (handle != null && !handle.isCancelled()) {
            handle.cancel();
            tasks.remove(name);
        }
    }
    
    /**
     * 取消所有任务
     */
    public void cancelAllTasks() {
        tasks.values().forEach(handle -> {
            if (handle != null && !handle.isCancelled()) {
                handle.cancel();
            }
        });
        tasks.clear();
        // After clearing the map, also asks the Scheduler to cancel every task registered for this
        // plugin, including tasks started without this manager.
        Scheduler.cancelTasks(plugin);
    }
    
    /**
     * 检查任务是否运行中
     */
    public boolean isTaskRunning(String name) {
        Scheduler.Handle handle = tasks.get(name);
        return handle != null && !handle.isCancelled();
    }
}
