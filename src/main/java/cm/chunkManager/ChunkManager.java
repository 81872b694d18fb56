/*
 * Runs a Bukkit plugin that loads, keeps and unloads chunks around players. onEnable builds every
 * component from config.yml values, pushes the feature toggles, registers the GUI, the portal
 * preloader and this class as event listeners, and then schedules the repeating tasks. onDisable
 * shuts the components down in a fixed order. The main data path is the one-second loading task.
 * It refreshes each player's profile, sends already-loaded chunks in range to the cache queue,
 * queues missing ones by priority, and then loads a throttled number of them asynchronously. The
 * maintenanceMode flag is set by the performance handler and halves every load radius while
 * performance is poor or critical.
 */
package cm.chunkManager;

import cm.chunkManager.components.ChunkAnalyzer;
import cm.chunkManager.components.ChunkCache;
import cm.chunkManager.components.ChunkCostTracker;
import cm.chunkManager.components.ChunkFreezer;
import cm.chunkManager.components.ChunkPreGen;
import cm.chunkManager.components.ChunkPrefetcher;
import cm.chunkManager.components.ChunkProcessor;
import cm.chunkManager.components.ChunkTicketManager;
import cm.chunkManager.components.ChunkVisualizer;
import cm.chunkManager.components.ConfigurationManager;
import cm.chunkManager.components.EntityLimiter;
import cm.chunkManager.components.LanguageManager;
import cm.chunkManager.components.LoadPriorityQueue;
import cm.chunkManager.components.LoadPriorityQueue.LoadReason;
import cm.chunkManager.components.OptScheduler;
import cm.chunkManager.components.PerformanceMonitor;
import cm.chunkManager.components.PerformanceMonitor.PerformanceStatus;
import cm.chunkManager.components.PlayerAdaptiveLoader;
import cm.chunkManager.components.PortalPreloader;
import cm.chunkManager.components.RegionOptimizer;
import cm.chunkManager.components.SmartChunkUnloader;
import cm.chunkManager.components.TaskManager;
import cm.chunkManager.components.TeleportPreloader;
import cm.chunkManager.components.TpsThrottler;
import cm.chunkManager.components.WorldSettingsManager;
import cm.chunkManager.events.ChunkEventManager;
import cm.chunkManager.events.ChunkEventManager.ChunkOptimizationEvent.OptimizationType;
import cm.chunkManager.gui.GuiManager;
import cm.chunkManager.gui.TopChunksMenu;
import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.MemoryManager;
import cm.chunkManager.utils.Scheduler;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin principal: cria os componentes, liga os eventos e roda as tarefas periodicas.
 */
public class ChunkManager extends JavaPlugin implements Listener {
    /**
     * Formats garbage-collection figures with at most two decimals, so 12.3456 becomes 12.35. Only
     * the gc subcommand uses it.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    private ConfigurationManager configManager;
    private LanguageManager languageManager;
    private PerformanceMonitor performanceMonitor;
    private MemoryManager memoryManager;
    private TaskManager taskManager;
    private WorldSettingsManager worldSettingsManager;
    private ChunkEventManager eventManager;
    private ChunkCache chunkCache;
    private ChunkProcessor chunkProcessor;
    private ChunkFreezer chunkFreezer;
    private SmartChunkUnloader smartUnloader;
    private ChunkCostTracker costTracker;
    private ChunkAnalyzer chunkAnalyzer;
    private ChunkPrefetcher prefetcher;
    private RegionOptimizer regionOptimizer;
    private LoadPriorityQueue loadQueue;
    private TpsThrottler tpsThrottler;
    private EntityLimiter entityLimiter;
    private PlayerAdaptiveLoader adaptiveLoader;
    private TeleportPreloader teleportPreloader;
    private PortalPreloader portalPreloader;
    private ChunkTicketManager ticketManager;
    private ChunkPreGen preGen;
    private ChunkVisualizer visualizer;
    private OptScheduler optScheduler;
    private GuiManager guiManager;
    /**
     * Written by the performance-status callback and read by getLoadRadius and isMaintenanceMode.
     * It is volatile so a write made on one thread is visible to readers on another without
     * locking.
     */
    private volatile boolean maintenanceMode;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the cfg lookups below find
        // their keys on the first start.
        saveDefaultConfig();
        FileConfiguration cfg = getConfig();

