/*
 * Wraps one Bigo interstitial slot: it requests ads through an InterstitialAdLoader, keeps the
 * latest loaded ad, shows it, and reports each load, show, click and close to AdStatisticsReporter
 * and the global ad listener. A load is scheduled at construction and issued by loadAd only while
 * the mediation switch is on and no request is in flight, as tracked by loadAndShowBean.isLoading.
 * The load listener stores the ad and its bid price, or schedules a retry with a growing delay.
 * Closing a shown ad destroys it and requests the next one.
 */
package com.ss.baselib.ad.bigo

import android.app.Activity
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.common.LoadAndShowBean
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

class BigoInterstitial(val adUnitId: String) : BigoAdTool {

    private val network = "Bigo"
    override fun getNetwork(): String {
        return network
    }

    /**
     * Bid price of the held ad; it is reset to 0 by a fresh load or destroy, divided by 1000 in
     * getRevenue and multiplied by 1000 for the eCPM report.
     */
    private var bidPrice = 0.0

    private val loadAndShowBean = LoadAndShowBean("applovin_bigo_inter")

    private var bid: AdBid? = null
    override val adBid: AdBid?
        get() = bid

    /**
     * Attached to every ad in onAdLoaded, so these callbacks act on whichever ad is current.
     */
    private val interactionListener = object : AdInteractionListener {
        override fun onAdImpression() {
            LogUtil.d("applovin_bigo_inter", "onAdImpression")
            loadAndShowBean.isShowing = true
            AdStatisticsReporter.reportShow(ENTRANCE, getStatisticAdType(), network, null, getRevenue())
            AdStatisticsReporter.reportEcpm(ENTRANCE, getStatisticAdType(), network, null, bidPrice * 1000)
            BigoAdUtil.sendAdRevenue(getRevenue())
            AdUtil.globalAdEventListener.onAdShow("Bigo", "inter", getRevenue())
        }

        override fun onAdClicked() {
            LogUtil.d("applovin_bigo_inter", "onAdClicked")
            AdStatisticsReporter.reportClick(ENTRANCE, getStatisticAdType(), network, null)
            AdUtil.globalAdEventListener.onAdClick("Bigo", "inter")
        }


        override fun onAdOpened() {
            loadAndShowBean.isShowing = true
            LogUtil.d("applovin_bigo_inter", "onAdOpened")
        }

        // The ad is destroyed and cleared so checkIsAdReadyNoLoad reports false until the next ad,
        // requested right after, has loaded.
        override fun onAdClosed() {
            LogUtil.d("applovin_bigo_inter", "onAdClosed")
            loadAndShowBean.isShowing = false
            AdStatisticsReporter.reportClose(ENTRANCE, getStatisticAdType(), network, null)
            closeListener?.adClose(true, 0)
            AdUtil.globalAdEventListener.onAdClose("Bigo", "inter", false)
            interstitialAd?.destroy()
            interstitialAd = null
            loadAd()
        }

        // A display failure tells the caller false and drops the ad, but starts no load; the next
        // isAdReady or showAd call does that.
        override fun onAdError(error: AdError) {
            LogUtil.e("applovin_bigo_inter", "display onAdError")
            loadAndShowBean.isLoading = false
            AdStatisticsReporter.reportShowFail(ENTRANCE, getStatisticAdType(), network, null)
            closeListener?.adClose(false, 0)
            interstitialAd?.destroy()
            interstitialAd = null
        }
    }
    private var interstitialAd: InterstitialAd? = null
    private var adRequest: InterstitialAdRequest? = InterstitialAdRequest.Builder().withSlotId(adUnitId).build()
    private var adLoader: InterstitialAdLoader? = InterstitialAdLoader.Builder()
        .withAdLoadListener(object : AdLoadListener<InterstitialAd> {
            override fun onAdLoaded(ad: InterstitialAd) {
                ad.setAdInteractionListener(interactionListener)
                // Destroys a different previously held ad so only one ad is kept at a time.
                if (interstitialAd !== ad) interstitialAd?.destroy()
                interstitialAd = ad
                bid = ad.bid

                bidPrice = ad.bid?.price ?: 0.0
                LogUtil.d("applovin_bigo_inter", "onAdLoaded: adNetwork:" + network + " mRevenueEcpm:" + bidPrice)
                loadAndShowBean.isLoading = false
                AdStatisticsReporter.reportLoaded(ENTRANCE, getStatisticAdType(), network, null, getRevenue())
            }

            override fun onError(error: AdError) {
                loadAndShowBean.isLoading = false
                LogUtil.e("applovin_bigo_inter", "onError:errorCode:" + error.code + " errorMsg:" + error.message)
                // Kept as a Double because it feeds pow and min directly.
                retryAttempt++
                AdStatisticsReporter.reportLoadFail(ENTRANCE, getStatisticAdType(), "${error.code}_${error.message}")
                // Retry after an exponentially growing delay, unless it exceeds the limit
                val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(7.0, retryAttempt)).toLong())
                // Retry delays are 2, 4, 8, 16, 32 and 64 seconds for attempts 1 to 6; attempt 7
                // gives 128 s, which exceeds the limit, so retries stop until a non-retry loadAd
                // resets the counter.
                if (delayMillis > TimeUnit.SECONDS.toMillis(64L)) return
                com.ss.baselib.base.util.TaskManager.execTaskOnUIThreadDelay({ loadAd(isRetry = true) }, delayMillis)
            }
        })
        .build()

    private var retryAttempt = 0.0
    /**
     * Checks the held ad without ever starting a load; an expired or missing ad counts as not
     * ready.
     */
    override fun checkIsAdReadyNoLoad(): Boolean {
        interstitialAd?.let {
            return !it.isExpired
        }
        return false
    }

    init {
        delayLoad()
    }

    fun delayLoad(){
        val mediationConfig = MediationConfigMgr.getMediationConfig2("Bigo", "inter")
        if (mediationConfig.isSwitchOn) {
            val secondLaunchInter = mediationConfig.lazyInitSecond_2
            LogUtil.e("applovin_bigo_inter", "延迟 " + secondLaunchInter + " s加载广告")
            // The configured delay is in seconds; for example, 5 becomes 5000 ms.
            TaskManager.execTaskOnUIThreadDelay({ loadAd() }, secondLaunchInter * 1000L)
        } else {
            LogUtil.e("applovin_bigo_inter", "mediationConfig配置关闭，不请求")
        }
    }

    private var closeListener: RewardAdCloseListener? = null
    /**
     * Clears the ad and price but leaves isLoading untouched, so an in-flight request can still
     * deliver a new ad.
     */
    override fun destroy() {
        interstitialAd?.destroy()
        interstitialAd = null
        bid = null
        bidPrice = 0.0
    }

    override fun getStatisticAdType(): String {
        return "bigo_inter"
    }

    override fun getRevenue(): Double {
        // Converts the per-thousand bid to a per-impression value; for example, a price of 5.0
        // yields 0.005.
        return bidPrice / 1000
    }

    override fun isAdReady(): Boolean {
        // When not ready this also starts a load, which loadAd skips if a request is already
        // running.
        return if (checkIsAdReadyNoLoad()) {
            true
        } else {
            loadAd()
            false
        }
    }

    override fun isShowing(): Boolean {
        return loadAndShowBean.isShowing
    }

    private var ENTRANCE = AdStatisticsReporter.getDefaultEntrance()
    /**
     * Drops the current ad first, so the next ad is reported under the new entrance.
     */
    override fun loadAdByDestroy(entrance: String) {
        destroy()
        ENTRANCE = entrance
        LogUtil.e("applovin_bigo_inter", "loadAdByDestroy")
        loadAd()
    }

    fun loadAd(entrance: String = ENTRANCE, isRetry: Boolean = false) {
        val mediationConfig = MediationConfigMgr.getMediationConfig2("Bigo", "inter")

        if (!mediationConfig.isSwitchOn) {
            LogUtil.e("applovin_bigo_inter", "mediationConfig配置关闭，不请求")
            return
        }

        // Prevents overlapping requests; the flag is cleared in onAdLoaded, onError and the
        // display onAdError.
        if (loadAndShowBean.isLoading) {
            LogUtil.e("applovin_bigo_inter", "adLoading no request")
            return
        }
        // Retries keep the growing counter, while a fresh request restarts backoff and clears the
        // old bid.
        if (!isRetry) {
            retryAttempt = 0.0
            bid = null
            bidPrice = 0.0
        }
        loadAndShowBean.isLoading = true
        LogUtil.d("applovin_bigo_inter", "loadAd")
        ENTRANCE = entrance
        // The result arrives asynchronously in the AdLoadListener given to adLoader.
        adLoader?.loadAd(adRequest)
        AdStatisticsReporter.reportRequest(ENTRANCE, getStatisticAdType(), null)
    }

    /**
     * The close listener is stored for the interaction callbacks; if no ad is ready, it is not
     * called here and a load starts instead.
     */
    fun showAd(activity: Activity?, entrance: String, closeListener: RewardAdCloseListener?) {
        ENTRANCE = entrance
        this.closeListener = closeListener
        if (checkIsAdReadyNoLoad()) {
            AdUtil.globalAdEventListener.onAdShow("Bigo", "inter")
            // Falls back to the SDK's current activity when the caller passes none.
            val activity1 = activity ?: NormalLibSdk.getActivity()
            interstitialAd?.show(activity1)
        } else {
            loadAd()
        }
    }

    override fun retrieveAdInfo() {
        // Re-reads the price from the stored bid, giving 0 when no bid is held.
        bidPrice = bid?.price ?: 0.0
    }
}
