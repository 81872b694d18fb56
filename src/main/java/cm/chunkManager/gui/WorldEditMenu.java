/*
 * Builds a 54-slot inventory menu for editing one world's chunk-management settings, which are
 * held by the plugin's WorldSettingsManager. build() places a header, two on/off toggles, a
 * world-info item and four numeric settings, plus back and close buttons. Each click handler
 * writes a new value through the manager under the world's name, plays a click and calls
 * refresh(). Numeric settings move by one step per click and are clamped to fixed ranges that
 * match the ranges printed in their lore.
 */
package cm.chunkManager.gui;

import static org.bukkit.ChatColor.*;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.components.WorldSettingsManager.WorldSettings;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WorldEditMenu extends Menu {
    private final World world;
    /**
     * The name is captured once at construction and used as the key for every settings read and
     * write in this menu.
     */
    private final String worldName;

    public WorldEditMenu(ChunkManager plugin, Player player, GuiManager guiManager, World world) {
        super(plugin, player, guiManager);
        this.world = world;
        this.worldName = world.getName();
    }

    @Override
    public String getTitle() {
        String displayName = plugin.getWorldSettingsManager().getWorldDisplayName(world);
        return GuiUtils.title(WHITE + "" + BOLD + displayName);
    }

    @Override
    public int getSize() {
        return 54;
    }

    @Override
    public void build() {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        // The settings are read once per build. The toggle lambdas capture this snapshot, so each
        // toggle negates the value that was shown when the menu was built.
        WorldSettings settings = wsm.getSettings(worldName);

        // Header
        setItem(4, buildHeader(settings), null);

        // Toggles
        setItem(11, GuiUtils.toggle("Enabled", settings.enabled, Material.LEVER), () -> {
            // For example, if the snapshot had enabled true, this writes false.
            wsm.updateEnabled(worldName, !settings.enabled);
            GuiUtils.click(player);
            refresh();
        });

        setItem(13, GuiUtils.toggle("Smart Unload", settings.smartUnloading, Material.HOPPER), () -> {
            wsm.updateSmartUnloading(worldName, !settings.smartUnloading);
            GuiUtils.click(player);
            refresh();
        });

        // World Info
        setItem(15, buildInfo(), null);

        // Settings with +/-
        setItem(20, buildValue("Chunk Radius", settings.chunkRadius, 1, 10, Material.ENDER_EYE, GREEN),
                () -> adjustRadius(1), () -> adjustRadius(-1));

        setItem(22, buildValue("Max/Tick", settings.maxChunksPerTick, 1, 20, Material.MINECART, GOLD),
                () -> adjustMaxChunks(1), () -> adjustMaxChunks(-1));

        setItem(24, buildValue("Safety Radius", settings.safetyRadius, 1, 8, Material.SHIELD, AQUA),
                () -> adjustSafety(1), () -> adjustSafety(-1));

        setItem(30, buildValue("Priority", settings.priority, 1, 10, Material.GOLD_INGOT, YELLOW),
                () -> adjustPriority(1), () -> adjustPriority(-1));

        // Navigation
        setItem(45, GuiUtils.back(),
                () -> guiManager.openMenu(player, new WorldSettingsMenu(plugin, player, guiManager)));
        setItem(53, GuiUtils.close(), () -> player.closeInventory());

        GuiUtils.applyBorder(inv, getSize());
    }

    private void adjustRadius(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettings settings = wsm.getSettings(worldName);
        // The current value is re-read and the new value is clamped to 1-10. For example, radius
        // 10 plus 1 gives 11, which clamps to 10. That equals the current value, so nothing is
        // written, no click is played and no refresh happens.
        int newVal = Math.max(1, Math.min(10, settings.chunkRadius + delta));
        if (newVal != settings.chunkRadius) {
            wsm.updateRadius(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private void adjustMaxChunks(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettings settings = wsm.getSettings(worldName);
        // The 1-20 clamp matches the range shown in the lore at slot 22.
        int newVal = Math.max(1, Math.min(20, settings.maxChunksPerTick + delta));
        if (newVal != settings.maxChunksPerTick) {
            wsm.updateMaxChunks(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private void adjustSafety(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettings settings = wsm.getSettings(worldName);
        // The 1-8 clamp matches the range shown in the lore at slot 24.
        int newVal = Math.max(1, Math.min(8, settings.safetyRadius + delta));
        if (newVal != settings.safetyRadius) {
            wsm.updateSafetyRadius(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private void adjustPriority(int delta) {
        WorldSettingsManager wsm = plugin.getWorldSettingsManager();
        WorldSettings settings = wsm.getSettings(worldName);
        int newVal = Math.max(1, Math.min(10, settings.priority + delta));
        if (newVal != settings.priority) {
            wsm.updatePriority(worldName, newVal);
            GuiUtils.click(player);
            refresh();
        }
    }

    private ItemStack buildHeader(WorldSettings settings) {
        // The header icon depends on the environment. Nether and End get their own blocks, and
        // every other environment falls back to grass.
        Material mat = switch (world.getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };

        String displayName = plugin.getWorldSettingsManager().getWorldDisplayName(world);

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(GRAY + "Type: " + WHITE + world.getEnvironment().name());
        // The status line reflects the settings snapshot passed in from build.
        lore.add(GRAY + "Status: " + (settings.enabled ? GREEN + "Enabled" : RED + "Disabled"));

        return GuiUtils.item(mat, AQUA + "" + BOLD + displayName, lore);
    }

    /**
     * Here min and max are used only for the lore text. The real limits are enforced separately in
     * the adjust methods, so changing a range means editing both places.
     */
    private ItemStack buildValue(String name, int value, int min, int max, Material icon, ChatColor color) {
        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(WHITE + "Value: " + AQUA + value);
        lore.add(DARK_GRAY + "Range: " + min + "-" + max);
        lore.add("");
        lore.add(DARK_GRAY + "Left-click +1 | Right-click -1");
        return GuiUtils.item(icon, color + name, lore);
    }

    private ItemStack buildInfo() {
        int chunks = 0, players = 0, entities = 0;
        // All counts start at 0. If a call throws, the counts gathered before the failure are kept
        // and the rest stay 0. For example, a failure in getPlayers leaves the chunk count filled
        // and shows 0 players and 0 entities.
        try {
            chunks = world.getLoadedChunks().length;
            players = world.getPlayers().size();
            // Entities are counted only when GuiUtils.canAccessEntities() returns true; otherwise
            // the count is shown as 0.
            if (GuiUtils.canAccessEntities()) {
                entities = world.getEntities().size();
            }
        } catch (Exception e) {
        }

        List<String> lore = new ArrayList<>();
        lore.add("");
        lore.add(GRAY + "Loaded Chunks: " + WHITE + chunks);
        lore.add(GRAY + "Players: " + WHITE + players);
        lore.add(GRAY + "Entities: " + WHITE + entities);
        return GuiUtils.item(Material.BOOK, WHITE + "World Info", lore);
    }
}