        // Construction order matters wherever one component is handed another. configManager must
        // exist before chunkCache asks it for the cache size. chunkProcessor comes before
        // smartUnloader, performanceMonitor before tpsThrottler, and prefetcher before both
        // preloaders.
        configManager = new ConfigurationManager(this);
        languageManager = new LanguageManager(this);
        performanceMonitor = new PerformanceMonitor(this);
        memoryManager = new MemoryManager(this);
        taskManager = new TaskManager(this);
        worldSettingsManager = new WorldSettingsManager(this);
        eventManager = new ChunkEventManager(this);
        chunkCache = new ChunkCache(this, configManager.getMaxCacheSize(), cfg.getInt("cache.expiration"));
        chunkProcessor = new ChunkProcessor(this, cfg.getInt("processor.core-threads"), cfg.getInt("processor.max-threads"));
        chunkFreezer = new ChunkFreezer(this);
        smartUnloader = new SmartChunkUnloader(this, chunkProcessor);
        costTracker = new ChunkCostTracker(this);
        chunkAnalyzer = new ChunkAnalyzer();
        prefetcher = new ChunkPrefetcher(this);
        regionOptimizer = new RegionOptimizer(this);
        loadQueue = new LoadPriorityQueue(this);
        tpsThrottler = new TpsThrottler(this, performanceMonitor,
                cfg.getDouble("tps-throttle.min-tps"), cfg.getDouble("tps-throttle.target-tps"));
        entityLimiter = new EntityLimiter(this, cfg.getInt("entity-limiter.total"), cfg.getInt("entity-limiter.hostile"),
                cfg.getInt("entity-limiter.passive"), cfg.getInt("entity-limiter.items"));
        adaptiveLoader = new PlayerAdaptiveLoader(this, cfg.getInt("adaptive-loading.ping-low"),
                cfg.getInt("adaptive-loading.ping-medium"), cfg.getInt("adaptive-loading.ping-high"),
                cfg.getInt("adaptive-loading.geyser-reduction"));
        teleportPreloader = new TeleportPreloader(this, prefetcher, cfg.getInt("preload.teleport-radius"));
        portalPreloader = new PortalPreloader(this, prefetcher, cfg.getInt("preload.portal-radius"));
        ticketManager = new ChunkTicketManager(this);
        preGen = new ChunkPreGen(this);
        visualizer = new ChunkVisualizer(this);
        optScheduler = new OptScheduler(this);
        guiManager = new GuiManager(this);
        // Must run after every toggled component has been assigned; called earlier, it would
        // dereference fields that are still null.
        applyFeatureToggles();

        // Only these three objects receive Bukkit events. The teleport preloader is not
        // registered; onTeleport below drives it instead.
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(portalPreloader, this);
        getServer().getPluginManager().registerEvents(this, this);

