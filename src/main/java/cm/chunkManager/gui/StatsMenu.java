package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.MemoryManager.MemoryStats;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Six-row (54-slot) read-only performance view. Only the back and close buttons react to clicks.
 */
public class StatsMenu extends Menu {
    /**
     * "#.##" keeps at most two decimals and drops trailing zeros, so 19.456 shows as "19.46" and
     * 20.0 as "20".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public StatsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(AQUA + "" + BOLD + "Performance");
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        PerformanceMonitor perfMon = plugin.getPerformanceMonitor();
        MemoryManager memMgr = plugin.getMemoryManager();

        double tickTime = perfMon.getAverageTickTime();
        double tps = plugin.getTpsThrottler().getCurrentTps();
        MemoryStats memStats = memMgr.getMemoryStats();
        Map<String, String> info = perfMon.getPerformanceInfo();

        // TPS of 19 or more is green, 17 up to 19 is yellow, and anything lower is red. For
        // example, 18.5 shows yellow.
        ChatColor tpsColor = tps >= 19 ? GREEN : tps >= 17 ? YELLOW : RED;

        // Header
        setItem(4, GuiUtils.header("Performance Stats", "Real-time server metrics"), null);

        // TPS
        setItem(20, GuiUtils.item(Material.CLOCK, AQUA + "Server Performance", "",
                tpsColor + "TPS: " + df.format(tps) + "/20.0",
                GRAY + "Tick Time: " + WHITE + df.format(tickTime) + "ms",
                GRAY + "Target: " + WHITE + "50ms"), null);

        // Memory
        ChatColor memColor = GuiUtils.memColor(memStats.usagePercentage);
        setItem(22, GuiUtils.item(Material.REDSTONE, memColor + "Memory Usage", "",
                WHITE + df.format(memStats.usedMB) + "/" + df.format(memStats.maxMB) + " MB",
                GRAY + "Usage: " + memColor + df.format(memStats.usagePercentage) + "%"), null);

        // Cache
        setItem(24, GuiUtils.item(Material.CHEST, AQUA + "Chunk Cache", "",
                GRAY + "Queue: " + WHITE + plugin.getChunkCache().getQueueSize(),
                GRAY + "Kept Loaded: " + WHITE + plugin.getChunkCache().getKeepLoadedSize(),
                GRAY + "Max Size: " + WHITE + plugin.getConfigManager().getMaxCacheSize()), null);

        // Players & Chunks
        setItem(13, GuiUtils.item(Material.PLAYER_HEAD, AQUA + "Players & Chunks", "",
                GRAY + "Players: " + WHITE + info.get("online_players"),
                GRAY + "Total Chunks: " + WHITE + info.get("total_chunks"),
                GRAY + "Radius: " + WHITE + plugin.getConfigManager().getDynamicRadius()), null);

        // Maintenance
        if (plugin.isMaintenanceMode()) {
            setItem(31, GuiUtils.item(Material.BARRIER, RED + "Maintenance Mode", "",
                    YELLOW + "Currently Active", GRAY + "Reduced chunk loading"), null);
        }

        // Worlds
        int worldSlot = 37;
        // World tiles go in slots 37 to 43, so at most seven non-blacklisted worlds are listed.
        // Any further worlds are passed over without a tile.
        for (World world : Bukkit.getWorlds()) {
            if (!plugin.isWorldBlacklisted(world) && worldSlot < 44) {
                int chunks = 0, entities = 0;
                // If reading chunks or entities throws, that world still gets a tile, with 0 for
                // the counts not yet read.
                try {
                    chunks = world.getLoadedChunks().length;
                    // Entities are counted only when GuiUtils.canAccessEntities() allows it.
                    // Otherwise the count stays 0.
                    if (GuiUtils.canAccessEntities()) {
                        entities = world.getEntities().size();
                    }
                } catch (Exception e) {
                }

                // Nether and End get their own icons. Every other environment falls back to grass.
                Material mat = switch (world.getEnvironment()) {
                    case NETHER -> Material.NETHERRACK;
                    case THE_END -> Material.END_STONE;
                    default -> Material.GRASS_BLOCK;
                };

                setItem(worldSlot++, GuiUtils.item(mat, GREEN + world.getName(), "",
                        GRAY + "Chunks: " + WHITE + chunks,
                        GRAY + "Entities: " + WHITE + entities), null);
            }
        }

        // Navigation
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
