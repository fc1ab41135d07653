package com.ss.baselib.ad

/**
 * Ad events of every platform, by platform ("Admob", "MAX", "Bigo", "TOPON") and ad type.
 */
interface AdEventListener {
    fun onAdLoad(adPlatform: String, adType: String) {}

    /** The ad is about to show. */
    fun onAdShow(adPlatform: String, adType: String) {}

    /** The ad was shown and earned adRevenue. */
    fun onAdShow(adPlatform: String, adType: String, adRevenue: Double)

    fun onAdClick(adPlatform: String, adType: String)

    fun onAdClose(adPlatform: String, adType: String, isLoadedAndShow: Boolean)
}
