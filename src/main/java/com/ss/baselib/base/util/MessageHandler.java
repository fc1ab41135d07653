/*
 * Gives callers two ways to run work off the main thread: a single HandlerThread whose Handler
 * runs posted Runnables one at a time in posting order, and a cached pool of GThreads for
 * concurrent tasks. Both are created once when the class loads and are shared by every caller.
 */
package com.ss.baselib.base.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageHandler {
	private static HandlerThread sWorkerThread = new HandlerThread("keyboard-handler");
	static {
		// The thread must start before the next field calls getLooper, because an unstarted
		// HandlerThread returns a null looper and the Handler could not be built.
		sWorkerThread.start();
	}
	private static Handler sWorker = new WorkHandler(sWorkerThread.getLooper());
	/**
	 * The cached pool creates threads as needed and reuses idle ones; the factory makes each one a
	 * maximum-priority GThread.
	 */
	private static ExecutorService sThreadPools = Executors.newCachedThreadPool(new GThreadFactory());

	public static void cancelRunnable(Runnable runnable) {
		// Removes only pending posts of this exact Runnable instance from the worker queue; tasks
		// already handed to the pool are not affected.
		sWorker.removeCallbacks(runnable);
	}

	public static ExecutorService getExecutor() {
		return sThreadPools;
	}

	public static void postDelayed(Runnable runnable, long delayMillis) {
		sWorker.postDelayed(runnable, delayMillis);
	}

	public static void postRunnable(Runnable runnable) {
		sWorker.post(runnable);
	}

	public static void postRunnableConcurrently(Runnable runnable) {
		if (!sThreadPools.isShutdown()) {
			sThreadPools.execute(runnable);
		}
	}

	private static class WorkHandler extends Handler {
		public WorkHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
		}
	}

}
