package com.ss.baselib.base.ad.openad

/**
 * The launch screen's view of the app-open ad: whether one is ready, and when it closed.
 */
interface OpenAdListener {
    fun onAdReady(isReady: Boolean)

    fun onAdClose(isShown: Boolean)
}
