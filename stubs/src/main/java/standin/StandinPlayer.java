// Stand-in server for ChunkManager: an in-memory Player (an operator) joined from the console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandinPlayer implements Player {
    private final StandinServer server;
    private final String name;
    private final UUID id;
    final boolean bedrock;
    private volatile Location location;
    volatile int ping;
    volatile boolean online = true;
    final Inv inventory = new Inv(36, "Inventory");
    private final Inv.View home = new Inv.View(this, new Inv(5, "Crafting"), inventory, "Crafting");
    volatile Inv.View view = home;
    ItemStack cursor;
    /** "r,g,b" -> count of dust particles shown since the last look. */
    final Map<String, Integer> particles = new LinkedHashMap<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = ChatColor.stripColor(BaseComponent.toPlainText(components));
            server.print("[" + name + "] " + (position == ChatMessageType.ACTION_BAR ? "(action bar) " : "") + text);
        }
    };

    StandinPlayer(StandinServer server, String name, boolean bedrock, Location at) {
        this.server = server;
        this.name = name;
        this.bedrock = bedrock;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = at.clone();
    }

    int chunkX() {
        return location.getBlockX() >> 4;
    }

    int chunkZ() {
        return location.getBlockZ() >> 4;
    }

    /** Moves without an event and loads the chunks in view. */
    void moveTo(Location to) {
        location = to.clone();
        server.loadAround(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public String getCustomName() {
        return null;
    }

    @Override
    public boolean isDead() {
        // Fixed at false here; Bukkit reports true for a player whose health is zero.
        return false;
    }

    @Override
    public void remove() {
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        // Only this stub's Inv can be opened; other inventories fail this cast, unlike Bukkit.
        Inv top = (Inv) inventory;
        view = new Inv.View(this, top, this.inventory, top.title);
        return view;
    }

    @Override
    public void closeInventory() {
        Inv.View open = view;
        if (open == home) {
            return;
        }
        view = home;
        server.events.callEvent(new InventoryCloseEvent(open));
        ItemStack held = cursor;
        cursor = null;
        // The cursor item only fills the first empty slot and is lost if none is free; a real
        // server stacks or drops it.
        if (held != null && inventory.firstEmpty() >= 0) {
            inventory.setItem(inventory.firstEmpty(), held);
        }
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public int getPing() {
        return ping;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to.clone(),
                PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.events.callEvent(e);
        if (e.isCancelled()) {
            return false;
        }
        moveTo(e.getTo());
        return true;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    /**
     * Plays nothing, while Bukkit sends the sound to the client.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        // Only dust counts per colour are kept; Bukkit shows every particle.
        if (data instanceof Particle.DustOptions d) {
            Color c = d.getColor();
            synchronized (particles) {
                particles.merge(c.getRed() + "," + c.getGreen() + "," + c.getBlue(), count, Integer::sum);
            }
        }
    }

    @Override
    public String toString() {
        return "Player{" + name + "}";
    }
}
