/*
 * Tracks the load, show and close cycle of one AppLovin MAX ad slot and reports each step to
 * analytics and revenue trackers. Subclasses supply loadAd, getMediaType and usually isReady and
 * show, while the SDK drives progress through the listener callbacks here. requestAd sets the
 * loading flags and calls loadAd; onAdLoaded or onAdLoadFailed then settles the state, and
 * failures schedule delayed retries on the main thread. show stores the entrance and close
 * callback, which notifyAdClose fires once when the ad is hidden or fails. Most ad types start the
 * next request as soon as an ad is hidden.
 */
package ad

import adjust.AdjustMgr
import adjust.AdjustManager
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.ez.commerce.ad.AdCloseCallback
import nb.MathUtils
import tb.ActivityHolder
import tb.Logger2
import u9.AdConfig
import v9.AdRevenueReporter
import wa.AdAnalytics
import x9.AdRevenueUploader
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * The same instance is registered as both MAX listeners, so every callback updates the shared
 * state below.
 */
abstract class AdLogic(val adType: String) : MaxAdListener, MaxAdRevenueListener {
    val logTag: String = "AdLogic_$adType"

    /**
     * These three flags encode the load state: loading, loaded, or last attempt failed.
     * getStateCode reads them.
     */
    var isLoading = false
    var loaded = false
    var loadFailed = false
    var currentAd: MaxAd? = null
    var entrance = "unknown_entrance"
    var retryCount = 0
    /**
     * This is true only while a retry is running through retryAdRequest. It stops requestAd from
     * resetting retryCount, so the backoff keeps growing.
     */
    var retryPending = false
    var revenue = 0.0
    var requestStartTime = 0L
    var networkKey: String? = null
    var thirdPartyPlacementId: String? = null
    var rewarded = false

    var defaultRewardEntrance = "entrance_default_reward"
    var defaultInterEntrance = "entrance_default_inter"
    var defaultBannerEntrance = "entrance_default_banner"

    /**
     * The handler is bound to the main looper, so delayed retries run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var closeCallback: AdCloseCallback? = null
    /**
     * Posted with a delay by onAdLoadFailed and removed again by any direct requestAd call.
     */
    val retryRunnable = Runnable {
        retryAdRequest(this)
    }

    /**
     * 加载广告方法
     */
    abstract fun loadAd()

    /**
     * Returns true only if an ad can be shown now. Otherwise it starts a request, which requestAd
     * ignores when a load is already running, and returns false.
     */
    fun checkReadyOrRequest(): Boolean {
        if (isReady()) {
            return true
        }
        requestAd(this)
        return false
    }

    /**
     * 判断广告是否已加载完毕
     */
    open fun isReady(): Boolean {
        return loaded
    }


    /**
     * Subclasses call this first so that entrance, callback and the expected revenue are set
     * before the ad is displayed.
     */
    open fun show(
        entrance: String,
        callback: AdCloseCallback?,
        viewGroup: ViewGroup?,
        activity: Activity?
    ) {
        this.entrance = entrance
        this.closeCallback = callback
        this.revenue = currentAd?.revenue ?: 0.0
    }


    /**
     * Fires the stored callback at most once, then clears it. A later display failure, load
     * failure or hide event after the first one does nothing.
     */
    fun notifyAdClose(isAd: Boolean, rewardCount: Int) {
        if (closeCallback == null) return
        Logger2.info(logTag, "回调广告关闭 fromAd = $isAd, rewardCount = $rewardCount")
        closeCallback?.onAdClose(isAd, rewardCount)
        closeCallback = null
    }

    abstract fun getMediaType(): String
    fun reportPrepare() {
        AdAnalytics.track(
            "ad_prepare",
            entryPoint = entrance,
            networkName = "MAX",
            remark = thirdPartyPlacementId,
            mediaType = getMediaType(),
            adNetwork = networkKey,
            price = revenue
        )
    }

    fun reportUnprepare(stateCode: String) {
        AdAnalytics.track(
            "ad_unprepare",
            entryPoint = entrance,
            mediaType = getMediaType(),
            remark = stateCode
        )
    }

