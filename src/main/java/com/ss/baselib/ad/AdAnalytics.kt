package com.ss.baselib.ad

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ss.baselib.BaseLibApp
import com.ss.baselib.base.util.LogUtil

/**
 * Event tracking of the ad units built on BaseAdTool: each show, click and close goes to the
 * global AdEventListener (show counts, best revenue, registered listeners), and each counted
 * reward/inter show to Firebase Analytics.
 */
object AdAnalytics {
    private const val TAG = "AdAnalytics"

    fun init() {
        LogUtil.i(TAG, "init")
    }

    fun logAdShow(adType: String) {
        val bundle = Bundle()
        bundle.putInt("count", AdUtil.getAdShowCount(adType))
        FirebaseAnalytics.getInstance(BaseLibApp.getAppContext()).logEvent("ad_show_$adType", bundle)
    }

    fun trackPreShow(adPlatform: String, adType: String) {
        AdUtil.globalAdEventListener.onAdShow(adPlatform, adType)
    }

    fun trackShow(adPlatform: String, adType: String, revenue: Double) {
        AdUtil.globalAdEventListener.onAdShow(adPlatform, adType, revenue)
    }

    fun trackClick(adPlatform: String, adType: String) {
        AdUtil.globalAdEventListener.onAdClick(adPlatform, adType)
    }

    fun trackClose(adPlatform: String, adType: String, hadReward: Boolean) {
        AdUtil.globalAdEventListener.onAdClose(adPlatform, adType, hadReward)
    }
}
