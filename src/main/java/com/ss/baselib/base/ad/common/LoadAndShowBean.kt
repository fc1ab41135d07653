/*
 * Keeps two ad-state flags, loading and showing, that expire on their own, and logs under a tag.
 * Setting a flag true records the current time. Reading it clears it once its timeout has passed
 * since that time. resetLoadShow clears both flags at once.
 */
package com.ss.baselib.base.ad.common

import com.ss.baselib.base.util.LogUtil
import kotlin.math.abs

class LoadAndShowBean {
    constructor(currTag: String) {
        tag = currTag
    }

    /**
     * Only the loading timeout can be overridden here; the showing timeout stays at 180000 ms.
     */
    constructor(timeOut: Long = 120000, currTag: String) {
        this.loadingTrueTimeout = timeOut
        tag = currTag
    }

    fun getIsLoading(): Boolean {
        // A true flag expires once more than loadingTrueTimeout ms pass since it was last set true.
        // Because of abs, it also expires if the clock jumps back that far.
        if (abs(System.currentTimeMillis() - loadingTrueTimeStamp) > loadingTrueTimeout) {
            LogUtil.e(tag, "getIsLoading timeout reset isLoading")
            loading = false
        }
        return loading
    }

    /**
     * Setting false leaves the old timestamp; only a true value refreshes it.
     */
    fun setIsLoading(currIsLoading: Boolean) {
        loading = currIsLoading
        if (loading) {
            loadingTrueTimeStamp = System.currentTimeMillis()
        }
    }

    /**
     * Reads go through getIsLoading, so they apply the expiry check.
     */
    var isLoading: Boolean
        get() = getIsLoading()
        set(value) = setIsLoading(value)

    var isShowing: Boolean
        get() = getIsShowing()
        set(value) = setIsShowing(value)

    fun getIsShowing(): Boolean {
        // With showTrueTimeout, a flag set true at t=0 and read at t=180001 is cleared, and false
        // is returned.
        if (abs(System.currentTimeMillis() - showingTrueTimeStamp) > showTrueTimeout) {
            LogUtil.e(tag, "getIsShowing timeout reset isShowing")
            showing = false
        }
        return showing
    }

    fun setIsShowing(currIsShowing: Boolean) {
        showing = currIsShowing
        if (showing) {
            showingTrueTimeStamp = System.currentTimeMillis()
        }
    }

    private var loading: Boolean = false
    private var showing: Boolean = false
    private var loadingTrueTimeStamp: Long = 0
    private var showingTrueTimeStamp: Long = 0

    //loading超时时间  默认2分钟
    private var loadingTrueTimeout: Long = 120000

    var tag = "applovin_sdk"
        private set

    //showing超时时间 默认3分钟
    private var showTrueTimeout: Long = 180000

    fun resetLoadShow() {
        LogUtil.d(tag, "resetLoadShow")
        loading = false
        showing = false
    }
}
