/*
 * Tracks the loading and ready state of open (splash) ads from three mediation platforms, MAX,
 * Bigo and TopOn, and shows one of them. Load callbacks report through hasLoadAdEnd, which records
 * per-platform ready and complete flags and says when every enabled platform has answered.
 * getAdShowType then picks the tag of the platform registered for "open", but only if that
 * platform is ready. showOpenAd dispatches by that tag, and showAdEnd resets the flags after
 * display. All of this state lives in plain fields of one shared, lazily created instance.
 */
package com.ss.baselib.base.ad.openad

import android.util.Log
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.mediation.MediationRegistry
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.util.LogUtil

class OtherOpenAdTool {
    companion object {
        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { OtherOpenAdTool() }
    }

    val TAG = "OtherOpenAdTool"

    /**
     * For each platform, Ready means the last reported load succeeded, and LoadComplete means a
     * result arrived, whether it succeeded or failed.
     */
    private var isMaxReady = false
    private var isMaxLoadComplete = false
    private var isBigoReady = false
    private var isBigoLoadComplete = false
    private var isTopOnReady = false
    private var isTopOnLoadComplete = false

    private fun showOpenAdByActivity(entrance: String, adPlatform: String) {
        try {
            // Bigo and TopOn are shown through OpenAdActivity; any exception here is logged and
            // swallowed, so showOpenAd still returns true.
            OpenAdActivity.show(NormalLibSdk.getActivity(), entrance, adPlatform)
        } catch (e: Exception) {
            Log.e(TAG, "showBigoOpenAd:  app --- error ---" )
            e.printStackTrace()
        }
    }

    //获取可展示的开屏广告类型
    fun getAdShowType(): String {
        var finalShow = ""
        // Only the platform registered for "open" can be chosen. For example, with Bigo
        // registered, isMaxReady true and isBigoReady false, the result is "" even though an ad is
        // ready.
        val adPlatform = MediationRegistry.getRegistration("open").adPlatform
        LogUtil.i(TAG, "getAdShowType: -------- comparePrice adPlatform $adPlatform, isMaxReady = $isMaxReady, isBigoReady = $isBigoReady")

        if (adPlatform == "MAX" && isMaxReady) {
            finalShow = "applovin_open"
        } else if (adPlatform == "Bigo" && isBigoReady) {
            finalShow = "applovin_bigo_open"
        } else if (adPlatform == "TOPON" && isTopOnReady) {
            finalShow = "topon_open"
        }
        LogUtil.i(TAG, "getAdShowType: final show $finalShow")
        return finalShow
    }

    /**
     * Ignores the registered platform, so this can be true while getAdShowType returns "".
     */
    fun hasAdReady() = isBigoReady || isMaxReady || isTopOnReady

    fun hasLoadAdEnd(tag: String, isSuccess: Boolean): Boolean {
        // An unknown tag changes no flag but still runs the settled check below.
        when (tag) {
            "applovin_open" -> {
                isMaxReady = isSuccess
                isMaxLoadComplete = true
            }
            "applovin_bigo_open" -> {
                isBigoReady = isSuccess
                isBigoLoadComplete = true
            }
            "topon_open" -> {
                isTopOnReady = isSuccess
                isTopOnLoadComplete = true
            }
        }
        // MAX, Bigo and TopOn count as settled once any load result arrives. A platform whose
        // switch is off counts as settled, so this is true once every enabled platform has reported.
        val maxResult = isMaxLoadComplete || !MediationConfigMgr.getMediationConfig2("MAX", "open").isSwitchOn
        val bigoResult = isBigoLoadComplete || !MediationConfigMgr.getMediationConfig2("Bigo", "open").isSwitchOn
        val topOnResult = isTopOnLoadComplete || !MediationConfigMgr.getMediationConfig2("TOPON", "open").isSwitchOn
        return maxResult && bigoResult && topOnResult
    }

    fun showAdEnd(tag: String) {
        // After any show, MAX, Bigo and TopOn lose their completed state unless an ad is still ready,
        // so the next hasLoadAdEnd waits for fresh results.
        if (!isMaxReady) {
            isMaxLoadComplete = false
        }
        if (!isBigoReady) {
            isBigoLoadComplete = false
        }
        if (!isTopOnReady) {
            isTopOnLoadComplete = false
        }
        // The platform that was just shown also loses its ready flag, so its ad must be loaded
        // again before it can be picked.
        when (tag) {
            "applovin_open" -> {
                isMaxReady = false
                isMaxLoadComplete = false
            }
            "applovin_bigo_open" -> {
                isBigoReady = false
                isBigoLoadComplete = false
            }
            "topon_open" -> {
                isTopOnReady = false
                isTopOnLoadComplete = false
            }
        }
    }

    fun showOpenAd(entrance: String, type: String): Boolean {
        when (type) {
            "applovin_open" -> {
                AdStatisticsReporter.reportEntrance(entrance, "mobpub_media_open")
                LogUtil.i(TAG, "showOpenAd: ------ applovin")
                // MAX skips the switch check and always returns true, whatever ApplovinAdUtil does
                // with the request.
                ApplovinAdUtil.showAd("open", entrance, null)
                return true
            }
            "applovin_bigo_open" -> {
                AdStatisticsReporter.reportEntrance(entrance, "bigo_open")
                LogUtil.i(TAG, "showOpenAd: ------ bigo")
                // Bigo reports the entrance before checking its switch, while TopOn checks first,
                // so a switched-off TopOn is never reported.
                if (!MediationConfigMgr.getMediationConfig2("Bigo", "open").isSwitchOn) {
                    LogUtil.e("applovin_bigo_open", "mediationConfig配置关闭，不展示")
                    return false
                }
                showOpenAdByActivity(entrance, "Bigo")
                return true
            }
            "topon_open" -> {
                val config = MediationConfigMgr.getMediationConfig2("TOPON", "open")
                if (!config.isSwitchOn) {
                    LogUtil.e("topon_open", "mediationConfig配置关闭，不展示")
                    return false
                }
                AdStatisticsReporter.reportEntrance(entrance, "topon_open")
                showOpenAdByActivity(entrance, "TOPON")
                return true
            }
        }
        LogUtil.i(TAG, "showOpenAd: ------ don't have usable ad")
        return false
    }
}
