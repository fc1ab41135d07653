/*
 * Supplies GThread instances with the default name prefix; MessageHandler's pool runs its tasks on
 * them.
 */
package com.ss.baselib.base.util;

import java.util.concurrent.ThreadFactory;

/**
 * Thread Factory
 */
public class GThreadFactory implements ThreadFactory {

    @Override
    public GThread newThread(Runnable r) {
        return new GThread(r);
    }

}
