// Stand-in for the Bukkit API (org.bukkit.Sound, an enum up to 1.21.1), for building and running ChunkManager without a server.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK
}
