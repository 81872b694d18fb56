/*
 * Static helpers shared by the menus. They build named items with lore, header items and ON/OFF
 * toggle buttons, standard back and close buttons, a glass border, and a click sound, and they
 * offer small checks on the platform and the config. Menus call these inside build and hand the
 * items to Menu.setItem.
 */
package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Shared items and helpers for the menus.
 */
public final class GuiUtils {

    private GuiUtils() {}

    /**
     * Colors that the caller puts inside text override the dark aqua prefix color.
     */
    public static String title(String text) {
        return DARK_GRAY + "\u00BB " + DARK_AQUA + text;
    }

    public static ItemStack item(Material material, String name, String... lore) {
        return item(material, name, Arrays.asList(lore));
    }

    /**
     * getItemMeta can give null, for example for air, and then the item is returned without a name
     * or lore.
     */
    public static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The lore starts with a blank line, then each given line in gray, and the name is bold aqua.
     */
    public static ItemStack header(String title, String... lines) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        for (String line : lines) lore.add(GRAY + line);
        return item(Material.NETHER_STAR, AQUA + "" + BOLD + title, lore);
    }

    /**
     * The name is green when on and red when off. The lore runs: blank line, description in gray,
     * blank line, status, click hint.
     */
    public static ItemStack toggle(String name, boolean enabled, Material icon, String... description) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        for (String line : description) lore.add(GRAY + line);
        lore.add("");
        lore.add(GRAY + "Status: " + (enabled ? GREEN + "ON" : RED + "OFF"));
        lore.add(DARK_GRAY + "\u25B6 Click to toggle");
        return item(icon, (enabled ? GREEN : RED) + name, lore);
    }

    public static ItemStack back() {
        return item(Material.ARROW, YELLOW + "\u2190 Back");
    }

    public static ItemStack close() {
        return item(Material.BARRIER, RED + "Close");
    }

    /** Fills the empty border slots of the menu with glass. */
    public static void applyBorder(Inventory inv, int size) {
        // A single pane instance is placed into every border slot.
        ItemStack pane = item(Material.BLACK_STAINED_GLASS_PANE, " ");
        for (int slot = 0; slot < size; slot++) {
            // The border is the top and bottom rows plus the first and last columns. For 27 slots
            // that is 0 to 8, 18 to 26, 9 and 17, leaving 10 to 16 free, which is where MainMenu
            // places its buttons.
            boolean border = slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8;
            // Only empty slots get glass, so call this after placing items. Buttons that sit on
            // the border, such as back at 18, are kept.
            if (border && inv.getItem(slot) == null) inv.setItem(slot, pane);
        }
    }

    public static void click(Player player) {
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }

    /** On Folia, entities can only be read on their region's thread. */
    public static boolean canAccessEntities() {
        // On Paper or Spigot this is true. On Folia it is false, and menus use it to skip reading
        // entities.
        return !Scheduler.isFolia();
    }

    public static boolean isAdvancedEnabled(ChunkManager plugin) {
        // The global "advanced-features" switch, read straight from the config rather than through
        // ConfigurationManager.
        return plugin.getConfig().getBoolean("advanced-features");
    }

    /**
     * Below 60 is green, 60 up to just under 80 is yellow, and 80 or more is red. For example,
     * 59.9 is green and 80.0 is red.
     */
    public static ChatColor memColor(double usagePercentage) {
        if (usagePercentage < 60) return GREEN;
        if (usagePercentage < 80) return YELLOW;
        return RED;
    }
}