    fun reportTrigger() {
        AdAnalytics.track(
            "ad_trigger",
            entryPoint = entrance,
            mediaType = getMediaType()
        )
    }

    /**
     * isLoading is checked first. A retry leaves loadFailed true while loading, so it still
     * reports "2".
     */
    fun getStateCode(): String = when {
        isLoading -> "2"
        loadFailed -> "1"
        else -> "3"
    }

    val defaultRewardEntryPoint: String
        get() =  defaultRewardEntrance

    val defaultInterEntryPoint: String
        get() = defaultInterEntrance

    val defaultBannerEntryPoint: String
        get() =  defaultBannerEntrance

    override fun onAdClicked(maxAd: MaxAd) {
        Logger2.info(logTag, "onAdClicked maxAd = $maxAd")

        AdAnalytics.track(
            "ad_click",
            entryPoint = entrance,
            networkName = "MAX",
            remark = thirdPartyPlacementId,
            mediaType = getMediaType(),
            adNetwork = networkKey
        )
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        Logger2.warn(logTag, "onAdLoadFailed maxAd = $maxAd, error = ${error.code}-${error.message}")
        AdAnalytics.track(
            "ad_error",
            entryPoint = entrance,
            networkName = "MAX",
            remark = thirdPartyPlacementId,
            mediaType = getMediaType(),
            adNetwork = networkKey
        )
        notifyAdClose(false, 0)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        Logger2.info(logTag, "onAdDisplayed maxAd = $maxAd")
        this.revenue = maxAd.revenue
        AdAnalytics.track(
            "ad_show",
            entryPoint = entrance,
            networkName = "MAX",
            remark = thirdPartyPlacementId,
            mediaType = getMediaType(),
            adNetwork = networkKey,
            price = revenue
        )
        AdjustMgr.trackAdRevenue(
            revenue = revenue,
            networkName = maxAd.networkName,
            adUnitId = maxAd.adUnitId,
            placement = maxAd.placement
        )
        AdjustManager.onAdRevenue(adType, revenue)
    }

