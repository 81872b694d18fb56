// Stand-in server for ChunkManager: the non-player entities spawned by the console, living in a chunk.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

class Ent implements Entity {
    static final String TYPES = "ZOMBIE SKELETON CREEPER COW PIG SHEEP BAT ITEM VILLAGER IRON_GOLEM ARMOR_STAND";

    private final String type;
    private final String customName;
    private final StandinChunk chunk;
    private final UUID id = UUID.randomUUID();
    private volatile boolean dead;

    Ent(String type, StandinChunk chunk, String customName) {
        this.type = type;
        this.chunk = chunk;
        this.customName = customName;
    }

    /** Null for an unknown type. */
    static Ent create(String type, StandinChunk c, String name, boolean equipped) {
        return switch (type) {
            case "ZOMBIE", "SKELETON", "CREEPER" -> new Hostile(type, c, name);
            case "COW", "PIG", "SHEEP" -> new Passive(type, c, name);
            case "BAT" -> new Flying(type, c, name);
            case "ITEM" -> new Dropped(type, c, name);
            case "VILLAGER" -> new Trader(type, c, name);
            case "IRON_GOLEM" -> new Golem(type, c, name);
            case "ARMOR_STAND" -> new Stand(type, c, name, equipped);
            default -> null;
        };
    }

    /** At the chunk centre, y 64. */
    @Override
    public Location getLocation() {
        // Every entity in one chunk therefore reports the same location, and it never moves.
        return new Location(chunk.world, chunk.x * 16 + 8, 64, chunk.z * 16 + 8);
    }

    @Override
    public World getWorld() {
        return chunk.world;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public void remove() {
        dead = true;
        chunk.entities.remove(this);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public String getName() {
        // Without a custom name this is the upper-case type, such as ZOMBIE, not a display name
        // like Zombie as Bukkit gives.
        return customName != null ? customName : type;
    }

    @Override
    public String toString() {
        return type + (customName == null ? "" : "(" + customName + ")") + "@" + chunk;
    }

    static final class Hostile extends Ent implements Monster {
        Hostile(String t, StandinChunk c, String n) {
            super(t, c, n);
        }
    }

    static final class Passive extends Ent implements Animals {
        Passive(String t, StandinChunk c, String n) {
            super(t, c, n);
        }
    }

    static final class Flying extends Ent implements Ambient {
        Flying(String t, StandinChunk c, String n) {
            super(t, c, n);
        }
    }

    static final class Dropped extends Ent implements Item {
        Dropped(String t, StandinChunk c, String n) {
            super(t, c, n);
        }
    }

    static final class Trader extends Ent implements Villager {
        Trader(String t, StandinChunk c, String n) {
            super(t, c, n);
        }
    }

    static final class Golem extends Ent implements IronGolem {
        Golem(String t, StandinChunk c, String n) {
            super(t, c, n);
        }
    }

    /** Empty equipment, or a shield in the off hand when equipped. */
    static final class Stand extends Ent implements ArmorStand, EntityEquipment {
        private final boolean equipped;

        Stand(String t, StandinChunk c, String n, boolean equipped) {
            super(t, c, n);
            this.equipped = equipped;
        }

        @Override
        public EntityEquipment getEquipment() {
            return this;
        }

        /**
         * Armour and main hand are always air here, whatever the stand would hold on a real
         * server.
         */
        @Override
        public ItemStack[] getArmorContents() {
            ItemStack air = new ItemStack(Material.AIR);
            return new ItemStack[] {air, air, air, air};
        }

        @Override
        public ItemStack getItemInMainHand() {
            return new ItemStack(Material.AIR);
        }

        @Override
        public ItemStack getItemInOffHand() {
            return new ItemStack(equipped ? Material.SHIELD : Material.AIR);
        }
    }
}
