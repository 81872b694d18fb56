/*
 * Builds a 54-slot menu of feature toggles. Each toggle shows a boolean read from the
 * configuration manager; clicking it saves the opposite value, plays a click for the player and
 * calls refresh. Two bottom-row slots either return to the settings menu or close the inventory,
 * and a border is applied once every item is placed.
 */
package cm.chunkManager.gui;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.ConfigurationManager;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class FeaturesMenu extends Menu {

    public FeaturesMenu(ChunkManager plugin, Player player, GuiManager guiManager) {
        super(plugin, player, guiManager);
    }

    @Override
    public String getTitle() {
        return GuiUtils.title("Feature Toggles");
    }

    @Override
    public int getSize() {
        // Six rows of nine slots, numbered from 0 at the top left, so slot 45 starts the bottom
        // row and slot 53 ends it.
        return 54;
    }

    @Override
    public void build() {
        ConfigurationManager cfg = plugin.getConfigManager();

        // Slot 4 is the centre of the top row.
        setItem(4, GuiUtils.header("Feature Toggles", "Toggle server features"), null);

        // The value is read once per build and captured by the lambda below. A click saves the
        // inverse of what the item showed, without reading the config again. For example, an item
        // showing false saves true.
        boolean entityLimiter = cfg.isEntityLimiterEnabled();
        // Toggles sit on slots 10, 12, 14 and 16 (columns 1, 3, 5 and 7 of the second row), then
        // 20, 22 and 24, then 30 and 32. This gives a staggered three-row layout.
        setItem(10, GuiUtils.toggle("Entity Limiter", entityLimiter, Material.IRON_SWORD,
                "Auto-cull excess entities", "per chunk"),
                () -> {
                    cfg.saveEntityLimiterEnabled(!entityLimiter);
                    GuiUtils.click(player);
                    // Refresh follows the save so the menu can show the new setting, and the next
                    // build captures the updated value for the next click.
                    refresh();
                });

        boolean tpsThrottle = cfg.isTpsThrottleEnabled();
        setItem(12, GuiUtils.toggle("TPS Throttle", tpsThrottle, Material.REPEATER,
                "Throttle operations when", "TPS drops"),
                () -> {
                    cfg.saveTpsThrottleEnabled(!tpsThrottle);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean loadPriority = cfg.isLoadPriorityEnabled();
        setItem(14, GuiUtils.toggle("Load Priority", loadPriority, Material.HOPPER,
                "Prioritize chunk loads", "near players"),
                () -> {
                    cfg.saveLoadPriorityEnabled(!loadPriority);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean ticketSystem = cfg.isTicketSystemEnabled();
        setItem(16, GuiUtils.toggle("Chunk Tickets", ticketSystem, Material.PAPER,
                "Keep important chunks", "loaded efficiently"),
                () -> {
                    cfg.saveTicketSystemEnabled(!ticketSystem);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean teleportPreload = cfg.isTeleportPreloadEnabled();
        setItem(20, GuiUtils.toggle("Teleport Preload", teleportPreload, Material.ENDER_PEARL,
                "Preload chunks at", "teleport destination"),
                () -> {
                    cfg.saveTeleportPreloadEnabled(!teleportPreload);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean portalPreload = cfg.isPortalPreloadEnabled();
        setItem(22, GuiUtils.toggle("Portal Preload", portalPreload, Material.OBSIDIAN,
                "Preload nether/end", "portal destinations"),
                () -> {
                    cfg.savePortalPreloadEnabled(!portalPreload);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean adaptiveLoading = cfg.isAdaptiveLoadingEnabled();
        setItem(24, GuiUtils.toggle("Adaptive Loading", adaptiveLoading, Material.SPYGLASS,
                "Adjust radius based on", "player ping"),
                () -> {
                    cfg.saveAdaptiveLoadingEnabled(!adaptiveLoading);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean geyserDetect = cfg.isGeyserAutoDetect();
        setItem(30, GuiUtils.toggle("Geyser Detection", geyserDetect, Material.SCULK_SENSOR,
                "Detect Bedrock players", "and reduce radius"),
                () -> {
                    cfg.saveGeyserAutoDetect(!geyserDetect);
                    GuiUtils.click(player);
                    refresh();
                });

        boolean costTracking = cfg.isChunkCostEnabled();
        setItem(32, GuiUtils.toggle("Cost Tracking", costTracking, Material.GOLD_INGOT,
                "Track chunk performance", "cost for /cmtop"),
                () -> {
                    cfg.saveChunkCostEnabled(!costTracking);
                    GuiUtils.click(player);
                    refresh();
                });

        // A new SettingsMenu is built on each click, reusing this menu's plugin, player and GUI
        // manager.
        setItem(45, GuiUtils.back(), () -> guiManager.openMenu(player, new SettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        // This runs after every setItem call and covers the full menu size on inv.
        GuiUtils.applyBorder(inv, getSize());
    }
}
