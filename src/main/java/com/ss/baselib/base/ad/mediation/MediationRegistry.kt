package com.ss.baselib.base.ad.mediation

import com.ss.baselib.ad.bigo.BigoAdTool
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.ad.topon.TopOnAdUtil
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.common.interf.IBidding
import com.ss.baselib.base.util.LogUtil

/**
 * Chooses the mediated platform ("MAX", "Bigo" or "TOPON") for an ad type: among the platforms
 * whose mediation switch is on, the ready ad with the highest revenue wins, and Bigo's bid is told
 * whether it won or lost. With no ready ad, the first switched-on platform is the default.
 */
object MediationRegistry {
    private const val TAG = "MediationRegistry"
    private val PLATFORMS = listOf("MAX", "Bigo", "TOPON")

    class Registration(val adType: String, val adPlatform: String)

    private fun getAdTool(adPlatform: String, adType: String): IBidding? = when (adPlatform) {
        "MAX" -> ApplovinAdUtil.getAdTool(adType)
        "Bigo" -> BigoAdUtil.getAdTool(adType)
        else -> TopOnAdUtil.getAdTool(adType)
    }

    /**
     * @return first: true when no platform had an ad ready and the default was used; second: the
     * platform name.
     */
    fun selectAdPlatform(adType: String): Pair<Boolean, String> {
        val enabled = PLATFORMS.filter { MediationConfigMgr.getMediationConfig(it, adType).isSwitchOn }
        val ready = enabled.mapNotNull { platform ->
            getAdTool(platform, adType)?.takeIf { it.checkIsAdReadyNoLoad() }?.let { platform to it }
        }.onEach { it.second.retrieveAdInfo() }.sortedByDescending { it.second.getRevenue() }
        if (ready.isEmpty()) {
            val default = enabled.firstOrNull() ?: "MAX"
            LogUtil.i(TAG, "$adType no ready ad, default $default")
            return Pair(true, default)
        }
        val winner = ready[0]
        val bigo = ready.firstOrNull { it.first == "Bigo" }?.second as? BigoAdTool
        if (bigo != null) {
            if (winner.first == "Bigo") {
                BigoAdUtil.notifyWin(bigo, ready.getOrNull(1)?.second)
            } else {
                BigoAdUtil.notifyLoss(bigo, winner.second)
            }
        }
        LogUtil.i(TAG, "$adType select ${winner.first}, revenue = ${winner.second.getRevenue()}")
        return Pair(false, winner.first)
    }

    fun getRegistration(adType: String): Registration {
        return Registration(adType, selectAdPlatform(adType).second)
    }
}
