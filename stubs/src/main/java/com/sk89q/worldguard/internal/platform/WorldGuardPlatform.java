// Stand-in for the WorldGuard API (com.sk89q.worldguard.internal.platform.WorldGuardPlatform), for building and running ChunkManager without a server.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {
    RegionContainer getRegionContainer();
}
