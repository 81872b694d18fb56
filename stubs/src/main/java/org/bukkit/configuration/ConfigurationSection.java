// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection), for building and running ChunkManager without a server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Paths are dotted. One-argument getters fall back to the defaults, then 0/false/null;
 * two-argument getters return the given default when the path is not set.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Dotted paths create sections; null removes. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    /** Empty list if absent. */
    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);
}
