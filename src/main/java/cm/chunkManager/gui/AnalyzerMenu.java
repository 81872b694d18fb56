/*
 * Builds a 54-slot chunk-analyzer menu with a header, one item for the chunk the player is in, and
 * up to seven items for worlds that are not blacklisted. Clicking an item closes the inventory and
 * runs the analysis through Scheduler.runAsync. A Scheduler.runGlobal callback then sends the
 * results as chat lines. When advanced features are off, or the plugin has no analyzer, only a
 * barrier item, the navigation buttons and the border are shown.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.utils.Scheduler;

import java.text.DecimalFormat;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class AnalyzerMenu extends Menu {

    /**
     * Shared by every result callback of this menu; prints at most two decimals and drops trailing
     * zeros, so 3.5 shows as "3.5" and 7.0 as "7".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public AnalyzerMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "Analyzer");
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        // The header is placed before the early returns, so all three variants of the menu show
        // it.
        setItem(4, GuiUtils.header("Chunk Analyzer", "Complexity & performance analysis"), null);

        // Each early exit still adds the back and close buttons and the border, so the player can
        // leave a menu that shows only the barrier.
        if (!GuiUtils.isAdvancedEnabled(plugin)) {
            setItem(22, GuiUtils.item(Material.BARRIER, ChatColor.RED + "Advanced Features Disabled",
                    ChatColor.GRAY + "Enable in config.yml"), null);
            addNav();
            GuiUtils.applyBorder(inv, getSize());
            return;
        }

        ChunkAnalyzer analyzer = plugin.getChunkAnalyzer();
        if (analyzer == null) {
            setItem(22, GuiUtils.item(Material.BARRIER, ChatColor.RED + "Analyzer Not Available"), null);
            addNav();
            GuiUtils.applyBorder(inv, getSize());
            return;
        }

        // The chunk is captured when the menu is built, not when the item is clicked. A player who
        // walks away with the menu open still gets the chunk shown in the lore.
        Chunk currentChunk = player.getLocation().getChunk();
        setItem(13, GuiUtils.item(Material.AMETHYST_SHARD,
                ChatColor.LIGHT_PURPLE + "Current Chunk", "",
                ChatColor.GRAY + "Location: " + ChatColor.WHITE + "[" + currentChunk.getX() + ", " + currentChunk.getZ() + "]", "",
                ChatColor.DARK_GRAY + "\u25B6 Click to analyze"),
                () -> {
                    player.closeInventory();
                    player.sendMessage(ChatColor.YELLOW + "Analyzing chunk...");

                    // The analysis runs in the runAsync task. Chat output is sent from a nested
                    // runGlobal task, so messages go out only after the analysis has returned.
                    Scheduler.runAsync(plugin, () -> {
                        ChunkAnalyzer.ChunkAnalysisData data = analyzer.analyzeChunkSync(currentChunk);

                        Scheduler.runGlobal(plugin, () -> {
                            player.sendMessage(ChatColor.GREEN + "Chunk Analysis [" + currentChunk.getX() + ", " + currentChunk.getZ() + "]");
                            player.sendMessage(ChatColor.GRAY + "Complexity: " + ChatColor.WHITE + data.complexity +
                                    " (" + data.getComplexityLevel() + ")");
                            player.sendMessage(ChatColor.GRAY + "Priority: " + ChatColor.WHITE + data.priority + "/100");
                            player.sendMessage(ChatColor.GRAY + "Impact: " + ChatColor.WHITE + df.format(data.performanceImpact) + "%");
                            // The memory estimate is divided by 1024 to show it in KB.
                            player.sendMessage(ChatColor.GRAY + "Memory: " + ChatColor.WHITE + (data.estimatedMemoryUsage / 1024) + " KB");
                            player.sendMessage(ChatColor.GRAY + "Mobs: " + ChatColor.WHITE + data.mobCount +
                                    ChatColor.GRAY + " | Passive: " + ChatColor.WHITE + data.passiveEntityCount);
                            player.sendMessage(ChatColor.GRAY + "Tile Entities: " + ChatColor.WHITE + data.tileEntityCount);
                        });
                    });
                });

        // World items fill slots 28 to 34. Blacklisted worlds are skipped before the slot check,
        // so they use no slot. With nine eligible worlds, the first seven are shown and the loop
        // stops when slot reaches 35.
        int slot = 28;
        for (World w : Bukkit.getWorlds()) {
            if (plugin.isWorldBlacklisted(w)) continue;
            if (slot >= 35) break;

            // Only the nether and end environments get their own icon; every other environment
            // falls back to grass.
            Material mat = switch (w.getEnvironment()) {
                case NETHER -> Material.NETHERRACK;
                case THE_END -> Material.END_STONE;
                default -> Material.GRASS_BLOCK;
            };

            setItem(slot++, GuiUtils.item(mat, ChatColor.GREEN + w.getName(), "",
                    ChatColor.DARK_GRAY + "\u25B6 Click to analyze world"),
                    () -> {
                        player.closeInventory();
                        player.sendMessage(ChatColor.YELLOW + "Analyzing " + w.getName() + "...");

                        Scheduler.runAsync(plugin, () -> {
                            // The statistics map is read by string key. Each value is appended to
                            // its chat line as it stands.
                            Map<String, Object> stats = analyzer.getWorldStatistics(w);

                            Scheduler.runGlobal(plugin, () -> {
                                player.sendMessage(ChatColor.GREEN + w.getName() + " Analysis:");
                                player.sendMessage(ChatColor.GRAY + "Total Chunks: " + ChatColor.WHITE + stats.get("totalChunks"));
                                player.sendMessage(ChatColor.GRAY + "Avg Complexity: " + ChatColor.WHITE + df.format(stats.get("averageComplexity")));
                                player.sendMessage(ChatColor.GRAY + "High Priority: " + ChatColor.WHITE + stats.get("highPriorityChunks"));
                                player.sendMessage(ChatColor.GRAY + "Total Mobs: " + ChatColor.WHITE + stats.get("totalMobs"));
                                player.sendMessage(ChatColor.GRAY + "Tile Entities: " + ChatColor.WHITE + stats.get("totalTileEntities"));
                                player.sendMessage(ChatColor.GRAY + "Memory: " + ChatColor.WHITE + stats.get("totalMemoryUsageMB") + " MB");
                            });
                        });
                    });
        }

        addNav();
        GuiUtils.applyBorder(inv, getSize());
    }

    /**
     * The back button goes through guiManager.openMenu, so the navigation cooldown applies to it.
     * Slots 45 and 53 are the bottom-left and bottom-right corners of the 54-slot grid.
     */
    private void addNav() {
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());
    }
}
