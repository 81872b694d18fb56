/*
 * Runs chunk operations on a pool of daemon worker threads, taking them from a priority queue.
 * CRITICAL tasks run before LOW ones, and older tasks before newer ones within a priority.
 * submitTask wraps an operation in a ChunkTask and queues it. Each worker loops in
 * processTaskQueue and completes the task's future with its outcome. A scheduled job every five
 * seconds grows the pool by up to two workers when more than 50 tasks wait, and lowers the core
 * size when load is light. Load requests skip the queue and go straight to ChunkUtils.
 */
package cm.chunkManager.components;

import cm.chunkManager.utils.ChunkUtils;
import cm.chunkManager.utils.Scheduler;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.plugin.java.JavaPlugin;

public class ChunkProcessor {
	private final JavaPlugin plugin;
	private final Logger logger;
	private final ExecutorService executorService;
	private final ScheduledExecutorService scheduledExecutor;
	/**
	 * Ordered by ChunkTask.compareTo. This is separate from the executor's own queue, which holds
	 * only worker loops.
	 */
	private final BlockingQueue<ChunkTask> taskQueue;
	/**
	 * Counts workers currently running a task, not threads in the pool.
	 */
	private final AtomicInteger activeThreads;
	private final int maxThreads;
	private final int coreThreads;

	public enum TaskPriority {
		/**
		 * A lower value runs earlier.
		 */
		CRITICAL(0), HIGH(1), NORMAL(2), LOW(3);

		private final int value;

		TaskPriority(int value) {
			this.value = value;
		}
	}

	public static class ChunkTask implements Comparable<ChunkTask> {
		private final Chunk chunk;
		private final Consumer<Chunk> operation;
		private final TaskPriority priority;
		private final long timestamp;
		private final CompletableFuture<Void> future;

		public ChunkTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
			this.chunk = chunk;
			this.operation = operation;
			this.priority = priority;
			this.timestamp = System.currentTimeMillis();
			this.future = new CompletableFuture<>();
		}

		/**
		 * Ties break on creation time in milliseconds. Tasks of equal priority made in the same
		 * millisecond compare equal, and the queue gives them no fixed order.
		 */
		@Override
		public int compareTo(ChunkTask other) {
			int priorityCompare = Integer.compare(this.priority.value, other.priority.value);
			if(priorityCompare != 0) return priorityCompare;
			return Long.compare(this.timestamp, other.timestamp);
		}

		/**
		 * Exceptions from the operation are delivered through the future instead of reaching the
		 * worker loop.
		 */
		public void execute() {
			try {
				operation.accept(chunk);
				future.complete(null);
			} catch(Exception e) {
				future.completeExceptionally(e);
			}
		}

