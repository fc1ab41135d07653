/*
 * Queues Runnables on a main-Looper Handler so they run on the UI thread.
 */
package app.util

import android.os.Handler
import android.os.Looper

object MainThread {
    val MAIN_HANDLER = Handler(Looper.getMainLooper())

    fun runOnMainThread(runnable: Runnable) {
        MAIN_HANDLER.post(runnable)
    }
}
