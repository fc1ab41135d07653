/*
 * Wraps one Bigo splash (open) ad slot: it loads an ad, keeps it until shown, shows it inside a
 * caller-supplied container and loads a new one after each close. Loading goes through loadAd,
 * which checks the mediation switch and an in-flight flag before asking the SDK loader. Results
 * arrive in the load listener, which stores the ad and its bid, or retries with growing delays.
 * Display events go to the interaction listener, which reports statistics and forwards callbacks.
 * Skip and finish events destroy the ad and start a fresh load. The init block defers the first
 * load by the configured number of seconds.
 */
package com.ss.baselib.ad.bigo

import android.app.Activity
import android.view.ViewGroup

import com.ss.baselib.BaseLibApp
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.appconfig.ActivityTracker
import com.ss.baselib.base.ad.common.LoadAndShowBean
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IOpenAdListener
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.ad.openad.OpenAdManager
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

import java.util.concurrent.TimeUnit

import kotlin.math.min
import kotlin.math.pow

import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.SplashAd
import sg.bigo.ads.api.SplashAdInteractionListener
import sg.bigo.ads.api.SplashAdLoader
import sg.bigo.ads.api.SplashAdRequest

class BigoOpenAd(adUnitId: String) : BigoAdTool {
    private var splashAd: SplashAd? = null

    /**
     * Bid price of the loaded ad; getRevenue divides it by 1000 to get revenue per impression.
     */
    private var revenueEcpm: Double = 0.0
    private var bid: AdBid? = null

    var adListener: IOpenAdListener? = null //广告关闭或者加载失败回调
    private var adContainer: ViewGroup? = null

    private var adNetwork: String = "Bigo"

    /**
     * Holds the isLoading and isShowing flags that loadAd, isShowing and the listeners read and
     * reset.
     */
    private var loadAndShowBean: LoadAndShowBean? = LoadAndShowBean("applovin_bigo_open")

