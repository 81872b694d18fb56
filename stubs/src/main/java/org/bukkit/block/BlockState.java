// Stand-in for the Bukkit API (org.bukkit.block.BlockState), for building and running ChunkManager without a server.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
}
