/*
 * Loads messages.yml from the plugin's data folder, copying the bundled file there first if it is
 * missing, and formats messages by key. Placeholders written as {name} are substituted before '&'
 * color codes are translated.
 */
package cm.chunkManager.components;

import java.io.File;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Mensagens do messages.yml, com placeholders {nome} e cores '&'.
 */
public class LanguageManager {
    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // Passing false to saveResource means an existing edited copy is never overwritten.
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getMessage(String key) {
        return getMessage(key, Map.of());
    }

    public String getMessage(String key, Map<String, String> placeholders) {
        // An unknown key returns the key itself, so a missing message shows its key instead of
        // null.
        String message = messages.getString(key, key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        // Colors are translated after the substitution, so '&' codes inside placeholder values
        // become colors too.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