        // Routes status reports from the performance monitor to onPerformanceStatus, which is the
        // only writer of maintenanceMode.
        performanceMonitor.setPerformanceHandler(this::onPerformanceStatus);
        startTasks();
        getLogger().info("ChunkManager enabled");
    }

    @Override
    public void onDisable() {
        // Repeating tasks are cancelled first, so no loading, unloading or upkeep cycle runs
        // against components that are being shut down below.
        taskManager.cancelAllTasks();
        preGen.shutdown();
        visualizer.shutdown();
        optScheduler.shutdown();
        ticketManager.shutdown();
        guiManager.shutdown();
        smartUnloader.cleanup();
        prefetcher.shutdown();
        chunkProcessor.shutdown();
        regionOptimizer.cleanup();
        memoryManager.cleanup();
        // The cache and the load queue are emptied last, after the tasks that fill them have been
        // cancelled.
        chunkCache.clearAll();
        loadQueue.clear();
        getLogger().info("ChunkManager disabled");
    }

    /** Aplica os toggles do config.yml aos componentes que os guardam. */
    public void applyFeatureToggles() {
        // Only these five components keep their own enabled flag. The other toggles (TPS throttle,
        // load priority, tickets, Geyser detection) are read from configManager each time they are
        // used, so they need no push here.
        entityLimiter.setEnabled(configManager.isEntityLimiterEnabled());
        teleportPreloader.setEnabled(configManager.isTeleportPreloadEnabled());
        portalPreloader.setEnabled(configManager.isPortalPreloadEnabled());
        adaptiveLoader.setEnabled(configManager.isAdaptiveLoadingEnabled());
        costTracker.setEnabled(configManager.isChunkCostEnabled());
    }

    /**
     * Treats POOR and CRITICAL as maintenance and any other status as normal. The log line is
     * written only when the mode actually changes, so repeated POOR reports produce no further
     * output.
     */
    private void onPerformanceStatus(PerformanceStatus status) {
        boolean poor = status == PerformanceStatus.POOR || status == PerformanceStatus.CRITICAL;
        if (poor != maintenanceMode) {
            getLogger().info(poor ? "Entering maintenance mode (" + status + ")" : "Leaving maintenance mode (" + status + ")");
        }
        maintenanceMode = poor;
    }

    /**
     * Periods are in server ticks (20 per second). Tick time is sampled every tick, loading runs
     * every second, and performance, memory and upkeep run every 5 seconds (100 ticks). Region
     * decay runs every minute (1200 ticks), and unloading runs at the configured unload-interval.
     */
    private void startTasks() {
        long unloadInterval = getConfig().getLong("chunk-loading.unload-interval");
        taskManager.startTask("tick-time", performanceMonitor::updateTickTime, 1L, 1L);
        taskManager.startTask("performance", () -> {
            performanceMonitor.analyzePerformance();
            memoryManager.checkMemoryStatus();
        }, 100L, 100L);
        taskManager.startTask("loading", this::loadAroundPlayers, 20L, 20L);
        taskManager.startTask("unloading", this::unloadChunks, unloadInterval, unloadInterval);
        taskManager.startTask("upkeep", this::upkeep, 100L, 100L);
        taskManager.startTask("region-decay", regionOptimizer::decayActivityScores, 1200L, 1200L);
    }

    // =======================================================
    // TAREFAS PERIODICAS
    // =======================================================

    private void updatePlayer(Player player) {
        // The profile lookup below must find an entry, so updatePlayer has to run first. When
        // Geyser auto-detection is off, the Bedrock flag is forced back to false on every cycle,
        // and such players get the normal radius again.
        adaptiveLoader.updatePlayer(player);
        if (!configManager.isGeyserAutoDetect()) {
            adaptiveLoader.getProfiles().get(player.getUniqueId()).isBedrockPlayer = false;
        }
        prefetcher.trackPlayerMovement(player);
    }

    /** Raio por jogador: raio do mundo + modificador adaptativo, metade em manutencao ou pouca memoria. */
    private int getLoadRadius(Player player) {
        // Example: a world radius of 3 plus a modifier of 2 gives 5. In maintenance or low-memory
        // mode, integer division makes that 2. A result of 0 or below is raised to 1, so at least
        // the 3 x 3 square around the player is covered.
        int radius = worldSettingsManager.getEffectiveRadius(player.getWorld()) + adaptiveLoader.getRadiusModifier(player);
        if (maintenanceMode || memoryManager.isLowMemoryMode()) radius /= 2;
        return Math.max(1, radius);
    }

    /**
     * The load queue is rebuilt from scratch every cycle, so chunks queued a second ago that are
     * no longer near anyone are dropped rather than loaded late.
     */
    private void loadAroundPlayers() {
        loadQueue.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayer(player);
            World world = player.getWorld();
            // updatePlayer runs before this check, so profiles and movement tracking stay current
            // even in blacklisted or disabled worlds.
            if (isWorldBlacklisted(world) || !worldSettingsManager.isWorldEnabled(world)) continue;

            int radius = getLoadRadius(player);
            Location loc = player.getLocation();
            // Shifting right by 4 turns a block coordinate into its chunk coordinate and floors
            // negative values: block 40 is chunk 2, and block -1 is chunk -1.
            int pcx = loc.getBlockX() >> 4;
            int pcz = loc.getBlockZ() >> 4;
            // The square spans (2r+1) by (2r+1) chunks, so radius 3 gives 7 x 7 = 49 chunks.
            for (int x = pcx - radius; x <= pcx + radius; x++) {
                for (int z = pcz - radius; z <= pcz + radius; z++) {
                    // Already-loaded chunks go to the cache queue, and unloaded ones go to the
                    // load queue. When load priority is off, every entry gets priority 0.
                    if (world.isChunkLoaded(x, z)) {
                        chunkCache.addToQueue(world.getChunkAt(x, z));
                    } else {
                        double priority = configManager.isLoadPriorityEnabled()
                                ? LoadPriorityQueue.calculatePriority(loc, x, z, LoadReason.PLAYER_MOVEMENT) : 0;
                        loadQueue.enqueue(world.getName(), x, z, LoadReason.PLAYER_MOVEMENT, priority);
                    }
                }
            }
        }
        // pollFromQueue performs the state change itself, so the empty loop just repeats until it
        // returns null and every chunk queued above has been processed.
        while (chunkCache.pollFromQueue() != null) {
            // QUEUED -> KEEP_LOADED
        }

        // The per-cycle budget caps how many missing chunks are requested each second. With TPS
        // throttling on, the throttler may reduce it while ticks are slow.
        int loads = configManager.getMaxLoadsPerCycle();
        if (configManager.isTpsThrottleEnabled()) loads = tpsThrottler.throttle(loads);
        // Entries leave in the queue's priority order, and the loop stops early once the queue is
        // empty.
        for (int i = 0; i < loads && !loadQueue.isEmpty(); i++) {
            LoadPriorityQueue.PrioritizedLoad load = loadQueue.poll();
            // The queue stores only world names, so the world is looked up again by name. Each
            // load completes asynchronously and then fires the plugin's own load event for the
            // finished chunk.
            ChunkUtils.getChunkAtAsync(Bukkit.getWorld(load.world), load.chunkX, load.chunkZ, this)
                    .thenAccept(chunk -> eventManager.fireLoadEvent(chunk, true, null));
        }
    }

    private void unloadChunks() {
        // Blacklisted worlds are collected once and passed, together with the dynamic radius, to
        // the cache's distant-chunk unload. Expired cache entries are cleaned right after.
        Set<World> blacklisted = Bukkit.getWorlds().stream().filter(this::isWorldBlacklisted).collect(Collectors.toSet());
        chunkCache.unloadDistantChunks(blacklisted, configManager.getDynamicRadius());
        chunkCache.cleanExpiredCache();
        // The smart unload pass runs through Scheduler.runAsync, going over each non-blacklisted
        // world with the configured target.
        Scheduler.runAsync(this, () -> {
            for (World world : Bukkit.getWorlds()) {
                if (!isWorldBlacklisted(world)) smartUnloader.performSmartUnload(world, configManager.getSmartUnloadTarget());
            }
        });
    }

    private void upkeep() {
        // Chunk costs are refreshed and pruned first. Entity limits are then enforced in every
        // loaded chunk of each non-blacklisted world.
        costTracker.updateAll();
        costTracker.cleanup();
        for (World world : Bukkit.getWorlds()) {
            if (isWorldBlacklisted(world)) continue;
            for (Chunk chunk : world.getLoadedChunks()) {
                int culled = entityLimiter.enforceLimit(chunk);
                // An optimization event fires only when at least one entity was removed, and it
                // carries the number removed.
                if (culled > 0) eventManager.fireOptimizationEvent(chunk, OptimizationType.ENTITY_CLEANUP, culled, 0);
            }
        }
    }

    // =======================================================
    // EVENTOS
    // =======================================================

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Builds the player's profile right away, instead of waiting up to a second for the next
        // loading cycle.
        updatePlayer(event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // The region optimizer sees every move, but the unloader is told of an access only when
        // the chunk changes. Moving from block x 15 to 16 crosses from chunk 0 to chunk 1, while
        // moving from 14 to 15 does not.
        regionOptimizer.onPlayerMove(event.getPlayer(), from, to);
        if (to != null && (from.getBlockX() >> 4 != to.getBlockX() >> 4 || from.getBlockZ() >> 4 != to.getBlockZ() >> 4)) {
            smartUnloader.onChunkAccess(to.getChunk());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        // The preloader gets the destination as it is, even when it is null. A ticket is added
        // only when tickets are enabled and the destination has a world. It is placed at the
        // destination chunk for the configured duration.
        Location to = event.getTo();
        teleportPreloader.onTeleport(event.getPlayer(), to);
        if (configManager.isTicketSystemEnabled() && to != null && to.getWorld() != null) {
            ticketManager.addTicket(to.getWorld(), to.getBlockX() >> 4, to.getBlockZ() >> 4, "teleport",
                    configManager.getTicketDuration());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Releases the departing player from each component that tracks players, and closes any
        // menu they had open.
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        adaptiveLoader.onPlayerQuit(uuid);
        teleportPreloader.onPlayerQuit(uuid);
        prefetcher.onPlayerQuit(player);
        regionOptimizer.onPlayerQuit(player);
        smartUnloader.onPlayerQuit(player);
        visualizer.remove(uuid);
        guiManager.closeMenu(player);
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Chunk loads feed the smart unloader, while chunk unloads are handed to the cache; the
        // two handlers feed different components.
        smartUnloader.onChunkLoad(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        chunkCache.addToCache(event.getChunk());
    }

    // =======================================================
    // COMANDOS
    // =======================================================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The cmtop command always means the top subcommand. For the other command, no arguments
        // opens the menu, and otherwise the first argument is lower-cased, so /cm GC behaves like
        // /cm gc.
        Player player = sender instanceof Player p ? p : null;
        String sub = command.getName().equalsIgnoreCase("cmtop") ? "top" : args.length == 0 ? "menu" : args[0].toLowerCase();
        // menu, top and visualize act on a player's own view, so console senders stop here. pregen
        // is not in this set because its status and stop forms also work from the console.
        if (player == null && Set.of("menu", "top", "visualize").contains(sub)) {
            sender.sendMessage(languageManager.getMessage("player-only"));
            return true;
        }
        switch (sub) {
            case "menu" -> guiManager.openMainMenu(player);
            case "top" -> guiManager.openMenu(player, new TopChunksMenu(this, player, guiManager));
            case "pregen" -> pregen(sender, player, args);
            case "visualize" -> sender.sendMessage(languageManager.getMessage(
                    visualizer.toggle(player) ? "visualize-on" : "visualize-off"));
            // The callback formats each result value to two decimals and uses them as placeholders
            // in the gc-result message.
            case "gc" -> performanceMonitor.runGarbageCollection(results -> {
                Map<String, String> ph = new HashMap<>();
                results.forEach((key, value) -> ph.put(key, df.format(value)));
                sender.sendMessage(languageManager.getMessage("gc-result", ph));
            });
            // config.yml is reloaded first, then messages, world settings and the unloader's
            // settings. The toggles are pushed again last; without that, components would keep
            // their old enabled flags.
            case "reload" -> {
                reloadConfig();
                languageManager.reload();
                worldSettingsManager.reload();
                smartUnloader.reloadConfig();
                applyFeatureToggles();
                sender.sendMessage(languageManager.getMessage("reloaded"));
            }
            default -> sender.sendMessage(languageManager.getMessage("usage"));
        }
        return true;
    }

    private void pregen(CommandSender sender, Player player, String[] args) {
        // Without a second argument, parseInt below fails and the sender gets the usage message.
        String arg = args.length > 1 ? args[1].toLowerCase() : "";
        // Both forms are allowed from the console. When nothing is running, both report that.
        // Otherwise stop ends the run without a reply, and status sends the progress.
        if (arg.equals("status") || arg.equals("stop")) {
            if (!preGen.isActive()) {
                sender.sendMessage(languageManager.getMessage("pregen-not-running"));
            } else if (arg.equals("stop")) {
                preGen.stop();
            } else {
                sender.sendMessage(languageManager.getMessage("pregen-progress", preGen.getProgress()));
            }
            return;
        }
        int radius;
        try {
            radius = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("pregen-usage"));
            return;
        }
        // Checks run in this order: the radius must parse, the sender must be a player, and only
        // one run may be active. A false result from start is reported as an invalid radius. The
        // run is centred on the player's current chunk.
        if (player == null) {
            sender.sendMessage(languageManager.getMessage("player-only"));
        } else if (preGen.isActive()) {
            sender.sendMessage(languageManager.getMessage("pregen-already-running"));
        } else if (!preGen.start(player, player.getWorld(), player.getLocation().getBlockX() >> 4,
                player.getLocation().getBlockZ() >> 4, radius)) {
            sender.sendMessage(languageManager.getMessage("pregen-invalid-radius"));
        }
    }

    // =======================================================
    // ACESSO
    // =======================================================

    public boolean isWorldBlacklisted(World world) {
        // Reads the list from configManager on every call, so a reload that changes the blacklist
        // takes effect at once.
        return configManager.getBlacklistedWorlds().contains(world.getName());
    }

    public boolean isMaintenanceMode() { return maintenanceMode; }
    public ConfigurationManager getConfigManager() { return configManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public PerformanceMonitor getPerformanceMonitor() { return performanceMonitor; }
    public TpsThrottler getTpsThrottler() { return tpsThrottler; }
    public MemoryManager getMemoryManager() { return memoryManager; }
    public WorldSettingsManager getWorldSettingsManager() { return worldSettingsManager; }
    public ChunkEventManager getEventManager() { return eventManager; }
    public ChunkCache getChunkCache() { return chunkCache; }
    public ChunkFreezer getChunkFreezer() { return chunkFreezer; }
    public SmartChunkUnloader getSmartUnloader() { return smartUnloader; }
    public ChunkCostTracker getCostTracker() { return costTracker; }
    public ChunkAnalyzer getChunkAnalyzer() { return chunkAnalyzer; }
}
