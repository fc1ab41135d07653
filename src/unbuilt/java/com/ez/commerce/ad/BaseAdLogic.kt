/*
 * Holds the load and show state shared by every MAX ad type and turns SDK listener events into
 * analytics records. A subclass supplies realLoadAd and getRecordAdType. Callers go through
 * prepareAd or loadAd, which reset per-request state in onAdRequest before realLoadAd asks the SDK
 * for an ad. The SDK then calls onAdLoaded or onAdLoadFailed, and after showAd it calls the
 * display and hide events, which fire the stored close callback once. Failed loads are retried on
 * the main-thread handler with growing delays.
 */
package com.ez.commerce.ad

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.ez.commerce.adjust.AdjustMgr
import com.ez.commerce.adjust.KeyBehaviorMgr
import com.ez.commerce.record.RecordMgr
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.FirebaseUtil
import com.ez.commerce.utils.LogUtil

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

abstract class BaseAdLogic(private val adType: String) : MaxAdListener, MaxAdRevenueListener {


    var showing = false
    val TAG: String = "AdLogic_$adType"

    var entrance: String = "unknown_entrance"

    var ENTRANCE_DEFAULT_REWARD = "entrance_default_reward"
    var ENTRANCE_DEFAULT_INTER = "entrance_default_inter"
    var ENTRANCE_DEFAULT_BANNER = "entrance_default_banner"
    var ENTRANCE_DEFAULT_OPEN = "entrance_default_open"

    /**
     * mLoading blocks overlapping loads, and mAdLoaded backs the default isAdReady. mLoadError
     * lets adUnPrepare tell a failed load apart from an idle state.
     */
    private var mLoading: Boolean = false
    private var mAdLoaded: Boolean = false
    private var mMaxAd: MaxAd? = null
    private var mLoadError: Boolean = false
    /**
     * isRetry marks a load started by reloadRunnable, so that loadAd keeps retryCount instead of
     * resetting it.
     */
    private var isRetry: Boolean = false
    private var retryCount: Int = 0//重加载次数
    private val delayHandler = Handler(Looper.getMainLooper())

    private var mCallback: AdCloseCallback? = null

    private var hadReward = false
    private var mRequestStartTime: Long = 0 // 广告请求开始时间ms
    private var curRevenue: Double = 0.0
    private var adNetwork: String? = null
    private var thirdPartyAdId: String? = null

    abstract fun getRecordAdType(): String

    abstract fun realLoadAd(activity: Activity?)

    open fun isAdReady(): Boolean {
        return mAdLoaded
    }

    /**
     * Returns true only when an ad is ready. Otherwise it starts a load and returns false, so
     * callers check again later; the load is ignored if one is already running.
     */
    open fun prepareAd(): Boolean {
        if (!isAdReady()) {
            loadAd()
            return false
        } else {
            return true
        }
    }

    open fun showAd(
        entrance: String,
        callback: AdCloseCallback?,
        adContainer: ViewGroup? = null,
        activity: Activity? = ActivityMgr.curActivity
    ) {
        this.entrance = entrance
        mCallback = callback
        // Revenue is taken from the last loaded ad so that later records carry it. With no loaded
        // ad it is 0.0.
        curRevenue = mMaxAd?.revenue ?: 0.0
    }

    fun loadAd(activity: Activity? = ActivityMgr.curActivity) {
        // A caller's load cancels any scheduled retry and resets the count to zero, while a load
        // from reloadRunnable only consumes the flag. This runs before the mLoading check, so even
        // a rejected call cancels the pending retry.
        if (isRetry) {
            isRetry = false
        } else {
            delayHandler.removeCallbacks(reloadRunnable)
            retryCount = 0
        }

        hadReward = false
        if (mLoading) {
            LogUtil.e(TAG, "广告正在加载中，请勿重复加载")
            return
        }
        onAdRequest()
        realLoadAd(activity)
    }

    private fun invokeCallback(fromAd: Boolean, rewardCount: Int) {
        if (mCallback == null) return
        LogUtil.i(TAG, "回调广告关闭 fromAd = $fromAd, rewardCount = $rewardCount")
        mCallback?.onAdClose(fromAd, rewardCount)
        // Clearing the callback makes each showAd callback fire at most once, whichever of hide,
        // display failure or load failure comes first.
        mCallback = null//防止重复回调
    }

    fun onUserRewarded() {
        LogUtil.i(TAG, "onUserRewarded")
        hadReward = true
    }

    private fun onAdCallback(isLoadSuccess: Boolean) {
        // Elapsed realtime keeps the duration, in ms since onAdRequest, independent of wall-clock
        // changes.
        val duration = SystemClock.elapsedRealtime() - mRequestStartTime // 当前请求时间ms
        RecordMgr.record(
            "ad_callback", // 广告是否加载完成回调
            isLoadSuccess.toString(), // 是否成功，成功/失败
            "MAX", // 广告源
            getRecordAdType(),// 广告类型
            duration.toString()// 时间毫秒
        )
    }

    private fun onAdRequest() {
        LogUtil.i(TAG, "onAdRequest")
        curRevenue = 0.0
        adNetwork = null
        thirdPartyAdId = null
        mRequestStartTime = SystemClock.elapsedRealtime()
        mLoading = true
        mAdLoaded = false
        RecordMgr.record("ad_request", entrance, "MAX", getRecordAdType())
    }

    private fun getAdNetworkName(ad: MaxAd): String {
        val trueNetworkName = (ad.networkName?.lowercase(Locale.getDefault()) ?: "network_name_null")
        // The match is on the lowercased networkName. Any other name is returned
        // lowercased, e.g. "AppLovin"→"applovin". A null name becomes "network_name_null".
        return when (trueNetworkName) {
            "dt exchange" -> "fyber"
            "unity ads" -> "unity"
            "liftoff monetize" -> "vungle"
            else -> trueNetworkName
        }
    }

