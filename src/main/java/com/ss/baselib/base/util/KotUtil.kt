/*
 * Small helpers that run a block later or elsewhere, through MessageHandler,
 * BaseLibApp.mainHandler or a new thread, plus log wrappers that forward to LogUtil.
 */
package com.ss.baselib.base.util

import com.ss.baselib.BaseLibApp

fun backgroundDelayed(delay: Long, block: () -> Unit) {
    MessageHandler.postDelayed({ block() }, delay)
}

fun backgroundPost(block: () -> Unit) {
    MessageHandler.postRunnable { block() }
}

/** 打印日志 */
fun logD(tag: String?, content: String?) {
    LogUtil.d(tag, content)
}

/** 打印日志 */
fun logI(tag: String?, content: String?) {
    LogUtil.i(tag, content)
}

/** 打印日志 */
fun logW(tag: String?, content: String?) {
    LogUtil.w(tag, content)
}

/** 打印日志 */
fun logE(tag: String?, content: String?) {
    LogUtil.e(tag, content)
}

/** 非UI线程,多线程 */
fun multiThreadDelayed(delay: Long, block: () -> Unit) {
    // The delay is applied by MessageHandler.postDelayed first, and only when it fires is the
    // block handed to postRunnableConcurrently, so it starts on the concurrent path no sooner than
    // delay milliseconds.
    MessageHandler.postDelayed({
        MessageHandler.postRunnableConcurrently {
            block()
        }
    }, delay)
}

/** 非UI线程,多线程 */
fun multiThreadPost(block: () -> Unit) {
    MessageHandler.postRunnableConcurrently { block() }
}

/** 非UI线程,高优先级 */
fun newThreadNow(block: () -> Unit) {
    // Errors from creating or starting the thread are printed and swallowed; errors thrown by
    // block itself happen on the new thread and are not caught here.
    try {
        val thread = Thread(block)
        thread.priority = Thread.MAX_PRIORITY
        thread.start()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

fun uiDelayed(delay: Long, block: () -> Unit) {
    BaseLibApp.mainHandler.postDelayed({ block() }, delay)
}

fun uiPost(block: () -> Unit) {
    BaseLibApp.mainHandler.post({ block() })
}
