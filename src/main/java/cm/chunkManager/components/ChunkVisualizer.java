/*
 * Draws particle outlines of the 5x5 chunks around each player who has opted in, coloured by
 * whether the chunk is frozen and by the chunk's heat from the plugin's smart unloader. toggle and
 * remove edit a concurrent set of viewer UUIDs. A repeating global timer, started by the
 * constructor, walks that set every 8 ticks, drops players who are gone and draws for the rest. On
 * Folia the drawing is handed to each player's entity scheduler; elsewhere it runs inside the
 * timer task. shutdown cancels the timer and empties the set.
 */
package cm.chunkManager.components;

import cm.chunkManager.ChunkManager;
import cm.chunkManager.utils.Scheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class ChunkVisualizer {
    private final ChunkManager plugin;
    /**
     * A concurrent key set lets the timer iterate and remove entries while commands toggle
     * viewers, without a ConcurrentModificationException.
     */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    /**
     * Set by start in the constructor and used by shutdown to cancel the timer.
     */
    private Scheduler.Handle timerHandle;

    /**
     * Heat colours from hottest to coolest are red, yellow, green and blue; cyan marks frozen
     * chunks and white the corner posts. The float is the dust particle size.
     */
    private static final Particle.DustOptions RED =
            new Particle.DustOptions(Color.fromRGB(255, 60, 60), 1.2f);
    private static final Particle.DustOptions YELLOW =
            new Particle.DustOptions(Color.fromRGB(255, 200, 40), 1.2f);
    private static final Particle.DustOptions GREEN =
            new Particle.DustOptions(Color.fromRGB(80, 220, 80), 1.2f);
    private static final Particle.DustOptions BLUE =
            new Particle.DustOptions(Color.fromRGB(80, 130, 255), 1.0f);
    private static final Particle.DustOptions CYAN =
            new Particle.DustOptions(Color.fromRGB(0, 255, 255), 1.4f);
    private static final Particle.DustOptions CORNER =
            new Particle.DustOptions(Color.WHITE, 1.5f);

    /**
     * The timer starts as soon as the object is built, so render runs from then on and simply
     * finds an empty set until someone toggles on.
     */
    public ChunkVisualizer(ChunkManager plugin) {
        this.plugin = plugin;
        start();
    }

    private void start() {
        // First run after 8 ticks, then every 8 ticks.
        timerHandle = Scheduler.runGlobalTimer(plugin, this::render, 8L, 8L);
    }

    /**
     * Returns the new state: true when the player was added, false when removed.
     */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (viewers.contains(id)) {
            viewers.remove(id);
            return false;
        }
        viewers.add(id);
        return true;
    }

    public void remove(UUID id) {
        viewers.remove(id);
    }

    public boolean isViewing(Player player) {
        return viewers.contains(player.getUniqueId());
    }

    private void render() {
        // Iteration over a ConcurrentHashMap key set is weakly consistent, so removing the current
        // id inside the loop is allowed.
        for (UUID id : viewers) {
            Player player = plugin.getServer().getPlayer(id);
            // Unknown or offline players are pruned here, so a viewer who leaves without a remove
            // call does not stay in the set.
            if (player == null || !player.isOnline()) {
                viewers.remove(id);
                continue;
            }
            // On Folia a player's world and location may only be read on the thread that owns that
            // entity, so the draw is scheduled there.
            if (Scheduler.isFolia()) {
                Scheduler.runEntity(plugin, player, () -> drawBorders(player));
            } else {
                drawBorders(player);
            }
        }
    }

    private void drawBorders(Player player) {
        World world = player.getWorld();
        Location loc = player.getLocation();
        // Shifting right by 4 is floor division by 16, which also gives the right chunk for
        // negative coordinates: block -1 is in chunk -1 and block 31 in chunk 1.
        int pcx = loc.getBlockX() >> 4;
        int pcz = loc.getBlockZ() >> 4;
        double baseY = loc.getY();

        // dx and dz run from -2 to 2, covering 25 chunks centred on the player's chunk.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int cx = pcx + dx;
                int cz = pcz + dz;
                Particle.DustOptions color = getColor(world.getName(), cx, cz);
                drawChunkBorder(player, world, cx, cz, baseY, color);
            }
        }
    }

    private Particle.DustOptions getColor(String worldName, int cx, int cz) {
        ChunkFreezer freezer = plugin.getChunkFreezer();
        // Frozen state wins over heat; if the freezer is null, only heat decides the colour.
        if (freezer != null && freezer.isFrozen(worldName, cx, cz)) {
            return CYAN;
        }
        double heat = plugin.getSmartUnloader().getChunkHeat(worldName, cx, cz);
        // The bounds are strict: a heat of exactly 50 is yellow, exactly 10 is green and exactly 1
        // is blue.
        if (heat > 50) return RED;
        if (heat > 10) return YELLOW;
        if (heat > 1) return GREEN;
        return BLUE;
    }

    private void drawChunkBorder(Player player, World world,
                                  int cx, int cz,
                                  double baseY,
                                  Particle.DustOptions color) {
        // Converts a chunk to block coordinates: chunk 3 starts at block 48, and i runs 0 to 16 so
        // the outline reaches 64, the edge it shares with the next chunk.
        int bx = cx << 4;
        int bz = cz << 4;
        Location pLoc = player.getLocation();

        // Draws three horizontal rings, at baseY - 1.5, baseY and baseY + 1.5, with 17 points per
        // side; corner points are drawn twice.
        for (int layer = -1; layer <= 1; layer++) {
            double y = baseY + layer * 1.5;
            for (int i = 0; i <= 16; i++) {
                spawn(player, pLoc, world, bx + i, y, bz, color);
                spawn(player, pLoc, world, bx + i, y, bz + 16, color);
                spawn(player, pLoc, world, bx, y, bz + i, color);
                spawn(player, pLoc, world, bx + 16, y, bz + i, color);
            }
        }

        // Vertical corner posts from baseY - 2 to baseY + 3 in steps of 0.5, which gives 11 points
        // per post.
        for (double vy = baseY - 2; vy <= baseY + 3; vy += 0.5) {
            spawn(player, pLoc, world, bx, vy, bz, CORNER);
            spawn(player, pLoc, world, bx + 16, vy, bz, CORNER);
            spawn(player, pLoc, world, bx, vy, bz + 16, CORNER);
            spawn(player, pLoc, world, bx + 16, vy, bz + 16, CORNER);
        }
    }

    private void spawn(Player player, Location pLoc, World world,
                       double x, double y, double z,
                       Particle.DustOptions color) {
        double dx = x - pLoc.getX();
        double dy = y - pLoc.getY();
        double dz = z - pLoc.getZ();
        // 3600 is 60 squared, so points are compared by squared distance and no square root is
        // needed.
        if (dx * dx + dy * dy + dz * dz > 3600) return; // 60 block radius
        // Calling spawnParticle on the Player sends the particle to that player only, so other
        // players do not see the outline.
        player.spawnParticle(Particle.DUST,
                new Location(world, x, y, z),
                1, 0, 0, 0, 0, color);
    }

    public void shutdown() {
        if (timerHandle != null) timerHandle.cancel();
        viewers.clear();
    }
}
