/*
 * Wraps android.util.Log behind a global enabled switch that starts false, so nothing is logged
 * until a caller sets it. Messages pass through logInChunks, which cuts them into consecutive
 * pieces of at most 4000 characters, each logged as its own entry.
 */
package app.util

import android.util.Log

object LogUtil {
    var enabled: Boolean = false
    fun debug(tag: String, msg: String) {
        if (!enabled) return
        logInChunks(tag, msg, Log::d)
    }

    inline fun logInChunks(tag: String, msg: String, block: (String,String)->Unit) {
        val maxLength = 4_000
        var start = 0
        val length = msg.length

        // Example: a 9000-character message logs chunks of 4000, 4000 and 1000 characters; an
        // empty message logs nothing.
        while (start < length) {
            val end = minOf(length, start + maxLength)
            val chunk = msg.substring(start, end)
            block(tag,chunk)
            start = end
        }
    }
    fun EX(tag: String, msg: String,ex: Throwable){
        if (!enabled) return
        Log.e(tag,msg,ex)
        if (ex.stackTrace.size > 100) {
            // 异常堆栈很长时，做分块打印
            logInChunks(tag, Log.getStackTraceString(ex),Log::e)
        }else{
            Log.e(tag,msg,ex)
        }
    }
    fun logException(tag: String, msg: String, ex: Throwable) = EX(tag, msg, ex)

    fun error(tag: String, msg: String) {
        if (!enabled) return
        logInChunks(tag, msg,Log::e)
    }

    fun info(tag: String, msg: String) {
        if (!enabled) return
        logInChunks(tag, msg,Log::i)
    }

    fun warn(tag: String, msg: String) {
        if (!enabled) return
        logInChunks(tag, msg,Log::w)
    }
}
