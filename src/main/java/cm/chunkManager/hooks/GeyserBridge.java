/*
 * Asks the Geyser API, through reflection, whether a player UUID belongs to a Bedrock client.
 * Plugin presence is cached once, and the API object and its method are looked up on the first
 * query and then reused.
 */
package cm.chunkManager.hooks;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Bridge do Geyser, acessado via reflexão.
 */
public class GeyserBridge {
    private static Boolean available;
    private static Method isBedrockMethod;
    private static Object apiInstance;

    public static boolean isAvailable() {
        // Cached after the first call, so a Geyser plugin that appears later is never noticed.
        if (available == null) {
            available = Bukkit.getPluginManager().getPlugin("Geyser-Spigot") != null;
        }
        return available;
    }

    public static boolean isBedrockPlayer(UUID uuid) {
        if (!isAvailable()) return false;
        try {
            // Any lookup or invocation failure below, including a class that cannot be loaded,
            // makes the method return false.
            if (apiInstance == null) {
                Class<?> apiClass = Class.forName("org.geysermc.geyser.api.GeyserApi");
                Method apiMethod = apiClass.getMethod("api");
                apiInstance = apiMethod.invoke(null);
                // Aqui obtemos o método da instância da API
                isBedrockMethod = apiInstance.getClass().getMethod("isBedrockPlayer", UUID.class);
            }
            // Unboxes the Boolean that invoke returns.
            return (boolean) isBedrockMethod.invoke(apiInstance, uuid);
        } catch (NoClassDefFoundError | Exception e) {
            // API do Geyser indisponível: trata como jogador Java
            return false;
        }
    }
}
