package cm.chunkManager.utils;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utility para operações com chunks - suporta Paper e Spigot.
 * Detecção de Paper e uso de APIs opcionais via reflexão.
 */
public final class ChunkUtils {

    // Cache para verificar se é Paper
    private static Boolean paperAvailable = null;
    private static Method getChunkAtAsyncMethod = null;

    private ChunkUtils() {}

    /**
     * Verifica se o servidor está usando Paper.
     */
    public static boolean isPaperServer() {
        if (paperAvailable == null) {
            try {
                Class.forName("com.destroystokyo.paper.PaperConfig");
                paperAvailable = true;
            } catch (ClassNotFoundException e) {
                // Verificar também Paper API
                try {
                    Class.forName("io.papermc.paper.configuration.Configuration");
                    paperAvailable = true;
                } catch (ClassNotFoundException e2) {
                    paperAvailable = false;
                }
            }
        }
        return paperAvailable;
    }

    /**
     * Obtém um chunk de forma assíncrona.
     * Usa API Paper se disponível, senão fallback para sync.
     *
     * @param world Mundo
     * @param x Coordenada X do chunk
     * @param z Coordenada Z do chunk
     * @param plugin Plugin para scheduling
     * @return CompletableFuture com o Chunk
     */
    public static CompletableFuture<Chunk> getChunkAtAsync(World world, int x, int z, JavaPlugin plugin) {
        // Usar getChunkAtAsync do Paper se disponível
        if (isPaperServer() || Scheduler.isFolia()) {
            try {
                if (getChunkAtAsyncMethod == null) {
                    getChunkAtAsyncMethod = World.class.getMethod("getChunkAtAsync", int.class, int.class);
                }
                return (CompletableFuture<Chunk>) getChunkAtAsyncMethod.invoke(world, x, z);
            } catch (Exception e) {
                // Fallback se reflexão falhar
                return getChunkSync(world, x, z, plugin);
            }
        } else {
            // Spigot: usar sync
            return getChunkSync(world, x, z, plugin);
        }
    }

    /**
     * Fallback síncrono para obter chunk.
     */
    private static CompletableFuture<Chunk> getChunkSync(World world, int x, int z, JavaPlugin plugin) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Scheduler.runGlobal(plugin, () -> {
            future.complete(world.getChunkAt(x, z));
        });
        return future;
    }

    /**
     * Carrega um chunk de forma assíncrona.
     * Usa API Paper se disponível.
     */
    public static void loadChunkAsync(World world, int x, int z, JavaPlugin plugin, Runnable callback) {
        getChunkAtAsync(world, x, z, plugin).thenRun(() -> {
            if (callback != null) {
                Scheduler.runGlobal(plugin, callback);
            }
        });
    }
}
