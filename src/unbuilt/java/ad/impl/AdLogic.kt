/*
 * Drives one AppLovin MAX ad unit through request, load, show, click and close, and reports each
 * step to RecordMgr and RecordManager. Subclasses supply the SDK object through createAd,
 * isAdCreated, loadAd, isLoaded and showAd. This class receives the SDK's listener callbacks and
 * keeps the shared state flags. A load starts in the companion's tryLoad, which resets per-ad
 * fields and calls loadAd. onAdLoaded or onAdLoadFailed then settle the flags, and failures
 * schedule retries with growing delays on a main-thread Handler. After a non-banner ad is hidden,
 * the next load is queued automatically.
 */
package ad.impl

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import app.adconfig.AdConfigManager
import app.consent.ActivityMgr
import app.consent.LogUtil
import app.country.HttpUtils
import app.prefs.EzPreferences
import adjust.AdjustMgr
import adjust.KeyBehaviorMgr
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.ez.commerce.ad.IAdShowCallback
import util.MathUtils
import record.RecordMgr
import app.pending.RecordManager
import analytics.Metrics
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Acts as both the load/display listener and the revenue listener for the SDK object a subclass
 * creates, so every callback below lands on this instance. adType selects behaviour: "banner"
 * changes show tracking, reload and failure callbacks, and "reward" adds eCPM bookkeeping on load.
 */
