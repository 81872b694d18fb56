// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta), for building and running ChunkManager without a server.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    /** "" when no name is set. */
    String getDisplayName();

    void setDisplayName(String name);

    /** A copy, or null when there is no lore. */
    List<String> getLore();

    void setLore(List<String> lore);
}