		public CompletableFuture<Void> getFuture() {
			return future;
		}
	}

	public ChunkProcessor(JavaPlugin plugin, int coreThreads, int maxThreads) {
		this.plugin = plugin;
		this.logger = plugin.getLogger();
		this.coreThreads = coreThreads;
		this.maxThreads = maxThreads;
		this.activeThreads = new AtomicInteger(0);
		this.taskQueue = new PriorityBlockingQueue<>();

		ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicInteger threadNumber = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				// Both executors use this factory, so scheduler threads are also named
				// ChunkProcessor-N and share one counter.
				Thread thread = new Thread(r, "ChunkProcessor-" + threadNumber.getAndIncrement());
				thread.setDaemon(true);
				return thread;
			}
		};

		// The queue is unbounded, so the executor never starts threads beyond the core size on its
		// own. Growth toward maxThreads happens only through adjustThreadPool raising the core
		// size.
		this.executorService = new ThreadPoolExecutor(
				coreThreads,
				maxThreads,
				60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(),
				threadFactory,
				new ThreadPoolExecutor.CallerRunsPolicy()
		);

		this.scheduledExecutor = Executors.newScheduledThreadPool(2, threadFactory);

		startWorkers();
	}

	private void startWorkers() {
		for(int i = 0; i < coreThreads; i++) {
			// Each submission occupies one thread for as long as its loop runs.
			executorService.submit(this::processTaskQueue);
		}

		// The first adjustment runs immediately, then every five seconds.
		scheduledExecutor.scheduleAtFixedRate(this::adjustThreadPool, 0, 5, TimeUnit.SECONDS);
	}

	private void processTaskQueue() {
		// The one-second poll timeout lets an idle worker notice shutdown within about a second.
		while(!Thread.currentThread().isInterrupted() && !executorService.isShutdown()) {
			try {
				ChunkTask task = taskQueue.poll(1, TimeUnit.SECONDS);
				if(task != null) {
					// The decrement in finally keeps the count right even if execute throws.
					activeThreads.incrementAndGet();
					try {
						task.execute();
					} finally {
						activeThreads.decrementAndGet();
					}
				}
			} catch(InterruptedException e) {
				// Restores the interrupt flag before leaving the loop.
				Thread.currentThread().interrupt();
				break;
			} catch(Exception e) {
				logger.severe("Error processing chunk task: " + e.getMessage());
			}
		}
	}

	private void adjustThreadPool() {
		int queueSize = taskQueue.size();
		int active = activeThreads.get();
		ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
		int currentPoolSize = tpe.getPoolSize();

		// Example: pool size 4, max 8, 60 queued tasks. The core size becomes 6 and two more loops
		// are submitted, for threads 5 and 6.
		if(queueSize > 50 && currentPoolSize < maxThreads) {
			// Increase threads - new submission needed
			int newPoolSize = Math.min(currentPoolSize + 2, maxThreads);
			tpe.setCorePoolSize(newPoolSize); // else they queue behind the busy workers
			for(int i = currentPoolSize; i < newPoolSize; i++) {
				executorService.submit(this::processTaskQueue);
			}
		} else if(queueSize < 10 && active < 2 && currentPoolSize > coreThreads) {
			// Decrease threads by adjusting core pool size
			int newCoreSize = Math.max(coreThreads, currentPoolSize - 1);
			// Clamp to max pool size
			newCoreSize = Math.min(newCoreSize, tpe.getMaximumPoolSize());
			// Shrinks the core size by at most one per run: pool 6 with core 4 gives a new core
			// size of 5.
			tpe.setCorePoolSize(newCoreSize);
		}
	}

	/**
	 * Returns at once. The offer on this unbounded queue always succeeds, and the future completes
	 * on a worker thread.
	 */
	public CompletableFuture<Void> submitTask(Chunk chunk, Consumer<Chunk> operation, TaskPriority priority) {
		ChunkTask task = new ChunkTask(chunk, operation, priority);
		taskQueue.offer(task);
		return task.getFuture();
	}

	public CompletableFuture<Void> submitLoadTask(Chunk chunk) {
		// Ignores the queue and priorities; the future finishes when ChunkUtils' load does,
		// passing on its failure.
		return ChunkUtils.getChunkAtAsync(chunk.getWorld(), chunk.getX(), chunk.getZ(), plugin).thenAccept(c -> {});
	}

	public CompletableFuture<Void> submitUnloadTask(Chunk chunk) {
		// The future completes when this lambda returns after handing the unload to
		// Scheduler.runGlobal.
		return submitTask(chunk, c -> {
			if(c.isLoaded()) {
				Scheduler.runGlobal(plugin, () -> c.unload(true));
			}
		}, TaskPriority.LOW);
	}

	public void submitBatch(Collection<Chunk> chunks, Consumer<Chunk> operation, TaskPriority priority) {
		// Each chunk becomes its own task. The futures are not returned, so callers cannot observe
		// per-chunk results.
		chunks.forEach(chunk -> submitTask(chunk, operation, priority));
	}

	public int getQueueSize() {
		return taskQueue.size();
	}

	public int getActiveThreads() {
		return activeThreads.get();
	}

	public void shutdown() {
		// The adjuster is stopped first so it cannot submit new workers while the pool shuts down.
		scheduledExecutor.shutdown();
		executorService.shutdown();

		try {
			if(!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
			}
		} catch(InterruptedException e) {
			executorService.shutdownNow();
		}
		// Tasks left in the queue never run: cancel them so no caller waits on their futures
		ChunkTask task;
		while((task = taskQueue.poll()) != null) {
			task.getFuture().cancel(false);
		}
	}
}
