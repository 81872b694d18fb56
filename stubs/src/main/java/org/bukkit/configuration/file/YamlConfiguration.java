// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfiguration), for building and running ChunkManager without a server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() {
    }

    /** A missing, empty or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        c.loadYaml(file);
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        c.loadYaml(reader);
        return c;
    }
}
