// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfiguration), for building and running ChunkManager without a server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import standin.ConfigSection;

public abstract class FileConfiguration extends ConfigSection implements ConfigurationSection {
    public FileConfiguration() {
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), dumpYaml(), StandardCharsets.UTF_8);
    }
}
