/*
 * Removes surplus entities from a chunk, first under separate caps for dropped items, passive mobs
 * and hostile mobs, then under an overall cap. enforceLimit is the entry point. It skips a chunk
 * checked within the last 5 seconds, using a per-chunk timestamp map, counts the check, and then
 * runs cullEntities directly or, on Folia, as a task at the chunk's region. Players, named
 * entities and armor stands with equipment are neither counted nor removed. Running totals of
 * removals and checks are kept in atomic counters and reported by getStats.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.Scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EntityLimiter {
    private final JavaPlugin plugin;
    private final int totalLimit;
    private final int hostileLimit;
    private final int passiveLimit;
    private final int itemLimit;
    /**
     * Keyed by world;x;z with the last check time in milliseconds. Entries are added or
     * overwritten in this class but never removed.
     */
    private final Map<String, Long> cooldownMap;
    /**
     * Volatile, so a setEnabled call on one thread is seen by enforceLimit on another.
     */
    private volatile boolean enabled;
    private final AtomicLong totalCulled = new AtomicLong(0);
    private final AtomicLong chunksChecked = new AtomicLong(0);

    private static final long COOLDOWN_MS = 5000;

    public EntityLimiter(JavaPlugin plugin, int totalLimit, int hostileLimit,
                          int passiveLimit, int itemLimit) {
        this.plugin = plugin;
        this.totalLimit = totalLimit;
        this.hostileLimit = hostileLimit;
        this.passiveLimit = passiveLimit;
        this.itemLimit = itemLimit;
        this.cooldownMap = new ConcurrentHashMap<>();
        this.enabled = true;
    }

    public int enforceLimit(Chunk chunk) {
        if (!enabled) return 0;
        String key = chunkKey(chunk);
        long now = System.currentTimeMillis();
        Long lastRun = cooldownMap.get(key);
        // With a last run at 1000 ms, a call at 5999 ms returns 0 and a call at 6000 ms proceeds.
        // The timestamp is stored before culling, so a cull that finds nothing still starts a new
        // cooldown.
        if (lastRun != null && now - lastRun < COOLDOWN_MS) return 0;
        cooldownMap.put(key, now);
        chunksChecked.incrementAndGet();
        if (Scheduler.isFolia()) {
            AtomicInteger result = new AtomicInteger(0);
            // The block at the chunk's minimum corner at y 64, used only to choose the region that
            // owns the chunk.
            Location loc = new Location(chunk.getWorld(),
                    chunk.getX() << 4, 64, chunk.getZ() << 4);
            Scheduler.runAt(plugin, loc, () -> {
                try { result.set(cullEntities(chunk)); } catch (Exception ignored) {}
            });
            return result.get();
        }
        return cullEntities(chunk);
    }

    private int cullEntities(Chunk chunk) {
        Entity[] entities;
        // If reading the chunk's entities throws, nothing is culled and 0 is returned.
        try { entities = chunk.getEntities(); } catch (Exception e) { return 0; }

        List<Item> items = new ArrayList<>();
        List<Entity> passives = new ArrayList<>();
        List<Entity> hostiles = new ArrayList<>();
        int total = 0;

        // Protected entities are left out of total. An entity that is not an item, monster, animal
        // or ambient still counts toward total but goes into no list, so the overall pass cannot
        // remove it.
        for (Entity entity : entities) {
            if (isProtected(entity)) continue;
            total++;
            if (entity instanceof Item item) items.add(item);
            else if (entity instanceof Monster) hostiles.add(entity);
            else if (entity instanceof Animals || entity instanceof Ambient) passives.add(entity);
        }

        int culled = 0;
        // A zero or negative count means the list is within its cap and cullList does nothing; for
        // example, 30 items with an itemLimit of 20 removes 10.
        culled += cullList(items, items.size() - itemLimit);
        culled += cullList(passives, passives.size() - passiveLimit);
        culled += cullList(hostiles, hostiles.size() - hostileLimit);

        // Example: 100 entities counted and 15 culled by category leaves 85; with a totalLimit of
        // 70, 15 more are removed from the combined list.
        int remaining = total - culled;
        if (remaining > totalLimit) {
            int excess = remaining - totalLimit;
            List<Entity> all = new ArrayList<>();
            // Entities removed in the category pass are dead and filtered out. The combined list
            // holds items, then passives, then hostiles, and cullList works from the end, so
            // hostiles are removed first.
            all.addAll(items.stream().filter(e -> !e.isDead()).toList());
            all.addAll(passives.stream().filter(e -> !e.isDead()).toList());
            all.addAll(hostiles.stream().filter(e -> !e.isDead()).toList());
            culled += cullList(all, excess);
        }

        totalCulled.addAndGet(culled);
        return culled;
    }

    private int cullList(List<? extends Entity> entities, int count) {
        if (count <= 0) return 0;
        int removed = 0;
        // Walks backward, removing the last entries first, until count entities are gone or the
        // list runs out; dead or protected entries are skipped and do not count toward the total.
        for (int i = entities.size() - 1; i >= 0 && removed < count; i--) {
            Entity entity = entities.get(i);
            if (!entity.isDead() && !isProtected(entity)) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Protected entities are players, any entity with a custom name, and armor stands that wear
     * armor or hold anything in either hand.
     */
    private boolean isProtected(Entity entity) {
        if (entity instanceof Player) return true;
        if (entity.getCustomName() != null) return true;
        if (entity instanceof ArmorStand stand) {
            EntityEquipment eq = stand.getEquipment();
            if (eq != null) {
                for (ItemStack item : eq.getArmorContents())
                    if (item != null && !item.getType().isAir()) return true;
                if (eq.getItemInMainHand().getType() != Material.AIR) return true;
                if (eq.getItemInOffHand().getType() != Material.AIR) return true;
            }
        }
        return false;
    }

    private String chunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + ";" + chunk.getX() + ";" + chunk.getZ();
    }

    /**
     * Builds a new map on each call with the two running counters, the enabled flag and the number
     * of chunks that have a stored cooldown time.
     */
    public Map<String, Object> getStats() {
        Map<String, Object> stats = new HashMap<>();
        stats.put("totalCulled", totalCulled.get());
        stats.put("chunksChecked", chunksChecked.get());
        stats.put("enabled", enabled);
        stats.put("cooldownEntries", cooldownMap.size());
        return stats;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
}
