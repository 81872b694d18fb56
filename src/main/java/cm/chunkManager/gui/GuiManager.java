/*
 * Tracks, by player UUID, which Menu each player has open. It passes clicks in the top inventory
 * to that menu and cancels all clicks and drags while a menu is tracked. openMenu drops requests
 * that come within a per-player cooldown, then opens the menu one tick later. For a StatsMenu it
 * also starts a repeating refresh timer. On close, the entry is removed only if the closed
 * inventory is that menu's own; two ticks later the timer and cooldown are cleared if nothing is
 * tracked.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public class GuiManager implements Listener {

    private final ChunkManager plugin;
    private final Map<UUID, Menu> openMenus;
    private final Map<UUID, Scheduler.Handle> updateTasks;
    /**
     * Holds the time, in milliseconds, of each player's last accepted openMenu call.
     */
    private final Map<UUID, Long> navigationCooldown;
    private final long cooldownMs;

    public GuiManager(ChunkManager plugin) {
        this.plugin = plugin;
        this.openMenus = new ConcurrentHashMap<>();
        this.updateTasks = new ConcurrentHashMap<>();
        this.navigationCooldown = new ConcurrentHashMap<>();
        // The cooldown defaults to 300 ms when gui.cooldown is absent.
        this.cooldownMs = plugin.getConfig().getLong("gui.cooldown", 300L);
    }

    public void openMainMenu(Player player) {
        openMenu(player, new MainMenu(plugin, player, this));
    }

    public void openMenu(Player player, Menu menu) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        Long lastNav = navigationCooldown.get(uuid);
        // Requests inside the window are silently dropped. With a 300 ms cooldown, a last open at
        // 1000 and a new call at 1200, the gap is 200, so the call is ignored.
        if (lastNav != null && now - lastNav < cooldownMs) {
            return;
        }
        // The time is recorded when the request is accepted, before the delayed open runs.
        navigationCooldown.put(uuid, now);

        stopAutoUpdate(uuid);

        // The new menu replaces the player's entry before it opens. The close event for the old
        // inventory then finds the new menu in the map and keeps it.
        Scheduler.runGlobalLater(plugin, () -> {
            openMenus.put(uuid, menu);
            menu.open();
            startAutoUpdate(player, menu);
        }, 1L);
    }

    public void closeMenu(Player player) {
        UUID uuid = player.getUniqueId();
        openMenus.remove(uuid);
        stopAutoUpdate(uuid);
    }

    private void startAutoUpdate(Player player, Menu menu) {
        UUID uuid = player.getUniqueId();
        stopAutoUpdate(uuid);

        // Only StatsMenu gets a refresh timer; for other menus the timer stopped above stays
        // stopped.
        if (!(menu instanceof StatsMenu)) return;

        int interval = plugin.getConfig().getInt("gui.update-interval", 20);
        // Values below 10 ticks are replaced with 20, not raised to 10, so 5 becomes 20.
        if (interval < 10) interval = 20;

        Scheduler.Handle handle = Scheduler.runGlobalTimer(plugin, () -> {
            Menu currentMenu = openMenus.get(uuid);
            // The timer stops itself once the player's tracked menu is no longer a StatsMenu or
            // the player has gone offline.
            if (currentMenu instanceof StatsMenu && player.isOnline()) {
                currentMenu.refresh();
            } else {
                stopAutoUpdate(uuid);
            }
        }, interval, interval);

        updateTasks.put(uuid, handle);
    }

    private void stopAutoUpdate(UUID uuid) {
        // Removing the handle first means a second call finds nothing and does nothing.
        Scheduler.Handle handle = updateTasks.remove(uuid);
        if (handle != null && !handle.isCancelled()) {
            handle.cancel();
        }
    }

    /**
     * HIGHEST priority runs after lower priorities, so the DENY result set here is not overridden by them.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;

        Menu menu = openMenus.get(player.getUniqueId());
        if (menu == null) return;

        // Cancel FIRST, always
        event.setCancelled(true);
        // The click is both cancelled and denied before any menu code runs, so no item can move
        // even if the click handler throws.
        event.setResult(Event.Result.DENY);

        // Handle null clicks (clicking outside inventory)
        if (event.getClickedInventory() == null) return;

        // Only process clicks on OUR inventory (top), not player inventory
        if (!event.getClickedInventory().equals(event.getView().getTopInventory())) {
            return;
        }

        // Raw slots from 0 to the menu size belong to the top inventory, so the bounds check
        // limits clicks to the menu's own slots.
        int slot = event.getRawSlot();
        if (slot >= 0 && slot < menu.getSize()) {
            menu.handleClick(slot, event.isRightClick());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (openMenus.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * MONITOR runs after every other priority, so this handler sees the close after all other
     * listeners have handled it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        // The entry is removed only when the closed inventory is the tracked menu's own. A close
        // caused by switching menus leaves the newer menu's entry in place.
        openMenus.computeIfPresent(uuid, (id, menu) -> event.getInventory().equals(menu.inv) ? null : menu);

        // Waits two ticks, longer than openMenu's one-tick delay, so a menu reopened in that
        // window keeps its timer and cooldown.
        Scheduler.runGlobalLater(plugin, () -> {
            if (!openMenus.containsKey(uuid)) {
                stopAutoUpdate(uuid);
                navigationCooldown.remove(uuid);
            }
        }, 2L);
    }

    public void shutdown() {
        // Cancels every refresh timer before clearing the maps; after this call no menu is tracked
        // and clicks are no longer intercepted.
        updateTasks.values().forEach(handle -> {
            if (handle != null && !handle.isCancelled()) {
                handle.cancel();
            }
        });
        updateTasks.clear();
        openMenus.clear();
        navigationCooldown.clear();
    }
}