    private var adRequest: SplashAdRequest? = SplashAdRequest.Builder()
        .withSlotId(adUnitId)
        .withAppName(AppUtils.getAppName(BaseLibApp.getAppContext()))
        .build()
    private var adLoader: SplashAdLoader? = SplashAdLoader.Builder().withAdLoadListener(object : AdLoadListener<SplashAd> {
        override fun onAdLoaded(ad: SplashAd) {
            // Keeps the bid so adBid and retrieveAdInfo can read it later; the price falls back to
            // 0.0 when the ad has no bid.
            bid = ad.bid
            revenueEcpm = ad.bid?.price ?: 0.0
            loadAndShowBean?.isLoading = false
            LogUtil.d(
                "applovin_bigo_open",
                "onAdLoaded: adNetwork:$adNetwork, mRevenueEcpm = $revenueEcpm"
            )
            // The interaction listener must be attached before the ad is shown so impression,
            // click and close events are handled.
            ad.setAdInteractionListener(interactionListener)
            // A newly loaded ad replaces any earlier one, which is destroyed unless it is the same
            // object.
            splashAd?.takeIf { it !== ad }?.destroy()
            splashAd = ad
            OpenAdManager.INSTANCE.hasLoadAdEnd("applovin_bigo_open", true)
            adListener?.onAdLoaded("Bigo", true)
            AdStatisticsReporter.reportLoaded(
                entrance,
                getStatisticAdType(),
                adNetwork,
                null,
                getRevenue()
            )
        }

        override fun onError(error: AdError) {
            loadAndShowBean?.isLoading = false
            LogUtil.e("applovin_bigo_open", "onAdLoadFailed:errorCode:" + error.code)
            AdStatisticsReporter.reportLoadFail(
                entrance,
                getStatisticAdType(),
                error.code.toString() + "_" + error.message
            )
            OpenAdManager.INSTANCE.hasLoadAdEnd("applovin_bigo_open", false)
            adListener?.onAdLoaded("Bigo", false)

            // Backoff is 2^min(5, attempt) seconds: attempts 1 to 4 wait 2, 4, 8 and 16 s; attempt
            // 5 gives 32 s, which is over the 16 s limit, so retrying stops after four tries.
            retryAttempt++
            val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(min(5.0, retryAttempt.toDouble())).toLong())
            if (delayMillis > TimeUnit.SECONDS.toMillis(2 * 8L)) return

            // The retry passes isSubTryAgain so loadAd keeps retryAttempt and the delay keeps
            // growing.
            TaskManager.execTaskOnUIThreadDelay({ loadAd(isSubTryAgain = true) }, delayMillis)
        }
    }).build()

    private var interactionListener: SplashAdInteractionListener? = object : SplashAdInteractionListener {
        override fun onAdImpression() {
            LogUtil.d("applovin_bigo_open", "onAdImpression")

            // Marks the ad as showing at the SDK's impression, even when showAd has already set
            // the flag.
            loadAndShowBean?.isShowing = true
            adListener?.onAdShow("Bigo", true)
            AdStatisticsReporter.reportShow(
                entrance,
                getStatisticAdType(),
                adNetwork,
                null,
                getRevenue()
            )
            // This report multiplies the stored bid price by 1000, unlike the getRevenue value
            // used in the other reports.
            AdStatisticsReporter.reportEcpm(
                entrance, getStatisticAdType(), adNetwork,
                null, this@BigoOpenAd.revenueEcpm * 1000
            )

            BigoAdUtil.sendAdRevenue(getRevenue())
            AdUtil.globalAdEventListener.onAdShow("Bigo", "open", getRevenue())
        }

        override fun onAdClicked() {
            LogUtil.d("applovin_bigo_open", "onAdClicked")
            AdStatisticsReporter.reportClick(
                entrance,
                getStatisticAdType(),
                adNetwork,
                null
            )
            AdUtil.globalAdEventListener.onAdClick("Bigo", "open")
        }

        override fun onAdOpened() {
            LogUtil.d("applovin_bigo_open", "onAdOpened")
        }

        override fun onAdSkipped() {
            LogUtil.d("applovin_bigo_open", "onAdSkipped")
            // A skip is handled like a finish: the ad is released and a fresh load starts.
            handleAdClose()
        }

        override fun onAdClosed() {
            LogUtil.d("applovin_bigo_open", "onAdClosed")
            // Here only the flags are reset and the global listener is told; no reload starts from
            // this callback.
            loadAndShowBean?.resetLoadShow()
            AdUtil.globalAdEventListener.onAdClose("Bigo", "open", false)
        }

        override fun onAdError(adError: AdError) {
            LogUtil.d("applovin_bigo_open", "onAdError:${adError.code} msg:${adError.message}")
            loadAndShowBean?.isLoading = false
            // A failed display drops the ad and requests a new one at once, then reports the
            // failure to the caller with adClose(false, 0).
            splashAd?.destroy()
            splashAd = null
            loadAd()
            adListener?.onAdShow("Bigo", false)
            AdStatisticsReporter.reportShowFail(
                entrance,
                getStatisticAdType(),
                adNetwork,
                null
            )
            adCloseListener?.adClose(false, 0)
        }

        override fun onAdFinished() {
            LogUtil.d("applovin_bigo_open", "onAdFinished")
            handleAdClose()
        }
    }
    /**
     * Counts consecutive load failures; loadAd resets it to 0 unless it is called as a retry.
     */
    private var retryAttempt = 0.0
    private var adCloseListener: RewardAdCloseListener? = null
    /**
     * Statistics entrance label; loadAd, loadAdByDestroy and showAd overwrite it with the caller's
     * value.
     */
    private var entrance = AdStatisticsReporter.getDefaultEntrance()
    override fun getStatisticAdType(): String {
        return "bigo_open"
    }

    override fun getNetwork(): String {
        return adNetwork
    }

    /**
     * Clears the container's views and drops the reference, so a later showAd must pass a
     * container again.
     */
    private fun releaseAdViews() {
        splashAd?.destroy()
        splashAd = null
        adContainer?.removeAllViews()
        adContainer = null
    }

    /**
     * Runs for both skip and finish: it tells the close listener the ad completed, then reloads
     * through loadAdByDestroy with the current entrance.
     */
    private fun handleAdClose() {
        releaseAdViews()
        adCloseListener?.adClose(true, 0)
        loadAndShowBean?.resetLoadShow()
        adListener?.onAdClose("Bigo")
        loadAdByDestroy(entrance)
        AdStatisticsReporter.reportClose(
            entrance,
            getStatisticAdType(),
            adNetwork,
            null
        )
    }

    override val adBid: AdBid?
        get() = bid

    override fun checkIsAdReadyNoLoad(): Boolean {
        // Ready means an ad is held and the SDK does not report it as expired; nothing is loaded
        // here.
        return splashAd != null && !splashAd!!.isExpired
    }

    fun delayLoad() {
        val cfg = MediationConfigMgr.getMediationConfig("Bigo", "open")
        // When the mediation switch for Bigo open ads is off, no delayed load is scheduled.
        if (!cfg.isSwitchOn) {
            LogUtil.e("applovin_bigo_open", "mediationConfig配置关闭，不请求")
            return
        }
        val delaySeconds: Int = cfg.lazyInitSecond

        // 延迟加载广告
        LogUtil.e("applovin_bigo_open", "延迟 " + delaySeconds + " s加载广告")
        TaskManager.execTaskOnUIThreadDelay({
            // For example, a lazyInitSecond of 3 schedules the load 3000 ms later on the UI
            // thread.
            loadAd()
        }, delaySeconds * 1000L)
    }


    override fun destroy() {
        splashAd?.destroy()
        splashAd = null
        // Clears the revenue as well, so getRevenue returns 0 until the next ad loads.
        revenueEcpm = 0.0
    }

    override fun getRevenue(): Double {
        return revenueEcpm / 1000
    }

    override fun isAdReady(): Boolean {
        // Unlike checkIsAdReadyNoLoad, a negative answer also starts a load, tagged with the
        // current entrance.
        if (checkIsAdReadyNoLoad()) return true
        loadAd(entrance)
        return false
    }

    override fun isShowing(): Boolean {
        return loadAndShowBean?.isShowing
            ?: false
    }

    override fun loadAdByDestroy(entrance: String) {
        destroy()
        this.entrance = entrance
        LogUtil.e("applovin_bigo_open", "loadAdByDestroy")
        // loadAd's default entrance is this.entrance, so the value assigned above is the one used
        // for the request.
        loadAd()
    }

    fun loadAd(entrance: String = this.entrance, isSubTryAgain: Boolean = false) {
        // 检查配置，避免重复加载
        if (!MediationConfigMgr.getMediationConfig("Bigo", "open").isSwitchOn) {
            LogUtil.e("applovin_bigo_open", "mediationConfig配置关闭，不请求")
            return
        }
        LogUtil.d("applovin_bigo_open", "--loadAd--")

        if (!isSubTryAgain) {
            // A fresh call resets the backoff and revenue, while a retry keeps them.
            retryAttempt = 0.0
            revenueEcpm = 0.0
        }
        // Only one request is in flight at a time; both listener callbacks clear isLoading again.
        if (loadAndShowBean?.isLoading == true) {
            return
        }
        this.entrance = entrance
        // The old bid is cleared before the request, so retrieveAdInfo yields 0.0 until onAdLoaded
        // stores a new bid.
        bid = null
        loadAndShowBean?.isLoading = true
        loadAndShowBean?.isShowing = false
        LogUtil.d("applovin_bigo_open", "loadAd")
        AdStatisticsReporter.reportRequest(
            this.entrance,
            getStatisticAdType(),
            adNetwork
        )
        adLoader?.loadAd(adRequest)
    }

    override fun retrieveAdInfo() {
        // Rebuilds the revenue from the stored bid, or 0.0 when there is none.
        revenueEcpm = bid?.price ?: 0.0
    }

    fun showAd(
        entrance: String,
        listener: RewardAdCloseListener?,
        activity: Activity?,
        group: ViewGroup?
    ) {
        // Entrance, listener and container are stored before the readiness check, so they are
        // already set for the close callbacks.
        this.entrance = entrance
        adCloseListener = listener
        adContainer = group

        // If no ad is ready, isAdReady starts a load and this call shows nothing.
        if (!isAdReady()) {
            return
        }

        // The activity is only checked for null; the ad is shown in adContainer.
        val currentActivity = activity ?: ActivityTracker.getInstance().getCurrentActivity()
        if (currentActivity == null) {
            LogUtil.i("applovin_bigo_open", "showAd error: activity is null")
            return
        }
        if (adContainer == null) {
            LogUtil.e("applovin_bigo_open", "showAd error: adContainer is null")
            return
        }
        loadAndShowBean?.isShowing = true


        AdUtil.globalAdEventListener.onAdShow("Bigo", "open")
        // The non-null assertion relies on the adContainer check above.
        splashAd?.showInAdContainer(adContainer!!)
    }

    init {
        // The init block comes after all property initializers, so the loader, listeners and
        // entrance exist before delayLoad runs.
        delayLoad()
    }
}
