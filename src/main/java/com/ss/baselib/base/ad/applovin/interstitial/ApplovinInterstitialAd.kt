/*
 * Wraps one AppLovin MAX interstitial ad unit behind IBidding, loading, showing and reloading it
 * and reporting each stage through AdStatisticsReporter. Construction builds the MaxInterstitialAd
 * from the current activity and schedules a delayed first load. Later requests go through loadAd,
 * which is gated by the mediation switch and the isLoading flag in LoadAndShowBean. The inner
 * listener stores the loaded ad's network, placement id and revenue in shared fields and starts
 * the next load after a hide or a display failure. A failed load schedules its own retry with a
 * growing delay.
 */
package com.ss.baselib.base.ad.applovin.interstitial

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.common.LoadAndShowBean
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IBidding
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.stat.util.StatAppUtil
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class ApplovinInterstitialAd(val adUnitId: String) : IBidding {
    private var loadShowBean: LoadAndShowBean? = null
    private var maxAd: MaxAd? = null
    private var adNetwork: String? = null
    private var thirdPartyAdId: String? = null
    /**
     * Kept as a Double because it feeds straight into pow for the retry delay.
     */
    private var retryAttempt = 0.0
    private val adListener: MaxAdListener by lazy { ApplovinInterstitialAdListener() }
    private var interstitialAd: MaxInterstitialAd? = null
    private var revenue = 0.0
    /**
     * Last entrance passed to loadAd or showAd; every report sent from the listener uses it.
     */
    private var entrance = AdStatisticsReporter.getDefaultEntrance()

    init {
        initAd()
    }

    /**
     * With autoLoad false the first load waits for the configured delay, and with true it starts
     * at once. Without an activity it returns early and leaves interstitialAd null, so ready
     * checks return false and SDK loads are skipped.
     */
    private fun initAd(autoLoad: Boolean = false) {
        loadShowBean = LoadAndShowBean("applovin_inter")
        val activity = NormalLibSdk.getActivity() ?: return
        interstitialAd = MaxInterstitialAd(adUnitId, activity).also {
            it.setListener(adListener)
            it.setRevenueListener { ad -> LogUtil.i(TAG, "onAdRevenuePaid: revenue = ${ad.revenue}") }
        }
        if (!autoLoad) {
            delayLoad()
        } else {
            loadAd(entrance, false)
        }
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return interstitialAd != null && interstitialAd!!.isReady
    }

    /**
     * A cached maxAd means an ad is already loaded, so no request is made. A configured delay of 5
     * seconds schedules loadAd after 5000 ms.
     */
    fun delayLoad() {
        if (maxAd != null) {
            LogUtil.e(TAG, "已缓存有广告，不重复请求")
            return
        }
        val mediationConfig = MediationConfigMgr.getMediationConfig2("MAX", "inter")
        if (mediationConfig.isSwitchOn) {
            val delaySecond = mediationConfig.getLazyInitSecond_2()
            LogUtil.e(TAG, "延迟 $delaySecond s加载广告")
            TaskManager.execTaskOnUIThreadDelay({
                loadAd()
            }, delaySecond * 1000L)
        } else {
            LogUtil.e(TAG, "mediationConfig配置关闭，不请求")
        }
    }


    /**
     * interstitialAd is destroyed but not replaced here; loadAdByDestroy rebuilds it through
     * initAd.
     */
    override fun destroy() {
        interstitialAd?.destroy()
        revenue = 0.0
        adNetwork = null
        thirdPartyAdId = null
        maxAd = null
        loadShowBean?.resetLoadShow()
    }

    override fun getNetwork(): String {
        return adNetwork ?: ""
    }

    override fun getRevenue(): Double {
        return revenue
    }

    /**
     * When the ad is not ready, this starts a load as a side effect and still returns false.
     * loadAd's own guards stop duplicate requests.
     */
    override fun isAdReady(): Boolean {
        val adReady = checkIsAdReadyNoLoad()
        if (!adReady) {
            loadAd()
        }
        return adReady
    }

    override fun isShowing(): Boolean {
        return loadShowBean?.isShowing == true
    }

    /**
     * The entrance is set after destroy, so the immediate load in initAd(true) reports under the
     * new entrance.
     */
    override fun loadAdByDestroy(entrance: String) {
        destroy()
        this.entrance = entrance
        LogUtil.e(TAG, "loadAdByDestroy")
        initAd(true)
    }

    /**
     * Syncs revenue with the cached ad. With no cached ad, revenue drops to 0.0.
     */
    override fun retrieveAdInfo() {
        val revenue = maxAd?.revenue ?: 0.0
        if (revenue != this.revenue) {
            LogUtil.e(TAG, "修正广告价值为：" + revenue)
            this.revenue = revenue
        }
    }

    fun loadAd(entrance: String = this.entrance, isRetryAttempt: Boolean = false) {
        if (!MediationConfigMgr.getMediationConfig2("MAX", "inter").isSwitchOn) {
            LogUtil.e(TAG, "mediationConfig配置关闭，不请求")
            return
        }

        if (loadShowBean?.isLoading == true) {
            LogUtil.e(TAG, "adLoading no request")
            return
        }

        // A retry keeps the counter so the backoff keeps growing; any other call starts again from
        // zero.
        if (!isRetryAttempt) {
            retryAttempt = 0.0
        }
        // Cached ad data is cleared before the request, so delayLoad will not skip while this load
        // is pending.
        maxAd = null
        adNetwork = null
        loadShowBean?.isLoading = true
        revenue = 0.0
        LogUtil.d(TAG, "loadAd adId:$adUnitId")
        this.entrance = entrance
        AdStatisticsReporter.reportRequest(entrance, statisticAdType, null)
        interstitialAd?.loadAd()
    }

    /**
     * Returns true only when the SDK reports the ad ready, and passes the install-day count as the
     * placement string. Otherwise it starts a load and returns false. The stored listener then
     * gets adClose(false, 0) if that load fails.
     */
    fun showAd(entrance: String, rewardAdCloseListener: RewardAdCloseListener?): Boolean {
        this.entrance = entrance
        closeListener = rewardAdCloseListener
        if (checkIsAdReadyNoLoad()) {
            AdUtil.globalAdEventListener.onAdShow("MAX", "inter")
            interstitialAd?.showAd(StatAppUtil.getInstallDays().toString())
            return true
        } else {
            loadAd(entrance)
            return false
        }
    }

    /**
     * Set by showAd and cleared by whichever of hide, display failure or load failure reaches it
     * first.
     */
    private var closeListener: RewardAdCloseListener? = null

    override fun getStatisticAdType(): String {
        return "mobpub_media_screen"
    }

    private inner class ApplovinInterstitialAdListener : MaxAdListener {
        /**
         * isLoading is cleared last, after the ad data and the counter are stored.
         */
        override fun onAdLoaded(maxInterstitialAd: MaxAd) {
            maxAd = maxInterstitialAd
            adNetwork = ApplovinAdUtil.getStatAdNetworkName(maxInterstitialAd.networkName)
            thirdPartyAdId = ApplovinAdUtil.getThirdPartyAdPlacementId(maxInterstitialAd)
            revenue = maxInterstitialAd.revenue
            LogUtil.d(TAG, "onAdLoaded: adNetwork:$adNetwork; thirdPartyAdPlacementId:$thirdPartyAdId; revenue:$revenue")
            AdStatisticsReporter.reportLoaded(entrance, statisticAdType, adNetwork, thirdPartyAdId, revenue)

            // Reset retry attempt
            retryAttempt = 0.0
            loadShowBean?.isLoading = false
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // Retry with an exponentially growing delay, capped at 64 seconds.
            LogUtil.e(TAG, "onAdLoadFailed: adUnitId = $adUnitId, error:$error")
            AdStatisticsReporter.reportLoadFail(entrance, statisticAdType, "${error.code}_${error.message}")
            closeListener?.adClose(false, 0)
            closeListener = null
            retryAttempt++
            loadShowBean?.isLoading = false

            // The exponent is min(6, retryAttempt). The first failure gives 2 s, the third gives 8
            // s, and the sixth and later give 64 s.
            val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(6.0.coerceAtMost(retryAttempt)).toLong())
            TaskManager.execTaskOnUIThreadDelay({
                loadAd(isRetryAttempt = true)
            }, delayMillis)
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            // Load the next ad after a failed display.
            LogUtil.e(TAG, "onAdDisplayFailed:errorCode:$error, $maxAd")
            AdStatisticsReporter.reportShowFail(entrance, statisticAdType, adNetwork, thirdPartyAdId)
            closeListener?.adClose(false, 0)
            closeListener = null
            loadShowBean?.isShowing = false
            // Starts a fresh load without resetting the shown flag first. loadAd clears the cached
            // ad data.
            loadAd()
        }

        override fun onAdClicked(ad: MaxAd) {
            LogUtil.i(TAG, "onInterstitialVideoAdPlayClicked")
            AdStatisticsReporter.reportClick(entrance, statisticAdType, adNetwork, thirdPartyAdId)
            AdUtil.globalAdEventListener.onAdClick("MAX", "inter")
        }

        override fun onAdDisplayed(ad: MaxAd) {
            loadShowBean?.isShowing = true
            LogUtil.i(TAG, "onAdDisplayed network:$adNetwork revenue:$revenue")
            // Reports the revenue carried by this callback's ad rather than the stored field.
            AdStatisticsReporter.reportShow(entrance, statisticAdType, adNetwork, thirdPartyAdId, ad.revenue)
            ApplovinAdUtil.addAdRevenue2Firebase(ad)
            // Increments the persisted count of interstitial shows.
            SharedPreferencesDataManager.getInstance().increaseInterAdShowTimes()
            AdUtil.globalAdEventListener.onAdShow("MAX", "inter", ad.revenue)
        }

        override fun onAdHidden(maxAd: MaxAd) {
            LogUtil.i(TAG, "onInterstitialVideoAdClosed:")
            AdStatisticsReporter.reportClose(entrance, statisticAdType, adNetwork, thirdPartyAdId)
            closeListener?.adClose(true, 0)
            closeListener = null
            loadShowBean?.isShowing = false
            // Qualified with the outer class because the parameter shadows the field. Clearing it
            // lets delayLoad request again.
            this@ApplovinInterstitialAd.maxAd = null
            AdUtil.globalAdEventListener.onAdClose("MAX", "inter", false)
            // Preloads the next interstitial right after the shown one closes.
            loadAd()
        }
    }

    companion object {
        private const val TAG = "applovin_inter"
    }
}
