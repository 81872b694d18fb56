// Stand-in server for ChunkManager: the console lines (players, clicks, spawning, regions, chunks, lag, waiting).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.multiverse.MultiverseCore;

final class Console {
    static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("join", "join <player> [world x y z] [bedrock]"),
            Map.entry("quit", "quit <player>"),
            Map.entry("as", "as <player> <command line>"),
            Map.entry("move", "move <player> x y z"),
            Map.entry("tp", "tp <player> <world> x y z"),
            Map.entry("portal", "portal <player> nether|end"),
            Map.entry("click", "click <player> <slot> [right]"),
            Map.entry("close", "close <player>"),
            Map.entry("look", "look <player>"),
            Map.entry("ping", "ping <player> <ms>"),
            Map.entry("spawn", "spawn <world> <chunkX> <chunkZ> <TYPE|CHEST> <count> [name] [equipped]"),
            Map.entry("region", "region <world> <id> x1 z1 x2 z2"),
            Map.entry("alias", "alias <world> <alias>"),
            Map.entry("chunks", "chunks [world]"),
            Map.entry("lag", "lag <ms>"),
            Map.entry("wait", "wait <ticks>"),
            Map.entry("stop", "stop"));

    private final StandinServer s;

    /** A one-line complaint about a console line. */
    @SuppressWarnings("serial")
    private static final class Bad extends RuntimeException {
        Bad(String message) {
            super(message, null, false, false);
        }
    }

    Console(StandinServer s) {
        this.s = s;
    }

    void exec(String line) {
        String[] a = line.trim().split("\\s+");
        String verb = a[0].toLowerCase(Locale.ROOT);
        if (verb.isEmpty()) {
            return;
        }
        if (s.stopped) {
            s.print("Server stopped");
            return;
        }
        try {
            if (verb.startsWith("/") || !USAGE.containsKey(verb)) {
                s.dispatch(s.consoleSender, line);
                return;
            }
            if (a.length < required(USAGE.get(verb))) {
                throw new Bad("Usage: " + USAGE.get(verb));
            }
            run(verb, a, line);
        } catch (Bad e) {
            s.print(e.getMessage());
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            s.print("Usage: " + USAGE.get(verb));
        } catch (RuntimeException e) {
            s.print("Error: " + e);
        }
    }

    private void run(String verb, String[] a, String line) {
        switch (verb) {
            case "join" -> join(a);
            case "quit" -> {
                StandinPlayer p = player(a[1]);
                p.closeInventory();
                s.events.callEvent(new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game"));
                s.players.remove(p);
                p.online = false;
                s.print("quit " + p.getName() + ": done");
            }
            case "as" -> s.dispatch(player(a[1]), line.trim().split("\\s+", 3)[2]);
            case "move" -> {
                StandinPlayer p = player(a[1]);
                Location to = new Location(p.getWorld(), num(a[2]), num(a[3]), num(a[4]));
                go("move", p, new PlayerMoveEvent(p, p.getLocation(), to));
            }
            case "tp" -> {
                StandinPlayer p = player(a[1]);
                Location to = new Location(world(a[2]), num(a[3]), num(a[4]), num(a[5]));
                go("tp", p, new PlayerTeleportEvent(p, p.getLocation(), to, TeleportCause.COMMAND));
            }
            case "portal" -> portal(player(a[1]), a[2].toLowerCase(Locale.ROOT));
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equalsIgnoreCase("right"));
            case "close" -> {
                StandinPlayer p = player(a[1]);
                p.closeInventory();
                s.print("close " + p.getName() + ": done");
            }
            case "look" -> look(player(a[1]));
            case "ping" -> {
                StandinPlayer p = player(a[1]);
                p.ping = Integer.parseInt(a[2]);
                s.print("ping " + p.getName() + ": " + p.ping);
            }
            case "spawn" -> spawn(a);
            case "region" -> {
                World w = world(a[1]);
                int x1 = Integer.parseInt(a[3]), z1 = Integer.parseInt(a[4]);
                int x2 = Integer.parseInt(a[5]), z2 = Integer.parseInt(a[6]);
                ProtectedCuboidRegion r = new ProtectedCuboidRegion(a[2], BlockVector3.at(x1, 0, z1),
                        BlockVector3.at(x2, 255, z2));
                s.regionManager(w.getName()).addRegion(r);
                s.print("region " + r.getId() + ": " + w.getName() + " " + r.getMinimumPoint() + " "
                        + r.getMaximumPoint());
            }
            case "alias" -> {
                World w = world(a[1]);
                String alias = line.trim().split("\\s+", 3)[2];
                ((MultiverseCore) s.events.getPlugin("Multiverse-Core")).setAlias(w.getName(), alias);
                s.print("alias " + w.getName() + ": " + alias);
            }
            case "chunks" -> chunks(a.length > 1 ? List.of((StandinWorld) world(a[1])) : s.worlds);
            case "lag" -> {
                s.lag = Math.max(0, Long.parseLong(a[1]));
                s.print("lag: " + s.lag + " ms");
            }
            case "wait" -> s.waitTicks(Integer.parseInt(a[1]));
            default -> s.shutdown();
        }
    }

    /** Words of a usage line outside [...], a <...> group counting as one. */
    private static int required(String usage) {
        return (int) Pattern.compile("<[^>]*>|\\S+").matcher(usage.replaceAll("\\[[^]]*]", "")).results().count();
    }

    private StandinPlayer player(String name) {
        StandinPlayer p = s.player(name);
        if (p == null) {
            throw new Bad("No player online named " + name);
        }
        return p;
    }

    private World world(String name) {
        World w = s.getWorld(name);
        if (w == null) {
            throw new Bad("No world named " + name);
        }
        return w;
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private static String where(Location l) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", l.getWorld().getName(), l.getX(), l.getY(), l.getZ());
    }

    private void join(String[] a) {
        String name = a[1];
        if (s.player(name) != null) {
            throw new Bad(name + " is already online");
        }
        boolean bedrock = a[a.length - 1].equalsIgnoreCase("bedrock");
        int n = a.length - (bedrock ? 1 : 0);
        Location at;
        if (n == 2) {
            at = s.worlds.get(0).getSpawnLocation();
        } else if (n == 6) {
            at = new Location(world(a[2]), num(a[3]), num(a[4]), num(a[5]));
        } else {
            throw new Bad("Usage: " + USAGE.get("join"));
        }
        StandinPlayer p = new StandinPlayer(s, name, bedrock, at);
        s.players.add(p);
        s.events.callEvent(new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game"));
        s.loadAround(p);
        s.print("join " + name + ": " + where(p.getLocation()) + (bedrock ? " bedrock" : ""));
    }

    /** Applies the move unless the event was cancelled. */
    private void go(String verb, StandinPlayer p, PlayerMoveEvent e) {
        s.events.callEvent(e);
        if (e.isCancelled()) {
            s.print(verb + " " + p.getName() + ": cancelled");
        } else {
            p.moveTo(e.getTo());
            s.print(verb + " " + p.getName() + ": " + where(p.getLocation()));
        }
    }

    private void portal(StandinPlayer p, String kind) {
        Location from = p.getLocation();
        World.Environment env = from.getWorld().getEnvironment();
        Location to;
        TeleportCause cause;
        if (kind.equals("nether")) {
            if (env == World.Environment.THE_END) {
                throw new Bad("No nether portal in the end");
            }
            boolean back = env == World.Environment.NETHER;
            // Only x and z are scaled by 8 either way, with no portal search or world-border clamp
            // as on a real server.
            double f = back ? 8 : 1 / 8.0;
            to = new Location(world(back ? "world" : "world_nether"), from.getX() * f, from.getY(), from.getZ() * f);
            cause = TeleportCause.NETHER_PORTAL;
        } else if (kind.equals("end")) {
            // Entering the end lands on that world's spawn location rather than on the obsidian
            // platform a real server uses, and leaving goes to the overworld spawn, not to the
            // player's bed.
            to = world(env == World.Environment.THE_END ? "world" : "world_the_end").getSpawnLocation();
            cause = TeleportCause.END_PORTAL;
        } else {
            throw new Bad("Usage: " + USAGE.get("portal"));
        }
        go("portal", p, new PlayerPortalEvent(p, from, to, cause));
    }

    private void click(StandinPlayer p, int raw, boolean right) {
        Inv.View v = p.view;
        int top = v.getTopInventory().getSize();
        Inv inv = raw < 0 ? null : raw < top ? v.getTopInventory()
                : raw < top + v.getBottomInventory().getSize() ? v.getBottomInventory() : null;
        int slot = inv == v.getTopInventory() ? raw : raw - top;
        ItemStack item = inv == null ? null : inv.getItem(slot);
        // The action ignores the click type, so a right click counts and moves the whole stack
        // like a left one where a real server reports PICKUP_HALF or PLACE_ONE; a click outside
        // with an item on the cursor is NOTHING here, not a drop.
        InventoryAction action = inv == null || item == null && p.cursor == null ? InventoryAction.NOTHING
                : item == null ? InventoryAction.PLACE_ALL
                : p.cursor == null ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
        // Every slot inside the view is CONTAINER, even hotbar or armour slots that a real server
        // marks as QUICKBAR or ARMOR.
        InventoryClickEvent e = new InventoryClickEvent(v,
                inv == null ? InventoryType.SlotType.OUTSIDE : InventoryType.SlotType.CONTAINER, raw,
                right ? ClickType.RIGHT : ClickType.LEFT, action);
        s.events.callEvent(e);
        if (e.isCancelled()) {
            s.print("click " + raw + ": cancelled");
            return;
        }
        if (inv != null) {
            // Items are swapped whole, never merged into a matching stack as a real server would
            // do.
            inv.setItem(slot, p.cursor);
            p.cursor = item;
        }
        s.print("click " + raw + ": allowed");
    }

    private void look(StandinPlayer p) {
        Inv.View v = p.view;
        s.print("title: " + ChatColor.stripColor(v.getTitle()));
        Inv top = v.getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null) {
                continue;
            }
            StringBuilder b = new StringBuilder(i + ": " + item.getType());
            ItemMeta meta = item.getItemMeta();
            String name = meta == null ? "" : ChatColor.stripColor(meta.getDisplayName());
            if (!name.isBlank()) {
                b.append(' ').append(name);
            }
            if (meta != null && meta.getLore() != null) {
                for (String l : meta.getLore()) {
                    String text = ChatColor.stripColor(l);
                    b.append(" | ").append(text.isEmpty() ? "\"\"" : text);
                }
            }
            s.print(b.toString());
        }
        List<String> shown = new ArrayList<>();
        synchronized (p.particles) {
            p.particles.forEach((rgb, count) -> shown.add(rgb + " x" + count));
            p.particles.clear();
        }
        s.print("particles: " + (shown.isEmpty() ? "none" : String.join(", ", shown)));
    }

    private void spawn(String[] a) {
        StandinWorld w = (StandinWorld) world(a[1]);
        int cx = Integer.parseInt(a[2]), cz = Integer.parseInt(a[3]);
        String type = a[4].toUpperCase(Locale.ROOT);
        int count = Integer.parseInt(a[5]);
        String name = null;
        boolean equipped = false;
        for (int i = 6; i < a.length; i++) {
            if (a[i].equalsIgnoreCase("equipped")) {
                equipped = true;
            } else {
                name = a[i];
            }
        }
        if (!type.equals("CHEST") && Ent.create(type, null, null, false) == null) {
            throw new Bad("Unknown type " + type + "; one of CHEST " + Ent.TYPES);
        }
        StandinChunk c = w.chunk(cx, cz);
        for (int i = 0; i < count; i++) {
            if (type.equals("CHEST")) {
                c.tiles.add(() -> Material.CHEST);
            } else {
                c.entities.add(Ent.create(type, c, name, equipped));
            }
        }
        w.load(cx, cz);
        s.print("spawn: " + count + " " + type + " in " + w.getName() + " " + cx + "," + cz);
    }

    private void chunks(List<StandinWorld> worlds) {
        for (StandinWorld w : worlds) {
            List<StandinChunk> all = new ArrayList<>(w.chunks.values());
            all.sort(Comparator.comparingInt((StandinChunk c) -> c.x).thenComparingInt(c -> c.z));
            StringBuilder loaded = new StringBuilder();
            StringBuilder ticketed = new StringBuilder();
            int nl = 0;
            int nt = 0;
            for (StandinChunk c : all) {
                if (c.loaded) {
                    nl++;
                    loaded.append(' ').append(c.x).append(',').append(c.z);
                }
                if (!c.tickets.isEmpty()) {
                    nt++;
                    ticketed.append(' ').append(c.x).append(',').append(c.z);
                }
            }
            s.print(w.getName() + ": " + nl + " loaded:" + loaded);
            s.print(w.getName() + ": " + nt + " ticketed:" + ticketed);
        }
    }
}