    private fun getThirdPartyAdId(ad: MaxAd): String {
        // Reads the value of "thirdPartyAdPlacementId=" from the ad's string form
        return ad.toString().substringAfter("thirdPartyAdPlacementId=", "").substringBefore(',')
    }

    fun adPrepare() {
        RecordMgr.record(
            "ad_prepare",// 广告准备
            entrance,// 入口
            "MAX",// 广告网络类型
            getRecordAdType(), // 广告类型
            thirdPartyAdId, // 第三方标识 // 仅仅对于aplovinmax有用
            adNetwork, // 广告网络 unity admob facebook ...... // 仅仅对于aplovinmax有用
            curRevenue // 广告价值
        )
    }

    fun adTrigger() {
        RecordMgr.record(
            "ad_trigger",// 广告调用
            entrance,// 入口
            null, // 广告网络类型
            getRecordAdType(), // 广告类型
        )
    }

    fun adUnPrepare() {
        // Reason codes: "2" while a request is in flight, which takes precedence over "1" for a
        // previous load error, and "3" when neither flag is set.
        val reason =
            if (mLoading) "2"//请求广告中
            else if (mLoadError) "1"//广告加载错误
            else "3"//异常流程=>正常不应该有这种情况,多半是在方案集成的时候出现调用错乱的情况
        RecordMgr.record(
            "ad_unprepare",// 广告未准备好
            entrance,// 入口
            null, // 广告网络类型
            getRecordAdType(), // 广告类型
            reason
        )
    }

    private fun retryWhenAdLoadError() {
        retryCount++
        if (retryCount >= 8) {
            LogUtil.e(TAG, "加载广告失败超过次数限制：8")
            return
        }
        val delaySecond = 2.0.pow(min(6, retryCount)).toLong()
        val delayMillis = TimeUnit.SECONDS.toMillis(delaySecond)
        LogUtil.i(TAG, "广告加载失败，重试次数:$retryCount, 当前重试延迟时间：$delaySecond s")
        delayHandler.postDelayed(reloadRunnable, delayMillis)
    }

    private val reloadRunnable = Runnable {
        isRetry = true
        loadAd()
    }

    override fun onAdClicked(ad: MaxAd) {
        LogUtil.i(TAG, "onAdClicked maxAd = $ad")
        RecordMgr.record(
            "ad_click",
            entrance,
            "MAX",
            getRecordAdType(),
            thirdPartyAdId,
            adNetwork
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        LogUtil.e(
            TAG,
            "onAdLoadFailed maxAd = $ad, error = ${error.code}-${error.message}"
        )
        showing = false
        RecordMgr.record(
            "ad_error",
            entrance,
            "MAX",
            getRecordAdType(),
            thirdPartyAdId,
            adNetwork
        )
        // The pending close callback reports no ad shown and zero rewards.
        invokeCallback(false, 0)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        LogUtil.i(TAG, "onAdDisplayed maxAd = $ad")
        showing = true
        curRevenue = ad.revenue
        RecordMgr.record(
            "ad_show",
            entrance,
            "MAX",
            getRecordAdType(),
            thirdPartyAdId,
            adNetwork,
            curRevenue
        )
        // The displayed ad's revenue is reported to Adjust as USD, together with its network, unit
        // and placement.
        AdjustMgr.trackAdRevenue(
            curRevenue,
            "USD",
            ad.networkName,
            ad.adUnitId,
            ad.placement
        )
        KeyBehaviorMgr.checkKeyBehaviorWhenAdShow(adType, curRevenue)
    }

    override fun onAdHidden(ad: MaxAd) {
        LogUtil.i(TAG, "onAdHidden maxAd = $ad")
        RecordMgr.record("ad_close", entrance, "MAX", getRecordAdType(), thirdPartyAdId, adNetwork)
        // The reward count is 1 only if onUserRewarded ran after the last loadAd or onAdLoaded
        // reset hadReward.
        invokeCallback(true, if (hadReward) 1 else 0)
        mMaxAd = null
        if (adType != "banner") {
            loadAd()//banner不加载预缓存广告
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        mMaxAd = null
        LogUtil.e(TAG, "onAdLoadFailed adUnitId = $adUnitId, error = ${error.code}-${error.message}")
        mLoadError = true
        mLoading = false
        mAdLoaded = false
        RecordMgr.record(
            "ad_failed",
            entrance,
            "MAX",
            getRecordAdType(),
            "${error.code}_${error.message ?: "unknownMsg"}"
        )
        onAdCallback(false)
        // A load failure also ends any waiting showAd callback with no ad and no reward, before a
        // retry is scheduled.
        invokeCallback(false, 0)
        retryWhenAdLoadError()
    }

    override fun onAdLoaded(ad: MaxAd) {
        LogUtil.i(TAG, "onAdLoaded maxAd = $ad")
        mMaxAd = ad
        // A success resets the retry count, so a later failure starts again at a 2 s delay.
        retryCount = 0
        mLoadError = false
        mLoading = false
        mAdLoaded = true
        hadReward = false
        adNetwork = getAdNetworkName(ad)
        thirdPartyAdId = getThirdPartyAdId(ad)
        curRevenue = ad.revenue
        RecordMgr.record(
            "ad_loaded",
            entrance,
            "MAX",
            getRecordAdType(),
            thirdPartyAdId,
            adNetwork,
            curRevenue
        )
        onAdCallback(true)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        LogUtil.i(TAG, "onAdRevenuePaid maxAd = $ad")
        FirebaseUtil.addAdRevenue(ad)
    }

}
