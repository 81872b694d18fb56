// Stand-in for the WorldGuard API (com.sk89q.worldguard.protection.managers.RegionManager), for building and running ChunkManager without a server.
package com.sk89q.worldguard.protection.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {
    private final Map<String, ProtectedRegion> regions = Collections.synchronizedMap(new LinkedHashMap<>());

    public RegionManager() {
    }

    public Map<String, ProtectedRegion> getRegions() {
        synchronized (regions) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(regions));
        }
    }

    public void addRegion(ProtectedRegion region) {
        regions.put(region.getId(), region);
    }
}
