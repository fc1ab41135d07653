/*
 * Writes to Android's Log only while enabled is true, and enabled starts as false. Each level
 * method hands its message to logChunked along with a printer object for that level's Log call.
 * logChunked cuts long messages into 4000-character slices so each slice is printed as its own
 * entry.
 */
package app.consent

import android.util.Log

/**
 * 日志工具：受 enabled 开关控制，长日志按 4000 字符分段输出
 */
object LogUtil {
    /**
     * This is a public, mutable switch that every method checks first; while it is false, nothing
     * is logged.
     */
    var enabled = false

    @JvmStatic fun debug(tag: String, msg: String) {
        if (!enabled) return
        logChunked(tag, msg, DebugPrinter)
    }

    @JvmStatic fun info(tag: String, msg: String) {
        if (!enabled) return
        logChunked(tag, msg, InfoPrinter)
    }

    @JvmStatic fun warn(tag: String, msg: String) {
        if (!enabled) return
        logChunked(tag, msg, WarnPrinter)
    }

    @JvmStatic fun error(tag: String, msg: String) {
        if (!enabled) return
        logChunked(tag, msg, ErrorPrinter)
    }

    @JvmStatic fun logException(tag: String, msg: String, t: Throwable) {
        if (!enabled) return
        Log.e(tag, msg, t)
        // When the trace has more than 100 frames, its full text from Log.getStackTraceString is
        // also printed in 4000-character slices.
        if (t.stackTrace.size > 100) {
            logChunked(tag, Log.getStackTraceString(t), StackTracePrinter)
        } else {
            Log.e(tag, msg, t)
        }
    }

    /**
     * Prints consecutive slices of at most maxLen characters. For example, a 9500-character
     * message prints as 4000, 4000 and 1500. An empty message prints nothing.
     */
    private fun logChunked(tag: String, msg: String, printer: (String, String) -> Unit) {
        val maxLen = 4000
        var start = 0
        while (start < msg.length) {
            val end = minOf(msg.length, start + maxLen)
            printer(tag, msg.substring(start, end))
            start = end
        }
    }

    private object DebugPrinter : (String, String) -> Unit {
        override fun invoke(tag: String, msg: String) { Log.d(tag, msg) }
    }
    private object InfoPrinter : (String, String) -> Unit {
        override fun invoke(tag: String, msg: String) { Log.i(tag, msg) }
    }
    private object WarnPrinter : (String, String) -> Unit {
        override fun invoke(tag: String, msg: String) { Log.w(tag, msg) }
    }
    private object ErrorPrinter : (String, String) -> Unit {
        override fun invoke(tag: String, msg: String) { Log.e(tag, msg) }
    }
    private object StackTracePrinter : (String, String) -> Unit {
        override fun invoke(tag: String, msg: String) { Log.e(tag, msg) }
    }
}
