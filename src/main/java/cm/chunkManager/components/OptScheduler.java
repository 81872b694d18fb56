/*
 * Unloads chunks across the non-blacklisted worlds at configured clock times each day. The
 * constructor starts a repeating timer that calls check, which matches the current HH:mm against
 * the configured list and skips times that already ran today. runOptimization then unloads off the
 * main thread, and shutdown cancels the timer.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class OptScheduler {
    private final ChunkManager plugin;
    /**
     * Holds the times that already ran since the last date change, so a time cannot fire twice
     * when two checks land in the same minute.
     */
    private final Set<String> executedToday = new HashSet<>();
    private LocalDate lastResetDate = LocalDate.now();
    private Scheduler.Handle timerHandle;

    public OptScheduler(ChunkManager plugin) {
        this.plugin = plugin;
        start();
    }

    private void start() {
        // Check every minute via global timer
        timerHandle = Scheduler.runGlobalTimer(plugin, this::check, 1200L, 1200L);
    }

    private void check() {
        LocalDate today = LocalDate.now();
        // Clearing this on the first check of a new day lets each configured time fire again.
        if (!today.equals(lastResetDate)) {
            executedToday.clear();
            lastResetDate = today;
        }

        if (!plugin.getConfigManager().isScheduledOptEnabled()) return;

        List<String> times = plugin.getConfigManager().getScheduledOptTimes();
        String now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));

        for (String time : times) {
            if (time.equals(now) && !executedToday.contains(time)) {
                executedToday.add(time);
                runOptimization();
                // Only one matching time runs per check.
                break;
            }
        }
    }

    private void runOptimization() {
        int target = plugin.getConfigManager().getScheduledOptTarget();
        boolean log = plugin.getConfigManager().isScheduledOptLog();

        Scheduler.runAsync(plugin, () -> {
            int total = 0;
            for (World world : Bukkit.getWorlds()) {
                if (plugin.isWorldBlacklisted(world)) continue;
                total += plugin.getSmartUnloader().performSmartUnload(world, target);
            }
            if (log) {
                // The total is copied into an effectively final local so the lambda can capture
                // it, and the log line is sent back through the global scheduler.
                int finalTotal = total;
                Scheduler.runGlobal(plugin, () ->
                        plugin.getLogger().info("Scheduled optimization complete: unloaded " + finalTotal + " chunks"));
            }
        });
    }

    public void shutdown() {
        if (timerHandle != null) timerHandle.cancel();
    }
}
