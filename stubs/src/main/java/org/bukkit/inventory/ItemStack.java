// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack), for building and running ChunkManager without a server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Unlike Bukkit's ItemStack, this stub keeps no amount and does not override equals or hashCode.
 * Stacks with the same type and meta therefore compare as unequal.
 */
public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy; null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : new Meta(meta);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta != null && type.isAir()) {
            return false;
        }
        meta = itemMeta == null ? null : new Meta(itemMeta);
        return true;
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + (meta == null ? "" : ", " + meta.getDisplayName()) + "}";
    }

    private static final class Meta implements ItemMeta {
        private String name = "";
        private List<String> lore;

        Meta(ItemMeta from) {
            if (from != null) {
                name = from.getDisplayName();
                setLore(from.getLore());
            }
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void setDisplayName(String name) {
            this.name = name == null ? "" : name;
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }
    }
}