    override fun onAdHidden(maxAd: MaxAd) {
        Logger2.info(logTag, "onAdHidden maxAd = $maxAd")
        AdAnalytics.track(
            "ad_close",
            entryPoint = entrance,
            networkName = "MAX",
            remark = thirdPartyPlacementId,
            mediaType = getMediaType(),
            adNetwork = networkKey
        )
        // The reward count is 1 only if markRewarded ran since the last request or load.
        notifyAdClose(true, if (rewarded) 1 else 0)
        currentAd = null
        // All types except banner start loading the next ad as soon as this one closes.
        if ("banner" != adType) {
            requestAd(this)
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        currentAd = null
        Logger2.warn(logTag, "onAdLoadFailed adUnitId = $adUnitId, error = ${error.code}-${error.message}")
        // The flags are reset so that isReady and getStateCode report a failure until the next
        // request.
        loadFailed = true
        isLoading = false
        loaded = false
        AdAnalytics.track(
            "ad_failed",
            entryPoint = entrance,
            networkName = "MAX",
            mediaType = getMediaType(),
            remark = error.code.toString() + "_" + (error.message ?: "unknownMsg")
        )
        // The elapsed time since requestAd is sent in the remark, with "false" in the entry point
        // marking a failed load.
        val loadCost = SystemClock.elapsedRealtime() - requestStartTime
        AdAnalytics.track(
            "ad_callback",
            entryPoint = false.toString(),
            networkName = "MAX",
            mediaType = getMediaType(),
            remark = loadCost.toString()
        )
        // A caller waiting in show is told no ad was shown.
        notifyAdClose(false, 0)

        // retryCount is increased before the check, so failures 1 to 7 schedule a retry and the
        // eighth stops the chain.
        if (++retryCount >= 8) {
            Logger2.warn(logTag, "加载广告失败超过次数限制：8")
            return
        }

        // 按 2 的幂次延迟后重试加载
        val retryDelaySeconds = 2.0.pow(MathUtils.cap(6, retryCount)).toLong()
        val retryDelayMillis = TimeUnit.SECONDS.toMillis(retryDelaySeconds)
        Logger2.info(logTag, "广告加载失败，重试次数:$retryCount, 当前重试延迟时间：$retryDelaySeconds s")
        handler.postDelayed(retryRunnable, retryDelayMillis)
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        Logger2.info(logTag, "onAdLoaded maxAd = $maxAd")
        currentAd = maxAd
        retryCount = 0
        loadFailed = false
        loaded = true
        rewarded = false
        isLoading = false
        // The network name is lowercased and matched. Three names are mapped to shorter keys, null
        // becomes a fixed marker, and any other name is kept lowercased.
        networkKey = when (maxAd.networkName?.lowercase(Locale.getDefault())) {
            "dt exchange" -> "fyber"
            "liftoff monetize" -> "vungle"
            "unity ads" -> "unity"
            null -> "network_name_null"
            else -> maxAd.networkName?.lowercase(Locale.getDefault())
        }
        // The placement id is read from the ad's text form, up to the next comma. For
        // "…thirdPartyAdPlacementId=abc, x=1" it gives "abc", and if the marker is missing it
        // gives an empty string.
        thirdPartyPlacementId = maxAd.toString().substringAfter("thirdPartyAdPlacementId=", "").substringBefore(',')

        revenue = maxAd.revenue
        // Reward revenue is uploaded only when AdConfig allows it, and the upload is recorded
        // first.
        if ("reward" == adType && AdConfig.canUploadRewardRevenue()) {
            AdConfig.onRewardRevenueUpload()
            AdRevenueUploader.uploadRevenue(revenue)
        }

        AdAnalytics.track(
            "ad_loaded",
            entryPoint = entrance,
            networkName = "MAX",
            remark = thirdPartyPlacementId,
            mediaType = getMediaType(),
            adNetwork = networkKey,
            price = revenue
        )
        // Matches the failure branch, with "true" marking a successful load.
        val loadCost = SystemClock.elapsedRealtime() - requestStartTime
        AdAnalytics.track(
            "ad_callback",
            entryPoint = true.toString(),
            networkName = "MAX",
            mediaType = getMediaType(),
            remark = loadCost.toString()
        )
    }

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        Logger2.info(logTag, "onAdRevenuePaid maxAd = $maxAd")
        AdRevenueReporter.reportRevenue(maxAd)
    }

    /**
     * Called from outside when the user earns the reward. onAdHidden reads the flag.
     */
    fun markRewarded() {
        Logger2.info(logTag, "onUserRewarded")
        rewarded = true
    }

    companion object {
        @JvmStatic
        fun requestAd(
            logic: AdLogic
        ) {
            ActivityHolder.currentActivity()
            // A retry keeps its count. A direct request cancels any pending retry and starts the
            // backoff from zero.
            if (logic.retryPending) {
                logic.retryPending = false
            } else {
                logic.handler.removeCallbacks(logic.retryRunnable)
                logic.retryCount = 0
            }
            // The reward flag is cleared even when the request is ignored below.
            logic.rewarded = false
            if (logic.isLoading) {
                Logger2.warn(logic.logTag, "广告正在加载中，请勿重复加载")
                return
            }
            Logger2.info(logic.logTag, "onAdRequest")
            // Values from the previous ad are cleared so that reports before the next load do not
            // carry them.
            logic.revenue = 0.0
            logic.networkKey = null
            logic.thirdPartyPlacementId = null
            logic.isLoading = true
            logic.loaded = false
            // Start time for the load cost reported in onAdLoaded and onAdLoadFailed.
            logic.requestStartTime = SystemClock.elapsedRealtime()


            AdAnalytics.track(
                "ad_request",
                entryPoint = logic.entrance,
                networkName = "MAX",
                mediaType = logic.getMediaType()
            )
            logic.loadAd()
        }

        @JvmStatic
        fun retryAdRequest(logic: AdLogic) {
            logic.retryPending = true
            requestAd(logic)
        }
    }
}
