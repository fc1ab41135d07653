/*
 * Gives the app three places to run work: the main thread through a main-looper Handler, one
 * dedicated background HandlerThread whose Handler runs tasks one at a time in post order, and a
 * cached thread pool for concurrent work. The static block starts the worker thread and builds all
 * three at class load, so every method can use them without setup. Delayed pool tasks wait in the
 * worker Handler first and are handed to the pool when the delay ends. The Runnable-taking pool
 * and worker methods ignore a null runnable.
 */
package com.ss.baselib.base.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 统一管理 Task， 维持一定规则
 */
public class TaskManager {

    // 工作线程
    private static HandlerThread sWorkerThread = new HandlerThread("work_thread");

    private static Handler sWorkHandler;
    private static Handler sUIHandler;
    private static ExecutorService sThreadPools;

    static {
        // The thread must be started first, because getLooper() returns null for a thread that was
        // not started; the cached pool reuses idle threads and creates new ones as needed.
        sWorkerThread.start();
        sWorkHandler = new Handler(sWorkerThread.getLooper());
        sUIHandler = new Handler(Looper.getMainLooper());
        sThreadPools = Executors.newCachedThreadPool();
    }

    /**
     * 确保任务在主线程执行
     */
    public static void assertMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Must be called on the main thread.");
        }
    }

    /**
     * 确保任务在工作线程执行
     */
    public static void assertWorkThread() {
        // Compares against the HandlerThread object itself, so only code run through sWorkHandler
        // passes; pool threads and the main thread fail.
        if (sWorkerThread != Thread.currentThread()) {
            throw new IllegalStateException("Must be called on the work thread.");
        }
    }

    /**
     * 在 UI thread 执行耗时不多的任务， 数量不多
     */
    public static void execTaskOnUIThread(Runnable task) {
        sUIHandler.post(task);
    }

    /**
     * 在主线程执行延时任务，延时
     *
     * @param delayInMs 延时，毫秒
     */
    public static void execTaskOnUIThreadDelay(Runnable task, long delayInMs) {
        sUIHandler.postDelayed(task, delayInMs);
    }

    /**
     * 任务处理并发任务，不卡主页面
     * 支持批量提交耗时不多的任务
     */
    @SuppressLint("NewApi")
    public static void execThreadPoolTask(final Runnable runnable) {
        if (null == runnable) {
            return;
        }

        // When the pool is shut down, the runnable is dropped without error.
        if (sThreadPools.isShutdown() == false) {
            sThreadPools.execute(runnable);
        }
    }

    /**
     * 延时处理任务， 不在主线程
     */
    @SuppressLint("NewApi")
    public static void execThreadPoolTaskDelay(final Runnable runnable, long delayMills) {
        if (null == runnable) {
            return;
        }
        if (sWorkHandler == null) {
            return;
        }

        // The worker queue holds the wrapper, not the caller's runnable, so
        // removeWorkTask(runnable) cannot cancel a pending delayed pool task; a delay of zero or
        // less submits at once.
        if (delayMills > 0) {
            sWorkHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    execThreadPoolTask(runnable);
                }
            }, delayMills);
        }else{
            execThreadPoolTask(runnable);
        }
    }

    /**
     * 任务串行处理，如果有多个耗时任务提交，后面的请求会排队等待
     */
    public static void execWorkTask(final Runnable runnable) {
        if (null == runnable) {
            return;
        }
        // All these tasks share one thread, so a long task delays every task queued after it.
        sWorkHandler.post(runnable);
    }

    /**
     * 串行任务，非主线程的延迟处理
     */
    public static void execWorkTaskDelay(final Runnable runnable, long delayMills) {
        if (null == runnable) {
            return;
        }
        if (sWorkHandler == null) {
            return;
        }
        if (delayMills > 0) {
            sWorkHandler.postDelayed(runnable, delayMills);
        }else{
            execWorkTask(runnable);
        }
    }

    /**
     * 移除主线程排队的任务
     */
    public static void removeUITask(Runnable runnable) {
        sUIHandler.removeCallbacks(runnable);
    }

    /**
     * 移除抛到工作线程的任务
     */
    public static void removeWorkTask(Runnable runnable) {
        if (null == runnable) {
            return;
        }
        if (sWorkHandler == null) {
            return;
        }
        sWorkHandler.removeCallbacks(runnable);
    }


    /**
     * 异步提交耗时任务，未来是否完成均可以查看；线程池已关闭时返回 null
     */
    public static <T> Future<T> submitTaskOnThreadPool(Callable<T> callable) {
        if (sThreadPools.isShutdown() == false) {
            return sThreadPools.submit(callable);
        }
        return null;
    }
}
