/*
 * Builds a 54-slot menu listing up to ten of the highest-cost chunks reported by the plugin's cost
 * tracker, or a single "No data available" pane when there is nothing to show. Each entry shows
 * the chunk's coordinates, cost score and entity counts, and clicking it closes the inventory and
 * teleports the player onto the surface at that chunk's centre. The back button opens the main
 * menu.
 */
package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkCostTracker;
import cm.chunkManager.components.ChunkCostTracker.ChunkCost;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TopChunksMenu extends Menu {
    private final DecimalFormat df = new DecimalFormat("#.##");

    public TopChunksMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title("Top Chunks");
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        // Header
        setItem(4, GuiUtils.header("Top Chunks", "Most expensive loaded chunks"), null);

        ChunkCostTracker tracker = plugin.getCostTracker();
        // A missing tracker is treated as an empty result, so the menu shows the no-data pane
        // instead of failing.
        List<ChunkCost> topChunks = tracker != null ? tracker.getTopChunks(10) : new ArrayList<>();

        if (topChunks.isEmpty()) {
            setItem(22, GuiUtils.item(Material.GRAY_STAINED_GLASS_PANE, GRAY + "No data available"), null);
        } else {
            // Ten slots across two inner rows: 10–16 and then 19–21, matching the ten entries
            // requested above.
            int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21 };

            // Both bounds are checked, so a longer list cannot run past the slot array.
            for (int i = 0; i < topChunks.size() && i < slots.length; i++) {
                ChunkCost cost = topChunks.get(i);
                int rank = i + 1;

                // Ranks 1–3 get redstone, 4–6 gold and 7–10 iron.
                Material mat = rank <= 3 ? Material.REDSTONE_BLOCK
                        : rank <= 6 ? Material.GOLD_BLOCK
                                : Material.IRON_BLOCK;

                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(GRAY + "Location: " + WHITE + "[" + cost.x + ", " + cost.z + "]");
                lore.add(GRAY + "Cost: " + RED + df.format(cost.costScore));
                lore.add(GRAY + "Entities: " + WHITE + cost.entityCount);
                lore.add(GRAY + "Tile Entities: " + WHITE + cost.tileEntityCount);
                lore.add("");
                lore.add(DARK_GRAY + "Click to teleport");

                // Converts chunk coordinates to the block at the chunk centre, for example chunk x
                // = -3 gives -48 + 8 = -40.
                int x = cost.x * 16 + 8, z = cost.z * 16 + 8;

                setItem(slots[i], GuiUtils.item(mat, YELLOW + "#" + rank + " " + cost.worldName, lore), () -> {
                    // The world is looked up by name when the item is clicked; if it is no longer
                    // loaded, the click does nothing.
                    World world = Bukkit.getWorld(cost.worldName);
                    if (world != null) {
                        player.closeInventory();
                        // Placing the player one block above the highest block puts them on top of
                        // the surface instead of inside it.
                        player.teleport(new Location(world, x, world.getHighestBlockYAt(x, z) + 1, z));
                    }
                });
            }
        }

        // Navigation
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
