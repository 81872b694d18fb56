package cm.chunkManager.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Gerenciador de memória para otimizar o uso de RAM.
 * Monitora o consumo de memória e sugere coletas de lixo quando necessário.
 */
public class MemoryManager {
    private final JavaPlugin plugin;
    private final Logger logger;

    // Controle de limpeza
    private final AtomicLong lastGCTime = new AtomicLong(0);
    private final long minGCInterval;

    // Monitoramento de uso de memória
    private volatile boolean lowMemoryMode = false;
    private final double lowMemoryThreshold;
    private final double criticalMemoryThreshold;

    public MemoryManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();

        // Default: 30000ms (30s)
        this.minGCInterval = plugin.getConfig().getLong("memory.gc-min-interval", 30000);
        // Default: 85% para ativar modo de baixa memória
        this.lowMemoryThreshold = plugin.getConfig().getDouble("memory.low-threshold", 0.85);
        this.criticalMemoryThreshold = plugin.getConfig().getDouble("memory.critical-threshold", 0.95);

        // Definir thresholds de uso nos pools de memória
        setUsageThresholds();
    }

    /**
     * Define thresholds de uso nos pools de heap para monitoramento de memória
     */
    private void setUsageThresholds() {
        try {
            List<MemoryPoolMXBean> pools = ManagementFactory.getMemoryPoolMXBeans();

            for (MemoryPoolMXBean pool : pools) {
                if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported()) {
                    // Define um threshold para monitorar uso
                    long maxMemory = pool.getUsage().getMax();
                    // A pool with an undefined maximum reports a negative value and is skipped.
                    if (maxMemory > 0) {
                        // Example: a 1000 MB pool with a 0.85 threshold gets 850 MB.
                        pool.setUsageThreshold((long)(maxMemory * lowMemoryThreshold));
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the loop, so pools after the failing one get no threshold.
            logger.warning("Could not set memory threshold: " + e.getMessage());
        }
    }

    /**
     * Verifica se o sistema está operando em modo de baixa memória.
     *
     * @return true se a memória está baixa
     */
    public boolean isLowMemoryMode() {
        return lowMemoryMode;
    }

    /**
     * Verifica o status de uso de memória e alterna o modo de operação conforme necessário.
     */
    public void checkMemoryStatus() {
        double usagePercentage = getMemoryUsagePercentage();

        // Se o uso de memória está acima do threshold crítico, entra em modo de emergência
        if (usagePercentage > criticalMemoryThreshold) {
            logger.warning("Critical memory usage detected: " +
                          String.format("%.2f%%", usagePercentage * 100));
            suggestGarbageCollection();
            lowMemoryMode = true;
        }
        // Se o uso está acima do threshold de aviso, entra em modo de baixa memória
        else if (usagePercentage > lowMemoryThreshold) {
            if (!lowMemoryMode) {
                logger.info("Entering low memory mode: " +
                           String.format("%.2f%%", usagePercentage * 100));
                lowMemoryMode = true;
            }
        }
        // Se o uso voltou abaixo de 70%, sai do modo de baixa memória
        else if (lowMemoryMode && usagePercentage < 0.7) {
            logger.info("Exiting low memory mode: " +
                       String.format("%.2f%%", usagePercentage * 100));
            lowMemoryMode = false;
        }
    }

    /**
     * Calcula a porcentagem de uso de memória do heap da JVM.
     *
     * @return Porcentagem de memória usada (0.0 a 1.0)
     */
    public double getMemoryUsagePercentage() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        // The divisor is the maximum heap, not the currently committed heap. Example: 3 GB used of
        // a 4 GB maximum gives 0.75.
        return (double) usedMemory / maxMemory;
    }

    /**
     * Solicita uma coleta de lixo se o intervalo mínimo tiver passado.
     * Isso evita chamadas excessivas ao GC.
     */
    public void requestGarbageCollection() {
        long currentTime = System.currentTimeMillis();
        long lastGC = lastGCTime.get();

        // The compare-and-set lets only one caller per interval through; if another thread moved
        // the timestamp after the read, this call does nothing. Example: with a 30000 ms interval
        // and the last run at 100000, a call at 130001 passes, and one at 130000 does not.
        if (currentTime - lastGC > minGCInterval &&
            lastGCTime.compareAndSet(lastGC, currentTime)) {

            suggestGarbageCollection();
            logger.fine("Garbage collection suggested");
        }
    }

    /**
     * Sugere ao JVM que execute a coleta de lixo.
     * Isso é apenas uma sugestão - o JVM pode ignorá-la.
     */
    public void suggestGarbageCollection() {
        // Aloca um bloco descartável de 1 MB
        new WeakReference<>(new byte[1024 * 1024]);
        // Every call resets the timer, including calls from the critical path and
        // forceGarbageCollection. This delays the next requestGarbageCollection by a full
        // interval.
        lastGCTime.set(System.currentTimeMillis());
    }

    /**
     * Força a coleta de lixo.
     * Esta operação é mais agressiva e deve ser usada com cuidado.
     */
    public void forceGarbageCollection() {
        suggestGarbageCollection();
        System.gc();
        lastGCTime.set(System.currentTimeMillis());
        logger.info("Garbage collection requested");
    }

    /**
     * Estatísticas de memória para monitoramento e diagnóstico.
     */
    public static class MemoryStats {
        public final double usedMB;
        public final double totalMB;
        public final double maxMB;
        public final double freeMB;
        public final double usagePercentage;

        public MemoryStats(double usedMB, double totalMB, double maxMB,
                          double freeMB, double usagePercentage) {
            this.usedMB = usedMB;
            this.totalMB = totalMB;
            this.maxMB = maxMB;
            this.freeMB = freeMB;
            this.usagePercentage = usagePercentage;
        }
    }

    /**
     * Obtém estatísticas detalhadas de uso de memória.
     *
     * @return Objeto com estatísticas de memória
     */
    public MemoryStats getMemoryStats() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long usedMemory = totalMemory - freeMemory;

        double usedMB = usedMemory / (1024.0 * 1024.0);
        double totalMB = totalMemory / (1024.0 * 1024.0);
        double maxMB = maxMemory / (1024.0 * 1024.0);
        double freeMB = freeMemory / (1024.0 * 1024.0);
        // This value is on a 0 to 100 scale, unlike the 0.0 to 1.0 fraction it comes from.
        double percentage = getMemoryUsagePercentage() * 100.0;

        return new MemoryStats(usedMB, totalMB, maxMB, freeMB, percentage);
    }

    /**
     * Chamado no encerramento; não há recursos a liberar.
     */
    public void cleanup() {
    }
}
