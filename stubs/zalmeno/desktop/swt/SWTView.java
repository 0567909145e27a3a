/* Stand-in for the desktop framework's SWT entry point: one UI thread (a single-thread executor) that runs UI tasks. */
package zalmeno.desktop.swt;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SWTView {

	private static final Logger LOG = LoggerFactory.getLogger(SWTView.class);
	private static ExecutorService executor;
	private static volatile Thread uiThread;

	private SWTView() {
	}

	/*
	 * A thread made for startUIThread keeps the program alive like a toolkit's event loop (until
	 * stopUIThread); one made for runOnUIThread alone is a daemon, so a test or example can end.
	 */
	private static synchronized ExecutorService executor(boolean daemon) {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "ui");
				t.setDaemon(daemon);
				uiThread = t;
				return t;
			});
		}
		return executor;
	}

	/** Starts the UI thread if needed and queues the task on it; returns at once. */
	public static void startUIThread(Runnable task) {
		executor(false).execute(() -> {
			try {
				task.run();
			} catch (RuntimeException | Error e) {
				LOG.error("UI task failed: " + e.getMessage(), e);
			}
		});
	}

	/** Queues the task on the UI thread without waiting. */
	public static Future<?> asyncExec(Runnable task) {
		return executor(true).submit(task);
	}

	/** Runs the task on the UI thread and waits for it; its unchecked exceptions reach the caller. */
	public static void runOnUIThread(Runnable task) {
		if (isUIThread()) {
			task.run();
			return;
		}
		try {
			asyncExec(task).get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while waiting for the UI thread", e);
		}
	}

	public static boolean isUIThread() {
		return Thread.currentThread() == uiThread;
	}

	/** Lets the UI thread end after its queued tasks (the console calls this at end of input). */
	public static synchronized void stopUIThread() {
		if (executor != null) {
			executor.shutdown();
		}
	}
}
