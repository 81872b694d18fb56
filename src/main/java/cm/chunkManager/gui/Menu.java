/*
 * Base class for the inventory menus. open creates the inventory from getTitle and getSize, lets
 * the subclass fill it in build through setItem, and then shows it. handleClick runs whatever
 * action is bound to the clicked slot. inv is null until open runs, so build, setItem and refresh
 * depend on open having been called first.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Base of the menus: builds the inventory from getTitle/getSize/build and binds clicks to slots.
 */
public abstract class Menu {
    protected final ChunkManager plugin;
    protected final Player player;
    protected final GuiManager guiManager;
    protected Inventory inv;
    /**
     * Left-click and right-click actions are kept in separate maps, keyed by slot number.
     */
    private final Map<Integer, Runnable> leftActions = new HashMap<>();
    private final Map<Integer, Runnable> rightActions = new HashMap<>();

    protected Menu(ChunkManager plugin, Player player, GuiManager guiManager) {
        this.plugin = plugin;
        this.player = player;
        this.guiManager = guiManager;
    }

    public abstract String getTitle();

    public abstract int getSize();

    public abstract void build();

    public void open() {
        // Bukkit requires a chest size that is a multiple of 9, up to 54, and rejects other sizes.
        // The holder is null.
        inv = Bukkit.createInventory(null, getSize(), getTitle());
        build();
        player.openInventory(inv);
    }

    /** Rebuilds the contents in the same inventory. */
    public void refresh() {
        // Clearing the action maps as well stops actions from a previous build firing on slots the
        // new build leaves empty.
        inv.clear();
        leftActions.clear();
        rightActions.clear();
        build();
    }

    protected void setItem(int slot, ItemStack item, Runnable action) {
        // The same action is bound to both left and right click.
        setItem(slot, item, action, action);
    }

    protected void setItem(int slot, ItemStack item, Runnable leftAction, Runnable rightAction) {
        inv.setItem(slot, item);
        // A later call on the same slot replaces the earlier binding. A null action is stored as
        // "no action".
        leftActions.put(slot, leftAction);
        rightActions.put(slot, rightAction);
    }

    public void handleClick(int slot, boolean rightClick) {
        // Unbound slots, including the border panes, return null and do nothing.
        Runnable action = (rightClick ? rightActions : leftActions).get(slot);
        if (action != null) action.run();
    }
}
