/*
 * The 27-slot root menu. It has a header in the top row, five buttons in the middle row that each
 * open a freshly built submenu for the same player through guiManager, and a close button at the
 * bottom centre. The glass border is added last around them.
 */
package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class MainMenu extends Menu {

    public MainMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(AQUA + "" + BOLD + "ChunkManager");
    }

    @Override
    public int getSize() {
        return 27;
    }

    @Override
    public void build() {
        // A null action means clicking the header does nothing, because Menu.handleClick skips
        // null.
        setItem(4, GuiUtils.header("ChunkManager", "Chunk management panel"), null);

        // The buttons use middle-row slots 10, 11, 12, 14 and 16. Slots 13 and 15 stay empty,
        // since applyBorder fills only border slots.
        setItem(10, GuiUtils.item(Material.CLOCK, AQUA + "Stats", GRAY + "TPS, memory and chunks"),
                () -> guiManager.openMenu(player, new StatsMenu(plugin, player, guiManager)));
        setItem(11, GuiUtils.item(Material.AMETHYST_SHARD, LIGHT_PURPLE + "Analyzer", GRAY + "Chunk complexity"),
                () -> guiManager.openMenu(player, new AnalyzerMenu(plugin, player, guiManager)));
        setItem(12, GuiUtils.item(Material.ICE, AQUA + "Frozen Chunks", GRAY + "Chunks kept loaded"),
                () -> guiManager.openMenu(player, new FreezeMenu(plugin, player, guiManager)));
        setItem(14, GuiUtils.item(Material.GOLD_BLOCK, YELLOW + "Top Chunks", GRAY + "Most expensive chunks"),
                () -> guiManager.openMenu(player, new TopChunksMenu(plugin, player, guiManager)));
        setItem(16, GuiUtils.item(Material.COMPARATOR, GREEN + "Settings", GRAY + "Features and worlds"),
                () -> guiManager.openMenu(player, new SettingsMenu(plugin, player, guiManager)));

        // Slot 22 lies on the bottom border row. It is set before applyBorder so the glass leaves
        // it alone.
        setItem(22, GuiUtils.close(), () -> player.closeInventory());

        // This comes last so the border takes only the slots that are still empty.
        GuiUtils.applyBorder(inv, getSize());
    }
}
