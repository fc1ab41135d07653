/*
 * A Thread subclass that numbers its threads, runs them at maximum priority, logs their start and
 * exit, and keeps a count of live threads. Names are a prefix plus a process-wide counter, so the
 * third thread created with the default prefix is named "ScreenThread-3".
 */
package com.ss.baselib.base.util;

import java.util.concurrent.atomic.AtomicInteger;

public class GThread extends Thread {

    private static final String TAG = "ScreenThread";
    private static final boolean DEBUG = false;

    private static final String DEFAULT_THREAD_NAME = "ScreenThread";
    private static final AtomicInteger CREATED = new AtomicInteger();
    private static final AtomicInteger ALIVE = new AtomicInteger();

    public GThread(Runnable target) {
        this(target, DEFAULT_THREAD_NAME);
    }

    public GThread(Runnable target, final String namePrefix) {
        // The counter rises in the constructor, so threads that are never started still use up a
        // number.
        super(target, namePrefix + "-" + CREATED.incrementAndGet());
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
        LogUtil.w(TAG, "Created " + getName());
        try {
            // The live count rises inside try and falls in finally, so it drops even when the task
            // throws.
            ALIVE.incrementAndGet();
            super.run();
        } finally {
            ALIVE.decrementAndGet();
            LogUtil.w(TAG, "Exiting " + getName());
        }

    }
}
