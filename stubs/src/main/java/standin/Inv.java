// Stand-in server for ChunkManager: an in-memory Inventory and InventoryView.
package standin;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class Inv implements Inventory {
    final String title;
    private final ItemStack[] items;

    Inv(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    /** Air or null empties the slot. */
    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(items, null);
    }

    synchronized int firstEmpty() {
        return Arrays.asList(items).indexOf(null);
    }

    @Override
    public String toString() {
        return "Inventory{" + title + ", " + items.length + "}";
    }

    record View(HumanEntity getPlayer, Inv getTopInventory, Inv getBottomInventory, String getTitle)
            implements InventoryView {
    }
}
