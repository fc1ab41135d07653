/*
 * Posts Runnables to the main thread, at once or after a delay, through one shared main-Looper
 * Handler. removeMain drops the pending posts of that same Runnable instance.
 */
package com.ez.commerce.utils

import android.os.Handler
import android.os.Looper

object HandlerUtil {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun postMain(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postMainDelay(runnable: Runnable, delay: Long) {
        mainHandler.postDelayed(runnable, delay)
    }

    fun removeMain(runnable: Runnable) {
        mainHandler.removeCallbacks(runnable)
    }
}
