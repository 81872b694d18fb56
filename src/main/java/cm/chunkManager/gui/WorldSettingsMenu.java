/*
 * Shows the server's loaded worlds in pages of 21, each as an icon summarising its chunk settings;
 * clicking a world opens a WorldEditMenu for it. The page index lives on the menu instance, so the
 * previous and next arrows change it and then call refresh() to redraw the same object. The header
 * notes when Multiverse is detected, and the back button returns to SettingsMenu.
 */
package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.components.WorldSettingsManager.WorldSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class WorldSettingsMenu extends Menu {
    /**
     * Zero-based, and kept between refresh() calls so the arrow handlers can change it before
     * redrawing.
     */
    private int page = 0;
    /**
     * Fills three rows of seven inner slots: 10–16, 19–25 and 28–34.
     */
    private static final int WORLDS_PER_PAGE = 21;

    public WorldSettingsMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(AQUA + "" + BOLD + "Worlds");
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        List<World> worlds = Bukkit.getWorlds();
        // Rounds up, so 22 worlds make 2 pages; with no worlds it is 0, and the Next check below
        // is then false.
        int totalPages = (int) Math.ceil((double) worlds.size() / WORLDS_PER_PAGE);

        // Header
        ItemStack headerItem = new ItemStack(Material.GLOBE_BANNER_PATTERN);
        ItemMeta headerMeta = headerItem.getItemMeta();
        if (headerMeta != null) {
            headerMeta.setDisplayName(AQUA + "" + BOLD + "World Settings");
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(GRAY + "Configure each world individually");
            if (wsm.isMultiverseEnabled()) {
                lore.add("");
                lore.add(GREEN + "✓ Multiverse detected");
            }
            headerMeta.setLore(lore);
            headerItem.setItemMeta(headerMeta);
        }
        setItem(4, headerItem, null);

        // Worlds
        int startIndex = page * WORLDS_PER_PAGE;
        int slot = 10;

        for (int i = startIndex; i < Math.min(startIndex + WORLDS_PER_PAGE, worlds.size()); i++) {
            World world = worlds.get(i);
            WorldSettings settings = wsm.getSettings(world);
            String displayName = wsm.getWorldDisplayName(world);

            // Jumps over the right border column and the next row's left border, for example from
            // 17 to 19.
            if (slot == 17 || slot == 26 || slot == 35)
                slot += 2;
            // Stops placement before the bottom row, where the navigation buttons sit.
            if (slot > 43)
                break;

            setItem(slot, buildWorldItem(world, displayName, settings),
                    () -> guiManager.openMenu(player, new WorldEditMenu(plugin, player, guiManager, world)));
            slot++;
        }

        // Navigation
        if (page > 0) {
            setItem(48, GuiUtils.item(Material.ARROW, YELLOW + "← Previous"), () -> {
                page--;
                GuiUtils.click(player);
                refresh();
            });
        }

        // Next appears only while later pages exist; with 2 pages it shows on page 0 but not on
        // page 1.
        if (page < totalPages - 1) {
            setItem(50, GuiUtils.item(Material.ARROW, YELLOW + "Next →"), () -> {
                page++;
                GuiUtils.click(player);
                refresh();
            });
        }

        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new SettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    private ItemStack buildWorldItem(World world, String displayName, WorldSettings settings) {
        // Nether and End worlds get their own block as an icon; every other environment uses
        // grass.
        Material mat = switch (world.getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };

        // A green or red dot in front of the name shows at a glance whether the world is enabled.
        String status = settings.enabled ? GREEN + "●" : RED + "●";

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(GRAY + "Radius: " + WHITE + settings.chunkRadius);
        lore.add(GRAY + "Max/Tick: " + WHITE + settings.maxChunksPerTick);
        lore.add(GRAY + "Priority: " + WHITE + settings.priority);
        lore.add("");
        lore.add(GRAY + "Smart Unload: " + (settings.smartUnloading ? GREEN + "ON" : RED + "OFF"));
        lore.add("");
        lore.add(DARK_GRAY + "▶ Click to configure");

        return GuiUtils.item(mat, status + " " + WHITE + displayName, lore);
    }
}
