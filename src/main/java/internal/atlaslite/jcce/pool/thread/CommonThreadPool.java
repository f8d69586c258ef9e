package internal.atlaslite.jcce.pool.thread;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The executor the library's components share for timed and background tasks. Its threads are
 * daemons, so it never keeps the JVM alive, and it is never shut down: users cancel their own
 * tasks instead.
 */
public final class CommonThreadPool
{
	private static final int THREADS = 2;
	private static final AtomicInteger g_threadCount = new AtomicInteger();
	private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(THREADS, task ->
	{
		final Thread thread = new Thread(task, "CommonThreadPool-" + g_threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	static
	{
		// Cancelled tasks leave the queue at once rather than at their due time.
		EXECUTOR.setRemoveOnCancelPolicy(true);
	}

	private CommonThreadPool()
	{
	}

	/**
	 * @return true iff the shared executor takes tasks
	 */
	public static boolean isInitialized()
	{
		return !EXECUTOR.isShutdown();
	}

	/**
	 * @return the shared executor
	 */
	public static ScheduledExecutorService getExecutor()
	{
		return EXECUTOR;
	}
}
