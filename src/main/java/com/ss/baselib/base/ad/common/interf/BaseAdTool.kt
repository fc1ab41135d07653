/*
 * Holds the shared state and bookkeeping for one ad slot: flags for loading, loaded, showing, load
 * error and reward, plus revenue and source data that go into every statistics report. Three
 * delayed tasks run on one main-looper handler: a request timeout, an exponential-backoff retry
 * after failures, and an optional expiry refresh after a successful load. State moves through the
 * callbacks: onAdRequest marks loading and arms the timeout, then onAdLoaded or onAdLoadError
 * clears it, and onAdClose or onAdShowError ends a show and passes the result to the close
 * listener. The base loadAd(context) and showAd overloads only reset retry state and store
 * entrance and listener.
 */
package com.ss.baselib.base.ad.common.interf

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdAnalytics
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.ad.statistic.StatisticsAdType
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil

import java.util.concurrent.TimeUnit

import kotlin.math.pow

/**
 * 广告控制基类：负责广告加载、展示、状态回调及统计上报
 */
abstract class BaseAdTool(
    val adPlatform: String, //广告平台
    val adType: String,     //广告类型

    /**
     * 日志标签，同时作为广告名称
     */
    val tag: String) : IAdTool {

    //应用页面入口
    protected var entrance = "unknown_entrance"

    //统计用的广告类型，会随统计一起上报
    private val statisticsAdType = StatisticsAdType.createStatisticsAdType(adPlatform, adType)

    //广告被关闭后的回调
    protected var adCloseListener: RewardAdCloseListener? = null

    //广告是否加载失败
    protected var loadError = false

    //广告是否完成加载
    private var mIsAdLoaded = false

    //广告是否在加载中
    private var mIsLoading = false

    //广告是否在展示中
    private var mIsShowing = false

    //是否完成奖励
    protected var mHadReward = false

    //当前广告价格
    protected var curRevenue: Double = 0.0

    //广告变现来源，广告数据上报需要
    protected var adNetwork: String? = null

    //第三方广告id
    protected var thirdPartyAdId: String? = null

    //配置刷新相关
    private var shouldAutoRefreshAd = false
    /**
     * The default is 3,600,000 ms, one hour. It is used only when setAdRefreshParam has turned
     * auto-refresh on, and it is replaced by the value passed there.
     */
    private var delayRefreshTime: Long = 60 * 60 * 1000//加载成功后，过期刷新的延迟时间

    //重新加载相关
    private var isRetry = false
    /**
     * All timeout, retry and refresh tasks are posted here. That is why destroy's
     * removeCallbacksAndMessages(null) cancels every one of them at once.
     */
    private val delayHandler by lazy { Handler(Looper.getMainLooper()) }
    private val delayRefreshRunnable by lazy {
        Runnable {
            if (NormalLibSdk.debug) LogUtil.i(tag, "定时结束，开始刷新过期广告")
            // isRetry is false on this path, so loadAd(context) cancels any pending retry and
            // resets retryAttempt to 0.
            loadAd()
        }
    }

    //加载或展示失败后置为true
    protected var forceLoad: Boolean = false

    //加载失败后的重试次数，最多8次
    protected var retryAttempt: Int = 0
    /**
     * When the network is down, this returns without rescheduling, so the backoff chain stops
     * until something else calls loadAd. Setting isRetry makes loadAd(context) keep retryAttempt,
     * so the next failure waits longer.
     */
    private val reLoadRunnable = Runnable {
        if (!AppUtils.isNetworkOK()) {
            LogUtil.e(tag, "网络不可用，暂停失败重请求~")
            return@Runnable
        }
        isRetry = true
        loadAd()
    }

    /**
     * 广告加载的延迟超时处理
     */
    //广告请求超时配置
    private var requestTimeOutTime: Long = 20 * 1000// 广告请求最大时长，超过后重置isLoading的状态
    /**
     * This fires 20 s after onAdRequest if no load callback removed it. It clears only mIsLoading,
     * and leaves mIsAdLoaded and loadError as they were.
     */
    private val requestTimeOutRunnable = Runnable {
        if (!mIsLoading) return@Runnable
        LogUtil.e(tag, "请求超时，重置loading状态")
        mIsLoading = false
    }

    fun loadAd() {
        // NormalLibSdk.getActivity() is passed through as a nullable Context.
        loadAd(NormalLibSdk.getActivity())
    }

    /**
     * 销毁广告
     */
    override fun destroy() {
        // retryAttempt, forceLoad, mHadReward, entrance and the refresh settings are left
        // untouched. A retry schedule that was cancelled here keeps its count until the next
        // non-retry load resets it.
        adCloseListener = null
        mIsLoading = false
        loadError = false
        mIsShowing = false
        mIsAdLoaded = false
        isRetry = false
        curRevenue = 0.0
        adNetwork = null
        thirdPartyAdId = null
        delayHandler.removeCallbacksAndMessages(null)
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return mIsAdLoaded
    }

    override fun getName(): String {
        return tag
    }

    override fun getNetwork(): String {
        return adNetwork ?: "unknown"
    }

    override fun getRevenue(): Double {
        return curRevenue
    }

    override fun getStatisticAdType(): String {
        return statisticsAdType
    }

    override fun isAdReady(): Boolean {
        val adReady = checkIsAdReadyNoLoad()
        LogUtil.i(tag, "isAdReady = $adReady")
        // Checking readiness has a side effect: a not-ready answer also starts a load.
        if (!adReady) {
            loadAd()
        }
        return adReady
    }

    override fun isLoadError(): Boolean {
        return loadError
    }

    override fun isLoading(): Boolean {
        return mIsLoading
    }

    override fun isShowing(): Boolean {
        return mIsShowing
    }

    //配置加载成功后，自动刷新
    protected fun setAdRefreshParam(willRefresh: Boolean, refreshTime: Long) {
        shouldAutoRefreshAd = willRefresh
        delayRefreshTime = refreshTime
    }

    override fun loadAdByDestroy(entrance: String) {
        // destroy runs first so that flags and pending timers from the old ad are cleared before
        // the new request.
        destroy()
        loadAd()
    }

    //加载失败后，重新加载
    protected fun loadAdWhenError() {
        // 每次+1
        retryAttempt++
        if (retryAttempt >= 8) {
            // The counter is incremented before this check, so at most seven retries are
            // scheduled. It goes back to 0 only in onAdLoaded or a non-retry loadAd(context).
            LogUtil.e(tag, "adError, retry load count over 8")
            return
        }

        // 计算指数渐强的延迟量，以秒为单位
        // 指数最大为6，即延迟最多64秒
        val delaySec = 2.0.pow(6.coerceAtMost(retryAttempt)).toLong()
        // Worked example: attempts 1 to 7 wait 2, 4, 8, 16, 32, 64 and 64 seconds, because the
        // exponent is capped at 6.
        val milliSec = TimeUnit.SECONDS.toMillis(delaySec)
        LogUtil.i(tag, "adError, retry to load retryAttempt = $retryAttempt, second = $delaySec s")

        delayHandler.postDelayed(reLoadRunnable, milliSec)
    }

    override fun onAdClick() {
        //基础上报，广告点击
        AdStatisticsReporter.reportClick(entrance, getStatisticAdType(), adNetwork, thirdPartyAdId)
        //高级统计，事件打点
        AdAnalytics.trackClick(adPlatform, adType)
    }

    override fun onAdClose() {
        mIsShowing = false
        LogUtil.i(tag, "onAdClose adCloseListener = $adCloseListener")
        // The flag is captured before it is reset below, so trackClose reports the reward state of
        // the show that just ended.
        val hadReward = mHadReward
        // The first argument is true for a normal close. The second is 1 if onUserReward fired
        // during this show, otherwise 0.
        adCloseListener?.adClose(true, if (mHadReward) 1 else 0)
        adCloseListener = null

        mHadReward = false
        mIsAdLoaded = false
        loadError = false
        mIsLoading = false

        //基础上报，广告关闭
        AdStatisticsReporter.reportClose(entrance, getStatisticAdType(), adNetwork, thirdPartyAdId)
        //高级统计，事件打点
        AdAnalytics.trackClose(adPlatform, adType, hadReward)
    }

    override fun onAdLoadError(code: String?, msg: String?) {
        // No retry is scheduled here. Backoff happens only when loadAdWhenError is called.
        forceLoad = true
        loadError = true
        mIsLoading = false
        mIsAdLoaded = false
        delayHandler.removeCallbacks(requestTimeOutRunnable)
        //取消广告刷新定时
        cancelRefreshTimer()

        // For example, code null and msg "timeout" are reported as "unknownCode_timeout".
        AdStatisticsReporter.reportLoadFail(entrance, getStatisticAdType(), "${code ?: "unknownCode"}_${msg ?: "unknownMsg"}")
    }

    override fun onAdLoaded() {
        //加载成功后，重置
        retryAttempt = 0
        loadError = false
        mIsLoading = false
        mIsAdLoaded = true
        delayHandler.removeCallbacks(requestTimeOutRunnable)

        //过期刷新配置，广告加载完成后执行
        if (shouldAutoRefreshAd) {
            // The refresh timer starts only after a successful load. onAdShow and onAdLoadError
            // cancel it, so an ad that has been shown is not refreshed by it.
            startRefreshTimer(delayRefreshTime)
        } else {
            cancelRefreshTimer()
        }

        //基础上报，广告加载成功
        AdStatisticsReporter.reportLoaded(entrance, getStatisticAdType(), adNetwork, thirdPartyAdId, getRevenue())
    }

    override fun onAdPreShow() {
        //高级统计，展示前事件打点
        AdAnalytics.trackPreShow(adPlatform, adType)
    }

    override fun onAdRequest() {
        // Revenue and source are cleared so that reports for this request do not carry values from
        // the previous ad.
        curRevenue = 0.0
        adNetwork = null
        thirdPartyAdId = null
        mIsLoading = true
        mIsAdLoaded = false

        //基础上报，广告请求
        AdStatisticsReporter.reportRequest(entrance, getStatisticAdType(), null)

        // The old timeout is removed before a new one is posted, so repeated requests leave only
        // one timeout pending.
        delayHandler.removeCallbacks(requestTimeOutRunnable)
        delayHandler.postDelayed(requestTimeOutRunnable, requestTimeOutTime)
    }

    /**
     * The parameter shadows the field. The reports below use the passed id, and the stored
     * thirdPartyAdId is not updated.
     */
    override fun onAdShow(thirdPartyAdId: String?) {
        mIsShowing = true
        cancelRefreshTimer()

        //基础上报，广告展示
        AdStatisticsReporter.reportShow(entrance, getStatisticAdType(), adNetwork, thirdPartyAdId, curRevenue)
        //高级统计，事件打点 + 收益打点
        AdAnalytics.trackShow(adPlatform, adType, getRevenue())
    }

    override fun onAdShowError(code: String?, msg: String?) {
        mIsShowing = false
        forceLoad = true
        LogUtil.e(tag, "[onAdShowError] entrance = $entrance, $code-$msg")
        // false together with 0 tells the listener that the show failed and no reward was earned.
        adCloseListener?.adClose(false, 0)
        adCloseListener = null

        //基础上报，广告展示失败
        AdStatisticsReporter.reportShowFail(entrance, getStatisticAdType(), adNetwork, thirdPartyAdId)
    }

    override fun onUploadRevenue(revenue: Double) {
        //基础上报，广告收益
        AdStatisticsReporter.reportRevenue(entrance, getStatisticAdType(), adNetwork, thirdPartyAdId, revenue)
    }

    override fun onUserReward() {
        // This is read and cleared in onAdClose, and also cleared at the start of each
        // loadAd(context).
        mHadReward = true
    }

    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?) {
        this.entrance = entrance
        // This delegates to the four-argument overload, which sets entrance again and stores the
        // listener.
        showAd(entrance, adCloseListener, null, null)
    }

    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?) {
        this.entrance = entrance
        showAd(entrance, adCloseListener, activity, null)
    }

    override fun showAd(
        entrance: String,
        adCloseListener: RewardAdCloseListener?,
        activity: Activity?,
        container: ViewGroup?
    ) {
        this.entrance = entrance
        this.adCloseListener = adCloseListener
    }

    override fun loadAd(context: Context?) {
        //非重试触发的加载，取消待执行的重试并重置重试次数
        if (isRetry) {
            isRetry = false
        } else {
            delayHandler.removeCallbacks(reLoadRunnable)
            retryAttempt = 0
        }
        // Clears any reward left from an earlier show, so it cannot count for the next ad.
        mHadReward = false
    }


    fun setShowing(showing: Boolean) {
        // Lets outside code set the showing flag directly, without the onAdShow or onAdClose
        // callbacks.
        mIsShowing = showing
    }

    //取消过期刷新定时
    private fun cancelRefreshTimer() {
        delayHandler.removeCallbacks(delayRefreshRunnable)
    }

    private fun startRefreshTimer(delayRefreshTime: Long) {
        if (NormalLibSdk.debug) LogUtil.i(tag, "${delayRefreshTime / 1000}s后开始刷新广告")
        cancelRefreshTimer()
        // cancelRefreshTimer runs first, so at most one refresh is ever pending.
        delayHandler.postDelayed(delayRefreshRunnable, delayRefreshTime)
    }


}
