/*
 * Drives one AppLovin MAX ad unit through request, load, show and close, and reports each stage to
 * RecordMgr and RecordMgrNew. Subclasses supply the concrete MAX object through createAd,
 * loadAd, isAdCreated and getMediaType, and register this object as its listener, so the MAX
 * callbacks below update the shared flags. Callers go through triggerAd, then reloadIfNotReady or
 * showAd. A successful load sets loaded, and a display sets showing, which blocks new requests
 * until onAdHidden or onAdDisplayFailed. Failed loads retry with exponential backoff on the main
 * looper, and non-banner ads reload themselves after closing.
 */
package ads

import adconfig.ABTestReporter
import adjust.KeyBehaviorMgr
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import app.commerce.EzCommercePrefs
import app.device.RecordMgrNew
import app.country.HttpUtils
import app.util.AppStatusManager
import app.util.LogUtil
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.ez.commerce.ad.IAdShowCallback
import firebase.AnalyticsManager
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import push.PushTokenStore
import recordcache.RecordMgr

/**
 * adType selects the banner-specific branches ("banner") and the tracking name in getAdTypeName;
 * adId is the MAX unit id sent with tracking events and handed to subclasses through getAdId.
 */
abstract class AdLogic(val adType: String, private val adId: String) : MaxAdListener,
    MaxAdRevenueListener {

    // 广告策略
    private val logTag = "AdLogic_$adType"
    /**
     * All retries and post-close reloads are posted to this one handler, so they run on the main
     * thread, and removeCallbacks in requestAd can cancel a pending retry.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    var loading = false
    var loadFailed = false
    var loaded = false
    var clicked = false
    /**
     * triggerCount and requestCount only ever grow in the shown code and are sent with events as
     * running totals.
     */
    var triggerCount = 0
    var requestCount = 0
    /**
     * Set by handleAdShow and cleared by onAdHidden, onAdDisplayFailed or setShowing; while it is
     * true, skipIfShowing makes requestAd return without loading.
     */
    private var showing = false
    private var retryCount = 0
    /**
     * Set only by retryRequest, so the next requestAd keeps retryCount and the backoff keeps
     * growing instead of restarting.
     */
    private var retryTriggered = false
    var revenue = 0.0
    var maxAd: MaxAd? = null
    var networkName: String? = null
    var placement: String? = null
    var rewarded = false
    var callback: IAdShowCallback? = null
    var requestStartTime: Long = 0
    var showStartTime: Long = 0
    /**
     * Replaced by triggerAd or setEntrance; every event is tagged with the latest value, not with
     * the entrance passed to showAd.
     */
    private var entrance = "unknown_entrance"

    abstract fun createAd()

    abstract fun loadAd()

    abstract fun getMediaType(): String

    abstract fun isAdCreated(): Boolean

    /**
     * Reached only through reloadIfNotReady and retryRunnable.
     */
    private fun requestAd() {
        AppStatusManager.getCurrentActivity()
        if (skipIfShowing()) {
            logBlocked()
            return
        }
        // A caller-initiated request cancels any pending retry and restarts the backoff at zero,
        // while a retry-driven one keeps the count so the delay keeps doubling.
        if (retryTriggered) {
            retryTriggered = false
        } else {
            mainHandler.removeCallbacks(retryRunnable)
            retryCount = 0
        }
        rewarded = false
        // Checked after the retry bookkeeping, so a duplicate request during a load still cancels
        // a pending retry and resets the count.
        if (loading) {
            LogUtil.error(logTag, "广告正在加载中，请勿重复加载")
            return
        }
        // createAd may leave no ad object (the interstitial needs a current activity); then the
        // else branch only logs, and no retry is scheduled.
        createAd()
        if (isAdCreated()) {
            LogUtil.info(logTag, "onAdRequest")
            // Per-load fields are reset before loadAd so the previous ad's values cannot leak into
            // this load's events; requestStartTime anchors loadCallTime in both load callbacks.
            revenue = 0.0
            networkName = null
            placement = null
            loading = true
            loaded = false
            clicked = false
            requestStartTime = SystemClock.elapsedRealtime()
            requestCount++
            RecordMgr.recordEvent(
                name = "ad_request",
                param1 = entrance,
                param2 = "MAX",
                param3 = getMediaType()
            )
            RecordMgrNew.trackAdRequest(
                adType = getAdTypeName(),
                entrance = entrance,
                adUnit = adId,
                adOrder = requestCount
            )
            loadAd()
        } else {
            LogUtil.error(logTag, "广告加载器未初始化，请先初始化加载器")
        }
    }

    /**
     * Kept as a single instance so that removeCallbacks in requestAd can find and cancel it.
     */
    private val retryRunnable = Runnable { retryRequest() }

    private fun retryRequest() {
        retryTriggered = true
        requestAd()
    }

    fun logPrepare() {
        RecordMgr.recordEvent(
            name = "ad_prepare",
            param1 = entrance,
            param2 = "MAX",
            param3 = getMediaType(),
            param4 = placement.orEmpty(),
            param5 = triggerCount.toString(),
            param7 = networkName.orEmpty(),
            amount = revenue
        )
        RecordMgrNew.trackAdPrepare(
            adType = getAdTypeName(),
            entrance = entrance,
            adOrder = triggerCount,
            adUnit = adId,
            platformName = networkName,
            companyName = placement,
            revenue = revenue
        )
    }

    fun logUnprepare(errorCode: String) {
        RecordMgr.recordEvent(
            name = "ad_unprepare",
            param1 = entrance,
            param3 = getMediaType(),
            param4 = errorCode,
            param5 = triggerCount.toString()
        )
        RecordMgrNew.trackAdUnprepare(
            adType = getAdTypeName(),
            entrance = entrance,
            adOrder = triggerCount,
            codeMessage = errorCode
        )
    }

    open fun canShow(entrance: String): Boolean = true

    /**
     * Shared by both show paths: onAdDisplayed calls it for full-screen ads and onAdRevenuePaid
     * for banners, so banners log an ad_show for each revenue callback.
     */
    fun handleAdShow(maxAd: MaxAd) {
        showing = true
        revenue = maxAd.revenue
        val isBanner = adType == "banner"
        // Banners never call markShowStart, so their time is sent as null; for other ads it is the
        // time since markShowStart, e.g. a start at 10000 ms and a display at 10350 ms gives 350.
        val displayCallTime: Long? = if (isBanner) null else SystemClock.elapsedRealtime() - showStartTime
        LogUtil.info(logTag, "doAdShowLogic displayCallTime = $displayCallTime ms, maxAd = $maxAd")
        RecordMgr.recordEvent(
            name = "ad_show",
            param1 = entrance,
            param2 = "MAX",
            param3 = getMediaType(),
            param4 = placement.orEmpty(),
            param5 = triggerCount.toString(),
            param6 = displayCallTime?.toString().orEmpty(),
            param7 = networkName.orEmpty(),
            amount = revenue
        )
        RecordMgrNew.trackAdShow(
            adType = getAdTypeName(),
            entrance = entrance,
            adUnit = adId,
            platformName = networkName,
            adOrder = triggerCount,
            companyName = placement,
            revenue = revenue,
            clickTime = displayCallTime
        )
        PushTokenStore.recordRevenue(
            revenue,
            maxAd.networkName,
            maxAd.adUnitId,
            maxAd.placement
        )
        KeyBehaviorMgr.checkKeyBehaviorWhenAdShow(adType, revenue)
        callback?.onAdShow()
    }

    /**
     * Counts one more show attempt and makes entrance the tag for all later events until it is
     * changed.
     */
    open fun triggerAd(entrance: String) {
        triggerCount += 1
        this@AdLogic.entrance = entrance
        RecordMgr.recordEvent(
            name = "ad_trigger",
            param1 = entrance,
            param3 = getMediaType(),
            param5 = triggerCount.toString()
        )
        RecordMgrNew.trackAdTrigger(
            adType = getAdTypeName(),
            entrance = entrance,
            adOrder = triggerCount
        )
    }

    /**
     * 是否跳过当前广告加载
     * 如果当前已经有广告在展示逻辑里
     */
    open fun skipIfShowing(): Boolean {
        if (showing) {
            LogUtil.info(logTag, "当前 $adType 广告正在展示，不加载广告")
            return true
        }
        return false
    }

    open fun logBlocked() {
        LogUtil.error(logTag, "已拦截 $adType 广告加载")
    }

    // 加载中为 "2"，加载失败为 "1"，其余为 "3"
    fun getLoadState(): String {
        // loading takes precedence; loadFailed stays true through a new request until onAdLoaded
        // clears it.
        return if (loading) "2" else if (loadFailed) "1" else "3"
    }

    fun getAdId() = adId

    /**
     * Base step for subclasses: stores the callback for notifyAdClose and refreshes revenue from
     * the cached ad, or 0.0 when none is loaded; the entrance argument is only logged.
     */
    open fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        vg: ViewGroup?,
        tag: Activity?,
        bundle: Map<String, Any>?
    ) {
        this.callback = callback
        LogUtil.info(logTag, "showAd entrance = $entrance, callback = $callback")
        revenue = maxAd?.revenue ?: 0.0
    }

    fun setEntrance(s: String) {
        this.entrance = s
    }

    /**
     * Lets outside code set or clear the block that skipIfShowing applies to new requests.
     */
    fun setShowing(b_shwoing: Boolean) {
        showing = b_shwoing
    }

    fun onUserRewarded() {
        LogUtil.info(logTag, "onUserRewarded")
        rewarded = true
    }

    /**
     * Clearing callback makes the close notification fire at most once per stored callback; later
     * calls return early.
     */
    fun notifyAdClose(fromAd: Boolean, rewardedTimes: Int) {
        if (callback == null) return
        LogUtil.info(logTag, "回调广告关闭 fromAd = $fromAd, rewardCount = $rewardedTimes")
        callback?.onAdClose(fromAd, rewardedTimes)
        callback = null
    }

    /**
     * Must run right before the SDK show call, because handleAdShow and onAdDisplayFailed measure
     * displayCallTime from this time.
     */
    fun markShowStart() {
        showStartTime = SystemClock.elapsedRealtime()
    }

    // -------- Max回调 --------
    override fun onAdLoaded(maxAd: MaxAd) {
        LogUtil.info(logTag, "onAdLoaded maxAd = $maxAd, mCallback = $callback")
        this.maxAd = maxAd
        retryCount = 0
        loadFailed = false
        loaded = true
        rewarded = false
        loading = false
        clicked = false
        // Unmatched names keep the lowercased value; the when compares the lowercased name.
        networkName = maxAd.networkName?.lowercase(Locale.getDefault()) ?: "network_name_null"
        networkName = when (networkName) {
            "liftoff monetize" -> "vungle"
            "dt exchange" -> "fyber"
            "unity ads" -> "unity"
            else -> networkName
        }
        // placement is cut out of the ad's text form: for ...thirdPartyAdPlacementId=abc12, ... it
        // becomes abc12, and it is empty when the marker is absent.
        placement = maxAd.toString()
            .substringAfter("thirdPartyAdPlacementId=", "")
            .substringBefore(',')
        revenue = maxAd.revenue
        when (adType) {
            "reward" -> {
                // Only the first reward load after the flag is set sends its revenue through
                // HttpUtils.updateEcpm, because the flag is cleared right away;
                // reportRewardRevenue runs on every reward load.
                if (EzCommercePrefs.isFirstLoadRewardVideoAd()) {
                    EzCommercePrefs.clearFirstLoadRewardVideoAd()
                    HttpUtils.updateEcpm(revenue)
                }
                PushInitializer.recordFirstRewardRevenue(revenue)
            }
        }
        RecordMgr.recordEvent(
            name = "ad_loaded",
            param1 = entrance,
            param2 = "MAX",
            param3 = getMediaType(),
            param4 = placement.orEmpty(),
            param7 = networkName.orEmpty(),
            amount = revenue
        )
        // Uses the same anchor as onAdLoadFailed, so both report the time since the last
        // requestAd.
        val loadCallTime: Long = SystemClock.elapsedRealtime() - requestStartTime
        RecordMgrNew.trackAdLoaded(
            adType = getAdTypeName(),
            entrance = entrance,
            adUnit = adId,
            platformName = networkName,
            adOrder = requestCount,
            companyName = placement,
            revenue = revenue,
            takeTime = loadCallTime
        )
        RecordMgr.recordEvent("ad_callback", true.toString(), "MAX", getMediaType(), loadCallTime.toString())
    }

    open fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Returns true when an ad is ready; otherwise it starts a request and returns false, telling
     * the caller not to show yet. Subclasses override isLoaded to ask the SDK.
     */
    fun reloadIfNotReady(): Boolean = if (isLoaded().not()) {
        requestAd()
        false
    } else {
        true
    }

    /**
     * Marks the load as failed, reports the error, closes any waiting callback and schedules a
     * retry.
     */
    final override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        maxAd = null
        LogUtil.error(logTag, "onAdLoadFailed adUnitId = $adUnitId, error = ${error.code}-${error.message}")
        loadFailed = true
        loading = false
        loaded = false
        // A null message becomes unknownMsg, e.g. code 3 with no message gives 3_unknownMsg.
        val errorCode = "${error.code}_${error.message ?: "unknownMsg"}"
        RecordMgr.recordEvent(
            name = "ad_failed",
            param1 = entrance,
            param2 = "MAX",
            param3 = getMediaType(),
            param4 = errorCode
        )
        val loadCallTime: Long = SystemClock.elapsedRealtime() - requestStartTime
        RecordMgrNew.trackAdFailed(
            adType = getAdTypeName(),
            entrance = entrance,
            adUnit = adId,
            adOrder = requestCount,
            requestTime = loadCallTime,
            codeMessage = errorCode
        )
        RecordMgr.recordEvent("ad_callback", false.toString(), "MAX", getMediaType(), loadCallTime.toString())
        // banner 展示中不回调
        if (adType != "banner" || showing.not()) {
            notifyAdClose(false, 0)
        }
        // retryCount is reset only by onAdLoaded or a caller-driven requestAd, so consecutive
        // failures accumulate.
        retryCount += 1
        // 超过次数限制，停止重试
        if (retryCount >= 8) {
            LogUtil.error(logTag, "加载广告失败超过次数限制：8")
            return
        }
        // The delay doubles with each failure starting from 2 s: retryCount 1 gives 2.0.pow(1) = 2
        // s and 3 gives 8 s, with the exponent capped at 6 by minOf.
        val retryDelaySeconds =
            2.0.pow(minOf(retryCount, 6).toDouble())
                .toLong()

        val retryDelayMillis =
            TimeUnit.SECONDS.toMillis(retryDelaySeconds)
        LogUtil.info(
            logTag,
            "广告加载失败，重试次数:${retryCount}, 当前重试延迟时间：$retryDelaySeconds s"
        )
        // retryRunnable re-enters requestAd with retryTriggered set, so the count survives the new
        // request.
        mainHandler.postDelayed(retryRunnable, retryDelayMillis)
    }

    /**
     * Ends the show attempt: clears showing so loads are allowed again, and tells the caller the
     * ad closed without a reward.
     */
    final override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
        val errorCode = "${error.code}-${error.message}"
        val isBanner = adType == "banner"
        val displayCallTime: Long? = if (isBanner) null else SystemClock.elapsedRealtime() - showStartTime
        LogUtil.error(logTag, "onAdLoadFailed displayCallTime = $displayCallTime ms, maxAd = $maxAd, error = $errorCode")
        showing = false
        RecordMgr.recordEvent(
            name = "ad_error",
            param1 = entrance,
            param2 = "MAX",
            param3 = getMediaType(),
            param4 = placement.orEmpty(),
            param6 = displayCallTime?.toString().orEmpty(),
            param7 = networkName.orEmpty()
        )
        RecordMgrNew.trackAdError(
            adType = getAdTypeName(),
            entrance = entrance,
            adUnit = adId,
            platformName = networkName,
            adOrder = triggerCount,
            companyName = placement,
            codeMessage = errorCode,
            clickTime = displayCallTime
        )
        // 广告展示失败回调
        notifyAdClose(false, 0)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        LogUtil.info(logTag, "onAdDisplayed maxAd = ${maxAd}")
        if (adType != "banner") {
            handleAdShow(maxAd)
        }
    }

    /**
     * Reports the close with one reward if onUserRewarded fired during this show, drops the used
     * ad, and then preloads the next one for non-banner ads.
     */
    final override fun onAdHidden(maxAd: MaxAd) {
        LogUtil.info(logTag, "onAdHidden maxAd = ${maxAd}")
        showing = false
        RecordMgr.recordEvent(
            name = "ad_close",
            param1 = entrance,
            param2 = "MAX",
            param3 = getMediaType(),
            param4 = placement.orEmpty(),
            param7 = networkName.orEmpty()
        )
        RecordMgrNew.trackAdClose(
            adType = getAdTypeName(),
            entrance = entrance,
            adUnit = adId,
            platformName = networkName,
            companyName = placement,
            revenue = revenue,
        )
        notifyAdClose(true, if (rewarded) 1 else 0)
        this.maxAd = null
        if (adType != "banner") {
            // 非 banner 展示后预加载
            val delay = ABTestReporter.getShowDelayTime(adType)
            LogUtil.info(logTag, "广告类型 $adType 展示后预加载延迟 $delay 毫秒")
            val reloadRunnable = Runnable { reloadIfNotReady() }
            // A zero or negative delay reloads at once; reloadIfNotReady skips the request if an
            // ad is already ready.
            if (delay > 0) {
                mainHandler.postDelayed(reloadRunnable, delay)
            } else {
                reloadRunnable.run()
            }
        }
    }

    final override fun onAdClicked(maxAd: MaxAd) {
        LogUtil.info(logTag, "onAdClicked maxAd = ${maxAd}，hadClicked = $clicked")
        // clicked is reset on each requestAd and onAdLoaded, so only the first click per loaded ad
        // is reported and forwarded.
        if (clicked.not()) {
            clicked = true
            RecordMgr.recordEvent(
                name = "ad_click",
                param1 = entrance,
                param2 = "MAX",
                param3 = getMediaType(),
                param4 = placement.orEmpty(),
                param7 = networkName.orEmpty()
            )
            RecordMgrNew.trackAdClick(
                adType = getAdTypeName(),
                entrance = entrance,
                adUnit = adId,
                platformName = networkName,
                companyName = placement,
                revenue = revenue,
            )
            callback?.onAdClicked()
        }
    }

    /**
     * Revenue goes to AnalyticsManager for every ad type; banners also use this callback as their
     * show signal, since onAdDisplayed skips them.
     */
    final override fun onAdRevenuePaid(maxAd: MaxAd) {
        LogUtil.info(logTag, "onAdRevenuePaid maxAd = ${maxAd}")
        AnalyticsManager.trackAdRevenue(maxAd)
        if (adType == "banner") {
            handleAdShow(maxAd)
        }
    }

    /**
     * 获取跟踪用的广告类型简称
     */
    private fun getAdTypeName(): String {
        // Only open is renamed, to appopen; unknown types keep their name behind a prefix so they
        // stay visible in tracking.
        return when (adType) {
            "open" -> "appopen"
            "inter" -> "inter"
            "reward" -> "reward"
            "banner" -> "banner"
            else -> "unknown_ad_type_$adType"
        }
    }

    fun getLogTag(): String = logTag
}