abstract class AdLogic constructor(
    val adType: String,
    val adId: String
) : MaxAdListener, MaxAdRevenueListener {

    val TAG = "AdLogic_$adType"

    var isAdShowing: Boolean = false  // 广告是否正在展示中
    protected var isLoadingAd: Boolean = false  // 广告是否正在加载中，不能重复请求
    protected var isLoadFailed: Boolean = false // 广告是否加载失败
    protected var isAdLoaded: Boolean = false   // 广告是否加载完毕
    /**
     * Set on the first click of a loaded ad so onAdClicked reports only once; cleared on each load
     * and on each request.
     */
    protected var isAdClicked: Boolean = false
    /**
     * Incremented by trackTrigger each time a show is attempted and sent with trigger, prepare and
     * show events.
     */
    protected var mTriggerCount: Int = 0
    /**
     * Counts requests actually issued by tryLoad; blocked or skipped calls do not increment it.
     */
    protected var mRequestCount: Int = 0
    /**
     * Set by retryLoad just before tryLoad so that call keeps mRetryCount instead of resetting it.
     * tryLoad clears it only when the load is not blocked by a showing ad, so a blocked retry
     * leaves the next call treated as a retry.
     */
    protected var isRetryPending: Boolean = false

    /**
     * Revenue of the current ad: zeroed at request and refreshed on load, on showAd and on show.
     */
    protected var mRevenue: Double = 0.0
    protected var mMaxAd: MaxAd? = null
    protected var mNetworkName: String? = null
    protected var mPlacementId: String? = null
    /**
     * Set by onUserRewarded and turned into a reward count of 1 when the ad is hidden; cleared on
     * load and on request.
     */
    protected var isUserRewarded: Boolean = false
    /**
     * Held only from showAd until notifyAdClosed, which nulls it so the caller sees at most one
     * close.
     */
    protected var mCallback: IAdShowCallback? = null
    var mEntrance: String = "unknown_entrance"
    /**
     * Stamped by markShowStart just before a subclass calls the SDK show; non-banner show and
     * display-failure events report the time elapsed since then.
     */
    protected var mShowStartTime: Long = 0L

    /**
     * Bound to the main looper, so retries and post-close reloads run on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    /**
     * Consecutive load failures, reset on success and on any fresh request that is not a retry.
     */
    private var mRetryCount: Int = 0

    fun markShowStart() {
        mShowStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * 判断广告是否能展示
     */
    open fun canShow(entrance: String): Boolean = true

    /**
     * @return 是否正在展示广告
     */
    open fun isShowingAd(): Boolean {
        return if (isAdShowing) {
            LogUtil.info(TAG, "当前 $adType 广告正在展示，不加载广告")
            true
        } else false
    }

    abstract fun isAdCreated(): Boolean
    abstract fun createAd()
    abstract fun loadAd()

    open fun isLoaded() = isAdLoaded
    abstract fun mediaType(): String
    /**
     * Maps adType to the key used by RecordManager: "open" becomes "appopen", and an unknown type
     * such as "native" becomes "unknown_ad_type_native".
     */
    fun adKey(): String = when (adType) {
        "open" -> "appopen"
        "inter" -> "inter"
        "reward" -> "reward"
        "banner" -> "banner"
        else -> "unknown_ad_type_$adType"
    }

    /**
     * Returns true when the ad is already loaded. Otherwise it starts a load through tryLoad and
     * returns false, even if that load is then blocked or skipped.
     */
    fun tryLoadIfNeeded(): Boolean {
        if (!isLoaded()) {
            tryLoad(this)
            return false
        }
        return true
    }
    /**
     * 广告展示，由子类实现具体展示
     */
    open fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        placementParams: Map<String, Any?>?
    ) {
        // Subclasses call this before showing, so the callback is in place for the SDK's display,
        // click and close events.
        mCallback = callback
        LogUtil.info(TAG, "showAd entrance = $entrance, callback = $callback")
        // Takes the revenue of the loaded ad, or 0.0 when nothing is loaded.
        mRevenue = mMaxAd?.revenue ?: 0.0
    }

    open fun onLoadBlocked() {
        LogUtil.error(TAG, "已拦截 $adType 广告加载")
    }

    fun onUserRewarded() {
        LogUtil.info(TAG, "onUserRewarded")
        isUserRewarded = true
    }
    /**
     * Delivers onAdClose once per stored callback; fromListener is true only when called from
     * onAdHidden.
     */
    fun notifyAdClosed(fromListener: Boolean, rewardCount: Int) {
        if (mCallback == null) return

        LogUtil.info(TAG, "回调广告关闭 fromAd = $fromListener, rewardCount = $rewardCount")
        mCallback?.onAdClose(fromListener, rewardCount)
        mCallback = null
    }

    /**
     * Loading is checked before failure: a request in flight reports "2" even if the previous one
     * failed, and "3" covers both loaded and idle.
     */
    val adStatus: String
        get() = when {
            isLoadingAd -> "2"
            isLoadFailed -> "1"
            else -> "3"
        }

    /**
     * Reports an ad available for the current trigger, using the network, placement and revenue
     * captured at the last load.
     */
    fun reportPrepare() {
        RecordMgr.logEvent(
            "ad_prepare",
            mEntrance,
            "MAX",
            mediaType(),
            mPlacementId,
            mTriggerCount.toString(),
            networkName = mNetworkName,
            revenue = mRevenue
        )
        RecordManager.trackAdPrepare(
            adKey(),
            mEntrance,
            mTriggerCount,
            adId,
            mNetworkName,
            mPlacementId,
            mRevenue
        )
    }

    /**
     * Counterpart of reportPrepare when no ad is available; errorCode is passed through as the
     * message.
     */
    fun reportUnprepare(errorCode: String) {
        RecordMgr.logEvent(
            "ad_unprepare",
            mEntrance,
            mediaType = mediaType(),
            message = errorCode,
            triggerCount = mTriggerCount.toString()
        )
        RecordManager.trackAdUnprepare(
            adKey(),
            mEntrance,
            mTriggerCount,
            errorCode
        )
    }

    /**
     * Counts the trigger and stores the entrance, so later load, show, click and close events
     * carry it.
     */
    open fun trackTrigger(entrance: String) {
        ++mTriggerCount
        mEntrance = entrance
        RecordMgr.logEvent(
            "ad_trigger",
            entrance,
            mediaType = mediaType(),
            triggerCount = mTriggerCount.toString()
        )
        RecordManager.trackAdTrigger(
            adKey(),
            entrance,
            mTriggerCount
        )
    }

    /**
     * 广告加载完成回调
     */
    override fun onAdLoaded(maxAd: MaxAd) {
        LogUtil.info(TAG, "onAdLoaded maxAd = $maxAd, mCallback = $mCallback")
        mMaxAd = maxAd
        // A successful load ends the failure streak, so the retry count starts from 1 again on the
        // next failure.
        mRetryCount = 0
        isLoadFailed = false
        isAdLoaded = true
        // Reward and click state now belong to the ad just loaded, not the previous one.
        isUserRewarded = false
        isLoadingAd = false
        isAdClicked = false

        // The when matches the lowercased network name. Unmatched names fall back to
        // their lowercase form, and a null name becomes "network_name_null".
        mNetworkName = maxAd.networkName?.lowercase(Locale.getDefault())?.let { lowerName ->
            when (lowerName) {
                "dt exchange" -> "fyber"
                "liftoff monetize" -> "vungle"
                "unity ads" -> "unity"
                else -> lowerName
            }
        } ?: "network_name_null"
        // Reads the placement from the ad's string form: "...thirdPartyAdPlacementId=abc123, x=y"
        // gives "abc123". Without the marker the result is an empty string.
        mPlacementId = maxAd.toString().substringAfter("thirdPartyAdPlacementId=", "")
            .substringBefore(',')

        mRevenue = maxAd.revenue
        // For rewarded ads, the eCPM goes to HttpUtils only while EzPreferences reports a first
        // reward load. That flag is cleared first, so it is sent once; every load also passes its
        // revenue to AdManager.
        if (adType == "reward") {
            if (EzPreferences.isFirstLoadRewardVideoAd()) {
                EzPreferences.clearFirstLoadRewardVideoAd()
                HttpUtils.updateEcpm(mRevenue)
            }
            AdManager.recordFirstRewardRevenue(mRevenue)
        }
        RecordMgr.logEvent(
            "ad_loaded",
            mEntrance,
            "MAX",
            mediaType(),
            mPlacementId,
            networkName = mNetworkName,
            revenue = mRevenue
        )
        // Milliseconds since tryLoad stamped mRequestStartTime.
        val loadTime = SystemClock.elapsedRealtime() - mRequestStartTime
        RecordManager.trackAdLoaded(
            adKey(),
            mEntrance,
            adId,
            mNetworkName,
            mRequestCount,
            mPlacementId,
            mRevenue,
            loadTime
        )
        // ad_callback carries success as "true" or "false" plus the load time, so loads and
        // failures share one event.
        RecordMgr.logEvent(
            "ad_callback",
            true.toString(),
            "MAX",
            mediaType(),
            loadTime.toString()
        )
    }

    /**
     * Final, so subclasses cannot change the failure flags, the reporting or the retry schedule.
     */
    final override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        mMaxAd = null
        LogUtil.error(TAG, "onAdLoadFailed adUnitId = $adUnitId, error = ${error.code}-${error.message}")
        isLoadFailed = true
        isLoadingAd = false
        isAdLoaded = false

        // Joins the error code and message with an underscore: code 5 with message Timeout gives
        // "5_Timeout", and a null message becomes unknownMsg.
        val errorMessage = "${error.code}_${error.message ?: "unknownMsg"}"
        RecordMgr.logEvent(
            "ad_failed",
            mEntrance,
            "MAX",
            mediaType(),
            errorMessage
        )

        val loadTime = SystemClock.elapsedRealtime() - mRequestStartTime
        RecordManager.trackAdFailed(
            adKey(),
            mEntrance,
            adId,
            mRequestCount,
            loadTime,
            errorMessage
        )
        RecordMgr.logEvent(
            "ad_callback",
            false.toString(),
            "MAX",
            mediaType(),
            loadTime.toString()
        )

        // A waiting caller is told the ad closed with no reward, except while a banner is on
        // screen, where its callback is kept.
        if (adType != "banner" || !isAdShowing) {
            notifyAdClosed(false, 0)
        }

        // The eighth consecutive failure stops retrying, so at most seven retries follow one fresh
        // request until a load succeeds or a new request resets the count.
        if (++mRetryCount >= 8) {
            LogUtil.error(TAG, "加载广告失败超过次数限制：8")
            return
        }
        // 按 2 的幂次递增重试延迟
        val delaySec = 2.0.pow(MathUtils.limit(6, mRetryCount).toDouble()).toLong()
        // Converted for postDelayed, e.g. 8 s becomes 8000 ms.
        val delayMillis = TimeUnit.SECONDS.toMillis(delaySec)
        LogUtil.info(TAG, "广告加载失败，重试次数:$mRetryCount, 当前重试延迟时间：$delaySec s")
        // retryRunnable is one shared instance, which lets a fresh tryLoad cancel it with
        // removeCallbacks.
        mHandler.postDelayed(retryRunnable, delayMillis)
    }

    /**
     * Called from onAdDisplayed for full-screen ads and from onAdRevenuePaid for banners. It marks
     * the ad as showing, refreshes revenue, reports the show and its revenue to RecordMgr,
     * RecordManager and AdjustMgr, then tells the callback.
     */
    fun handleAdShown(ad: MaxAd) {
        val isAdShow = true
        // Banners report no duration; other types report milliseconds since markShowStart.
        val showTime = if (adType == "banner") null else
            SystemClock.elapsedRealtime() - mShowStartTime
        isAdShowing = isAdShow
        mRevenue = ad.revenue

        LogUtil.info(TAG, "doAdShowLogic displayCallTime = $showTime ms, maxAd = $ad")
        RecordMgr.logEvent(
            "ad_show",
            mEntrance,
            "MAX",
            mediaType(),
            mPlacementId,
            mTriggerCount.toString(),
            showTime?.toString(),
            mNetworkName,
            mRevenue
        )
        RecordManager.trackAdShow(
            adKey(),
            mEntrance,
            adId,
            mNetworkName,
            mTriggerCount,
            mPlacementId,
            mRevenue,
            showTime)
        AdjustMgr.trackAdRevenue(mRevenue, ad.networkName, ad.adUnitId, ad.placement)
        KeyBehaviorMgr.checkKeyBehaviorWhenAdShow(adType, mRevenue)
        mCallback?.onAdShow()
    }

    /**
     * Marks the ad as not showing and reports the error with the time since markShowStart. It then
     * closes the caller's callback with no reward.
     */
    final override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        val errorInfo = "${error.code}-${error.message}"
        val isAdShow = false
        val showTime = if (adType == "banner") null else
            SystemClock.elapsedRealtime() - mShowStartTime
        LogUtil.error(TAG, "onAdLoadFailed displayCallTime = $showTime ms, maxAd = $maxAd, error = $errorInfo")
        isAdShowing = isAdShow

        RecordMgr.logEvent(
            "ad_error",
            mEntrance,
            "MAX",
            mediaType(),
            mPlacementId,
            duration = showTime?.toString(),
            networkName = mNetworkName
        )
        RecordManager.trackAdError(
            adKey(),
            mEntrance,
            adId,
            mNetworkName,
            mTriggerCount,
            mPlacementId,
            errorInfo,
            showTime
        )
        notifyAdClosed(false, 0)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        LogUtil.info(TAG, "onAdDisplayed maxAd = $maxAd")
        // Banners are reported from onAdRevenuePaid instead, so only other types count a show
        // here.
        if (adType != "banner") {
            handleAdShown(maxAd)
        }
    }

    final override fun onAdClicked(maxAd: MaxAd) {
        LogUtil.info(TAG, "onAdClicked maxAd = $maxAd，hadClicked = $isAdClicked")
        // Only the first click after a load or request is reported and passed to the callback.
        if (!isAdClicked) {
            isAdClicked = true
            RecordMgr.logEvent(
                "ad_click",
                mEntrance,
                "MAX",
                mediaType(),
                mPlacementId,
                networkName = mNetworkName
            )
            RecordManager.trackAdClick(
                adKey(),
                mEntrance,
                adId,
                mNetworkName,
                mPlacementId,
                mRevenue
            )
            mCallback?.onAdClicked()
        }
    }

    final override fun onAdHidden(maxAd: MaxAd) {
        LogUtil.info(TAG, "onAdHidden maxAd = $maxAd")
        isAdShowing = false

        RecordMgr.logEvent(
            "ad_close",
            mEntrance,
            "MAX",
            mediaType(),
            mPlacementId,
            networkName = mNetworkName
        )
        RecordManager.trackAdClose(
            adKey(),
            mEntrance,
            adId,
            mNetworkName,
            mPlacementId,
            mRevenue
        )
        // Closes with reward count 1 only if onUserRewarded ran after this ad loaded.
        notifyAdClosed(true, if (isUserRewarded) 1 else 0)
        // Drops the shown ad, so a later showAd reads revenue 0.0 until another load.
        mMaxAd = null

        // Full-screen ads reload after the configured delay in milliseconds, and a delay of 0 or
        // less loads at once. Banners are not reloaded here.
        if (adType != "banner") {
            val delay = AdConfigManager.getShowDelayTime(adType)
            LogUtil.info(TAG, "广告类型 $adType 展示后预加载延迟 $delay 毫秒")
            if (delay > 0) {
                mHandler.postDelayed(loadAfterDelayRunnable(), delay.toLong())
            } else {
                loadAfterDelayRunnable().run()
            }
        }
    }

    final override fun onAdRevenuePaid(maxAd: MaxAd) {
        LogUtil.info(TAG, "onAdRevenuePaid maxAd = $maxAd")
        Metrics.trackRevenue(maxAd)
        // For banners, each paid impression is treated as a show.
        if (adType == "banner") {
            handleAdShown(maxAd)
        }
    }

    /**
     * Builds a new Runnable on each call; it loads only if the ad is not already loaded.
     */
    private fun loadAfterDelayRunnable(): Runnable = Runnable { tryLoadIfNeeded() }

    private val retryRunnable: Runnable = Runnable { retryLoad(this) }

    /**
     * Set when a request is issued; load and failure times are measured from it.
     */
    private var mRequestStartTime: Long = 0

    companion object {
        /**
         * Issues a request unless it is blocked: a showing ad stops it, and a load already in
         * flight is not repeated. A call that is not a retry first cancels any scheduled retry and
         * resets the retry count.
         */
        private fun tryLoad(adLogic: AdLogic) {
            ActivityMgr.getCurrentActivity()

            if (adLogic.isShowingAd()) {
                adLogic.onLoadBlocked()
            } else {
                if (adLogic.isRetryPending) {
                    adLogic.isRetryPending = false
                } else {
                    adLogic.mHandler.removeCallbacks(adLogic.retryRunnable)
                    adLogic.mRetryCount = 0
                }

                adLogic.isUserRewarded = false
                if (adLogic.isLoadingAd) {
                    LogUtil.error(adLogic.TAG, "广告正在加载中，请勿重复加载")
                } else {
                    // createAd may leave the SDK object unset, e.g. an interstitial with no
                    // current activity, so isAdCreated is checked before requesting.
                    adLogic.createAd()
                    if (adLogic.isAdCreated()) {
                        LogUtil.info(adLogic.TAG, "onAdRequest")
                        // Clears the last ad's data, so events from this request cannot carry an
                        // old network, placement or revenue.
                        adLogic.mRevenue = 0.0
                        adLogic.mNetworkName = null
                        adLogic.mPlacementId = null

                        adLogic.isLoadingAd = true
                        adLogic.isAdLoaded = false
                        adLogic.isAdClicked = false
                        adLogic.mRequestStartTime = SystemClock.elapsedRealtime()
                        adLogic.mRequestCount++
                        RecordMgr.logEvent(
                            "ad_request",
                            adLogic.mEntrance,
                            "MAX",
                            adLogic.mediaType()
                        )
                        RecordManager.trackAdRequest(
                            adLogic.adKey(),
                            adLogic.mEntrance,
                            adLogic.adId,
                            adLogic.mRequestCount
                        )
                        adLogic.loadAd()
                    } else {
                        LogUtil.error(adLogic.TAG, "广告加载器未初始化，请先初始化加载器")
                    }
                }
            }
        }

        /**
         * Called from retryRunnable; the flag tells tryLoad to keep the retry count and not cancel
         * retries.
         */
        private fun retryLoad(adLogic: AdLogic) {
            adLogic.isRetryPending = true
            tryLoad(adLogic)
        }
    }
}
