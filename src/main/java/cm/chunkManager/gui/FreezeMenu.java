/*
 * Lists the chunks held by ChunkFreezer in pages of 36 items; clicking an item unfreezes that
 * chunk. Slot 49 freezes the chunk the player stands in, and arrows at 48 and 50 change page. Each
 * action calls refresh(), which rebuilds from the freezer's current set. The page field is the
 * only state kept between rebuilds, so the player stays on the same page unless it no longer
 * exists.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ChunkFreezer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class FreezeMenu extends Menu {

    private int page = 0;
    /**
     * 36 fills the four rows of slots 9 through 44, between the header row and the navigation row.
     */
    private static final int PER_PAGE = 36;

    public FreezeMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title(ChatColor.AQUA + "" + ChatColor.BOLD + "Frozen Chunks");
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        // Copies the frozen set into a list so it can be indexed by page. Item order follows the
        // set's iteration order.
        List<String> chunks = new ArrayList<>(freezer.getFrozenChunks());

        // At least one page, even with no entries: 0 chunks gives 1 page, 36 gives 1, and 37 gives
        // 2.
        int totalPages = Math.max(1, (int) Math.ceil(chunks.size() / (double) PER_PAGE));
        // Clamps the page after the list shrinks. If the player is on page 3 of 3 and 72 entries
        // remain, totalPages becomes 2 and page drops from 2 to 1.
        page = Math.min(page, totalPages - 1);
        setItem(4, GuiUtils.header("Frozen Chunks", "Total: " + chunks.size(), "Page " + (page + 1) + "/" + totalPages), null);

        int startIndex = page * PER_PAGE;
        int slot = 9;

        for (int i = startIndex; i < Math.min(startIndex + PER_PAGE, chunks.size()); i++) {
            String key = chunks.get(i);
            String[] parts = key.split(";");

            // Keys that do not split on ";" into exactly world, x and z are skipped without using
            // a slot, so such a page shows fewer than 36 items.
            if (parts.length == 3) {
                if (slot >= 45) break;

                List<String> lore = new ArrayList<>();
                lore.add("");
                lore.add(ChatColor.GRAY + "World: " + ChatColor.WHITE + parts[0]);
                lore.add(ChatColor.GRAY + "X: " + ChatColor.WHITE + parts[1] + ChatColor.GRAY + " Z: " + ChatColor.WHITE + parts[2]);
                lore.add("");
                lore.add(ChatColor.DARK_GRAY + "\u25B6 Click to unfreeze");

                final String world = parts[0];
                // A coordinate part that is not an integer makes parseInt throw
                // NumberFormatException, which ends the build at that entry.
                final int cx = Integer.parseInt(parts[1]), cz = Integer.parseInt(parts[2]);

                setItem(slot, GuiUtils.item(Material.FILLED_MAP,
                        ChatColor.AQUA + parts[0] + " [" + parts[1] + ", " + parts[2] + "]", lore),
                        () -> {
                            freezer.unfreeze(world, cx, cz);
                            GuiUtils.click(player);
                            refresh();
                        });
                slot++;
            }
        }

        setItem(49, GuiUtils.item(Material.ICE, ChatColor.GREEN + "Freeze Current", "",
                ChatColor.GRAY + "Freeze the chunk", ChatColor.GRAY + "you are standing in", "",
                ChatColor.DARK_GRAY + "\u25B6 Click to freeze"),
                () -> {
                    // Shifting right by 4 turns a block coordinate into a chunk coordinate and
                    // rounds negatives down: block 17 gives chunk 1, and block -1 gives chunk -1.
                    int cx = player.getLocation().getBlockX() >> 4;
                    int cz = player.getLocation().getBlockZ() >> 4;
                    String world = player.getWorld().getName();
                    freezer.freeze(world, cx, cz);
                    GuiUtils.click(player);
                    refresh();
                });

        // The arrows are only placed when the page they lead to exists, so page never leaves the
        // range 0 to totalPages - 1.
        if (page > 0) {
            setItem(48, GuiUtils.item(Material.ARROW, ChatColor.YELLOW + "\u2190 Previous"),
                    () -> {
                        page--;
                        GuiUtils.click(player);
                        refresh();
                    });
        }
        if (page < totalPages - 1) {
            setItem(50, GuiUtils.item(Material.ARROW, ChatColor.YELLOW + "Next \u2192"),
                    () -> {
                        page++;
                        GuiUtils.click(player);
                        refresh();
                    });
        }

        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new MainMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }
}
