/*
 * Turns PerformanceMonitor's average tick time into a TPS estimate capped at 20, and then into a
 * factor from 0.1 to 1.0 that throttle uses to shrink per-tick work as TPS falls.
 */
package cm.chunkManager.components;

import org.bukkit.plugin.java.JavaPlugin;

public class TpsThrottler {

    private final JavaPlugin plugin;
    private final PerformanceMonitor monitor;
    private final double minTps;
    private final double targetTps;

    public TpsThrottler(JavaPlugin plugin, PerformanceMonitor monitor, double minTps, double targetTps) {
        this.plugin = plugin;
        this.monitor = monitor;
        this.minTps = minTps;
        this.targetTps = targetTps;
    }

    public double getCurrentTps() {
        double tickTime = monitor.getAverageTickTime();
        // A zero or negative average counts as full speed, which also avoids a division by zero
        // below.
        if (tickTime <= 0) return 20.0;
        return Math.min(20.0, 1000.0 / tickTime);
    }

    public double getThrottleFactor() {
        double tps = getCurrentTps();
        if (tps >= targetTps) return 1.0;
        if (tps <= minTps) return 0.1;

        double range = targetTps - minTps;
        double offset = tps - minTps;
        // The factor rises linearly between the bounds: with minTps 10, targetTps 18 and TPS 14,
        // offset/range is 0.5, giving 0.1 + 0.5 × 0.9 = 0.55.
        return 0.1 + (offset / range) * 0.9;
    }

    public boolean shouldThrottle() {
        return getCurrentTps() < minTps;
    }

    public int throttle(int desired) {
        double factor = getThrottleFactor();
        // The result is rounded and floored at 1, so 10 at factor 0.55 gives round(5.5) = 6, and a
        // tiny factor still allows one unit.
        return Math.max(1, (int) Math.round(desired * factor));
    }
}
