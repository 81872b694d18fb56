/*
 * The 27-slot settings hub. It opens the features menu or the per-world settings menu, goes back
 * to a new MainMenu, or closes the inventory. It follows MainMenu's layout, with the border
 * applied last.
 */
package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class SettingsMenu extends Menu {

    public SettingsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(GREEN + "" + BOLD + "Settings");
    }

    @Override
    public int getSize() {
        return 27;
    }

    @Override
    public void build() {
        setItem(4, GuiUtils.header("Settings", "Features and world settings"), null);

        setItem(11, GuiUtils.item(Material.LEVER, GREEN + "Features", GRAY + "Toggle server features"),
                () -> guiManager.openMenu(player, new FeaturesMenu(plugin, player, guiManager)));
        setItem(15, GuiUtils.item(Material.GRASS_BLOCK, AQUA + "Worlds", GRAY + "Per-world settings"),
                () -> guiManager.openMenu(player, new WorldSettingsMenu(plugin, player, guiManager)));

        // Back at 18 and close at 26 sit in the bottom-row corners. Both are set before
        // applyBorder so they keep their slots.
        setItem(18, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(26, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
