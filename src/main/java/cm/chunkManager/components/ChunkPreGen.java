/*
 * Pre-generates a square of chunks around a centre by walking a precomputed spiral list a few
 * entries per server tick. start builds the list and schedules tick on a global timer; each tick
 * waits while the average tick time is over budget, requests unloaded chunks asynchronously and
 * counts loaded ones as skipped. complete cancels the timer once the list is exhausted, while stop
 * and shutdown cancel it early; the player is held by UUID so messages go out only while they are
 * online.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class ChunkPreGen {
    private final ChunkManager plugin;
    private boolean active;
    private World world;
    private int generated;
    private int total;
    private int skipped;
    private int chunksPerTick;
    private double tpsThreshold;
    private boolean showActionbar;
    private UUID playerUUID;
    private Scheduler.Handle taskHandle;
    private List<int[]> chunks;
    /**
     * Next entry of chunks to process; it only moves forward.
     */
    private int index;

    public ChunkPreGen(ChunkManager plugin) {
        this.plugin = plugin;
        this.active = false;
        loadConfig();
    }

    public void loadConfig() {
        ConfigurationManager cfg = plugin.getConfigManager();
        chunksPerTick = cfg.getPreGenChunksPerTick();
        tpsThreshold = cfg.getPreGenTpsThreshold();
        showActionbar = cfg.isPreGenActionbar();
    }

    public boolean start(Player player, World world, int centerX, int centerZ, int radius) {
        if (active) return false;
        // Radius counts rings around the centre, so the list holds (2r+1)² entries: radius 1 gives
        // 9, the cap of 500 gives 1,002,001.
        if (radius < 1 || radius > 500) return false;

        this.world = world;
        this.playerUUID = player.getUniqueId();
        this.generated = 0;
        this.skipped = 0;
        this.index = 0;
        this.chunks = buildSpiral(centerX, centerZ, radius);
        this.total = chunks.size();
        this.active = true;

        // Config is reread so changes since construction apply to this run; the timer starts after
        // a 1-tick delay and repeats every tick.
        loadConfig();
        this.taskHandle = Scheduler.runGlobalTimer(plugin, this::tick, 1L, 1L);

        Map<String, String> ph = new HashMap<>();
        ph.put("world", world.getName());
        ph.put("total", String.valueOf(total));
        player.sendMessage(plugin.getLanguageManager().getMessage("pregen-started", ph));

        return true;
    }

    public void stop() {
        if (!active) return;
        active = false;

        if (taskHandle != null && !taskHandle.isCancelled()) {
            taskHandle.cancel();
            taskHandle = null;
        }

        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("generated", String.valueOf(generated));
            ph.put("total", String.valueOf(total));
            player.sendMessage(plugin.getLanguageManager().getMessage("pregen-stopped", ph));
        }
    }

    public void shutdown() {
        if (taskHandle != null && !taskHandle.isCancelled()) {
            taskHandle.cancel();
            taskHandle = null;
        }
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public Map<String, String> getProgress() {
        Map<String, String> info = new HashMap<>();
        info.put("generated", String.valueOf(generated));
        info.put("total", String.valueOf(total));
        info.put("skipped", String.valueOf(skipped));
        info.put("world", world != null ? world.getName() : "none");

        // Both requested and skipped chunks count as done, multiplied as a long before dividing;
        // e.g. 60 generated and 30 skipped of 121 gives 9000 / 121 = 74.
        int percent = total > 0 ? (int) ((generated + skipped) * 100L / total) : 0;
        info.put("percent", String.valueOf(percent));
        return info;
    }

    private void tick() {
        if (!active || world == null) return;

        double tickTime = plugin.getPerformanceMonitor().getAverageTickTime();
        double maxTickTime = 1000.0 / tpsThreshold;
        // The budget is 1000 / tpsThreshold, e.g. 50 for a threshold of 20; when the monitor's
        // average is above it this tick does nothing and index stays put.
        if (tickTime > maxTickTime) return;

        for (int processed = 0; processed < chunksPerTick && index < chunks.size(); processed++) {
            int[] coord = chunks.get(index);
            index++;

            // Already loaded chunks are counted as skipped and still use up one of this tick's
            // chunksPerTick slots.
            if (world.isChunkLoaded(coord[0], coord[1])) {
                skipped++;
                continue;
            }

            // generated counts requests sent, not chunks confirmed finished, since the async load
            // is not awaited.
            ChunkUtils.getChunkAtAsync(world, coord[0], coord[1], plugin);
            generated++;
        }

        // Fires roughly every 100 chunks: with chunksPerTick 4, a tick ending at 200 done gives
        // 200 % 100 = 0 < 4. With chunksPerTick of 100 or more it fires on every tick that passes
        // the budget check.
        if ((generated + skipped) % 100 < chunksPerTick && showActionbar) {
            sendActionbar();
        }

        if (index >= chunks.size()) complete();
    }

    private void sendActionbar() {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player == null || !player.isOnline()) return;

        Map<String, String> ph = getProgress();
        String msg = plugin.getLanguageManager().getMessage("pregen-progress", ph);
        try {
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacy(msg));
        } catch (Exception ignored) {
        }
    }

    private void complete() {
        active = false;
        if (taskHandle != null && !taskHandle.isCancelled()) {
            taskHandle.cancel();
            taskHandle = null;
        }

        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null && player.isOnline()) {
            Map<String, String> ph = new HashMap<>();
            ph.put("generated", String.valueOf(generated));
            ph.put("world", world.getName());
            player.sendMessage(plugin.getLanguageManager().getMessage("pregen-complete", ph));
        }

        plugin.getLogger().info("Pre-generation complete for " + world.getName() + " - Generated: " + generated + ", Skipped: " + skipped);
    }

    /**
     * Lists the centre, then for each layer a ring of 8 × layer cells walked as four sides of 2 ×
     * layer; for centre (0,0), layer 1 yields
     * (1,0),(1,1),(0,1),(-1,1),(-1,0),(-1,-1),(0,-1),(1,-1).
     */
    private List<int[]> buildSpiral(int cx, int cz, int radius) {
        List<int[]> list = new ArrayList<>();
        list.add(new int[]{cx, cz});

        for (int layer = 1; layer <= radius; layer++) {
            int x = cx + layer;
            int z = cz - layer + 1;

            for (int i = 0; i < layer * 2; i++) {
                list.add(new int[]{x, z});
                z++;
            }

            // Each side's loop steps one past its last cell, so x and z are moved back into the
            // ring and then onto the first cell of the next side.
            x--;
            z--;
            for (int i = 0; i < layer * 2; i++) {
                list.add(new int[]{x, z});
                x--;
            }

            z--;
            x++;
            for (int i = 0; i < layer * 2; i++) {
                list.add(new int[]{x, z});
                z--;
            }

            x++;
            z++;
            for (int i = 0; i < layer * 2; i++) {
                list.add(new int[]{x, z});
                x++;
            }
        }
        return list;
    }
}
