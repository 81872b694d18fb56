// Stand-in server for ChunkManager: what JavaPlugin gets from the server that loads it (name, folder, logger, state).
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginInfo {
    /** Set by the server around the plugin's constructor. */
    static final ThreadLocal<PluginInfo> NEXT = new ThreadLocal<>();

    public final String name;
    public final String version;
    public final File dataFolder;
    public final Logger logger;
    public volatile boolean enabled;
    final StandinServer server;
    final URLClassLoader loader;
    JavaPlugin plugin;

    PluginInfo(StandinServer server, String name, String version, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.name = name;
        this.version = version;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        Formatter f = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                boolean loud = r.getLevel().intValue() >= Level.WARNING.intValue();
                print((loud ? r.getLevel().getName() + " " : "") + "[" + name + "] " + ChatColor.stripColor(f.formatMessage(r))
                        + (r.getThrown() == null ? "" : ": " + StandinServer.describe(r.getThrown())));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Called by JavaPlugin's constructor; a plugin made outside a server gets its simple class name. */
    public static PluginInfo claim(JavaPlugin plugin) {
        PluginInfo i = NEXT.get();
        NEXT.remove();
        if (i == null) {
            String n = plugin.getClass().getSimpleName();
            i = new PluginInfo(null, n, "1.0", new File("plugins", n), null);
        }
        i.plugin = plugin;
        return i;
    }

    public Server server() {
        return server != null ? server : Bukkit.getServer();
    }

    /** A resource of the plugin's own jar or class folder only. */
    public URL resource(String path) {
        if (loader != null) {
            return loader.findResource(path);
        }
        return server == null ? plugin.getClass().getClassLoader().getResource(path) : null;
    }

    void print(String line) {
        if (server != null) {
            server.print(line);
        } else {
            System.out.println(line);
        }
    }

    /** The data folder's config.yml with the jar's config.yml as defaults. */
    public static YamlConfiguration loadConfig(File file, InputStream defaults) {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
        if (defaults != null) {
            ((ConfigSection) c).defaults =
                    YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8));
        }
        return c;
    }
}
