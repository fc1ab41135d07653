/*
 * Runs posted Runnables on the main thread through a Handler bound to the main Looper.
 */
package app.consent

import android.os.Handler
import android.os.Looper

/**
 * 主线程 Handler，确保 UI 更新在主线程执行
 */
object MainThread {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(runnable: Runnable) {
        mainHandler.post(runnable)
    }
}
