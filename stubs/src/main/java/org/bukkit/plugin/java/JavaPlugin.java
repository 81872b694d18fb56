// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin), for building and running ChunkManager without a server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import standin.PluginInfo;

public abstract class JavaPlugin implements Plugin {
    private final PluginInfo info = PluginInfo.claim(this);
    private FileConfiguration config;

    /**
     * Checks nothing, unlike Bukkit's JavaPlugin, whose constructor throws unless the class was
     * loaded by the server's plugin class loader; the name, data folder, logger and server come
     * instead from the PluginInfo that the field initializer claims.
     */
    public JavaPlugin() {
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public final String getName() {
        return info.name;
    }

    @Override
    public final boolean isEnabled() {
        return info.enabled;
    }

    @Override
    public final File getDataFolder() {
        return info.dataFolder;
    }

    @Override
    public Logger getLogger() {
        return info.logger;
    }

    @Override
    public final Server getServer() {
        return info.server();
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = PluginInfo.loadConfig(new File(getDataFolder(), "config.yml"), getResource("config.yml"));
    }

    public void saveConfig() {
        File file = new File(getDataFolder(), "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + file, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(getDataFolder(), "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        String path = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            out.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = info.resource(filename);
            if (url == null) {
                return null;
            }
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
