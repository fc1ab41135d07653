/*
 * Wraps one AppLovin MAX rewarded ad unit behind IBidding: construction builds the SDK ad object,
 * attaches one listener and schedules a delayed first load. Later loads are triggered by
 * isAdReady, showAd, load or display failures, and the ad being hidden. The listener callbacks
 * fill the cached network, placement id and revenue fields and report each stage to
 * AdStatisticsReporter. On load failure, display failure or close, they call the pending
 * RewardAdCloseListener and then clear it. LoadAndShowBean's isLoading flag blocks overlapping
 * requests, and failed loads retry with exponential backoff capped at 64 seconds.
 */
package com.ss.baselib.base.ad.applovin.interstitial

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.common.LoadAndShowBean
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IBidding
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.stat.util.StatAppUtil
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

/**
 * adUnitId is the MAX unit passed to MaxRewardedAd.getInstance in init.
 */
class ApplovinRewardTool(
        private val adUnitId: String
    ) : IBidding {

    /**
     * Last loaded ad, kept until it is hidden. delayLoad skips loading while it is set, and
     * loadAd, destroy and onAdHidden clear it.
     */
    private var mMaxAd: MaxAd? = null
    /**
     * Built once and reused by later init calls, so the reward state inside it survives destroy
     * and reload.
     */
    private var adListener: MaxRewardedAdListener? = null

    /**
     * 重试次数
     */
    private var retryAttempt = 0.0

    private var mLoadShowBean: LoadAndShowBean? = null

    /**
     * Caller waiting on the current request or show. Each outcome callback invokes it once and
     * then nulls it so it is not called twice.
     */
    private var mCloseListener: RewardAdCloseListener? = null

    private var mAdNetwork: String? = null
    private var thirdPartyAdId: String? = null
    private var mRevenue: Double = 0.0
    /**
     * Entrance label sent with every statistics report. loadAd, showAd and loadAdByDestroy
     * overwrite it.
     */
    private var mEntrance: String = AdStatisticsReporter.getDefaultEntrance()
    private var rewardedAd: MaxRewardedAd? = null

    init {
        init()
    }

    /**
     * 仅检查，没有就启动加载
     */
    override fun isAdReady(): Boolean {
        // Side effect: a miss starts a load, so callers polling readiness also keep the cache
        // filled.
        val isReady = checkIsAdReadyNoLoad()
        if (!isReady) {
            loadAd()
        }
        return isReady
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return rewardedAd?.isReady ?: false
    }

    fun delayLoad() {
        // A cached, unshown ad is enough, so no new request is made.
        if (mMaxAd != null) {
            LogUtil.e("applovin_reward", "已缓存有广告，不重复请求")
            return
        }
        val mediationConfig = MediationConfigMgr.getMediationConfig2("MAX", "reward")
        if (mediationConfig.isSwitchOn) {
            val lazyInitSecond = mediationConfig.lazyInitSecond_2
            LogUtil.e("applovin_reward", "延迟 $lazyInitSecond s加载广告")
            // Seconds to milliseconds, for example lazyInitSecond 3 gives a 3000 ms delay. A
            // duplicate request from this task is stopped by loadAd's isLoading check.
            val delayMilliTime = lazyInitSecond.toLong() * 1000
            TaskManager.execTaskOnUIThreadDelay({
                loadAd()
            }, delayMilliTime)
        } else {
            LogUtil.e("applovin_reward", "mediationConfig配置关闭，不请求")
        }

    }

    override fun destroy() {
        // rewardedAd is not set to null here, and loadAdByDestroy replaces it through init.
        rewardedAd?.destroy()
        mRevenue = 0.0
        mAdNetwork = null
        thirdPartyAdId = null
        mMaxAd = null
        mLoadShowBean?.resetLoadShow()
    }

    override fun loadAdByDestroy(entrance: String) {
        destroy()
        // Set after destroy and before init so that the immediate load in init reports under the
        // new entrance.
        mEntrance = entrance
        LogUtil.e("applovin_reward", "loadAdByDestroy")
        init(true)
    }

    fun init(fromDestroy: Boolean = false) {
        // A fresh bean on every init, so load and show flags from an earlier request do not carry
        // over.
        mLoadShowBean = LoadAndShowBean("applovin_reward")
        if (adListener == null) {
            adListener = object : MaxRewardedAdListener {
                private var rewardCount: Int = 0
                private var rewarded = false

                override fun onAdLoaded(maxAd: MaxAd) {
                    mMaxAd = maxAd
                    mAdNetwork = ApplovinAdUtil.getStatAdNetworkName(maxAd.networkName)
                    thirdPartyAdId = ApplovinAdUtil.getThirdPartyAdPlacementId(maxAd)
                    mRevenue = maxAd.revenue
                    // getRevenue returns the mRevenue value assigned just above, so the report
                    // carries this ad's revenue.
                    AdStatisticsReporter.reportLoaded(mEntrance, getStatisticAdType(), mAdNetwork, thirdPartyAdId, getRevenue())
                    LogUtil.d(
                        "applovin_reward",
                        "onAdLoaded: adNetwork:$mAdNetwork; thirdPartyAdId:$thirdPartyAdId; revenue:$mRevenue"
                    )
                    // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'
                    // Reset retry attempt
                    retryAttempt = 0.0
                    // Per-ad reward state is cleared on each new load, so an earlier show's reward
                    // cannot leak into the next close.
                    rewarded = false
                    rewardCount = 0
                    mLoadShowBean?.resetLoadShow()
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    // Rewarded ad failed to load
                    // Retry with exponentially higher delays, up to a maximum delay (in this case 64 seconds).
                    LogUtil.e("applovin_reward", "onAdLoadFailed:error:$error")
                    AdStatisticsReporter.reportLoadFail(mEntrance, getStatisticAdType(), error.code.toString() + "_" + error.message)
                    // A failed load also ends any show that was waiting on it, reported as not
                    // shown with 0 rewards.
                    mCloseListener?.adClose(false, 0)
                    mCloseListener = null
                    retryAttempt++

                    mLoadShowBean?.resetLoadShow()

                    // Delay is 2^min(6, retryAttempt) seconds: attempt 1 gives 2 s, 3 gives 8 s,
                    // and 6 or more gives 64 s.
                    val delayMillis: Long =
                        TimeUnit.SECONDS.toMillis(2.0.pow(min(6.0, retryAttempt)).toLong())

                    // isRetry = true keeps loadAd from resetting retryAttempt, so the backoff
                    // keeps growing.
                    TaskManager.execTaskOnUIThreadDelay(
                        { loadAd(isRetry = true) },
                        delayMillis
                    )
                }

                override fun onAdDisplayed(maxAd: MaxAd) {
                    LogUtil.e("applovin_reward",
                            "onAdDisplayed:" + mAdNetwork + " mRevenue:" + mRevenue)
                    AdStatisticsReporter.reportShow(mEntrance, getStatisticAdType(), mAdNetwork, thirdPartyAdId, maxAd.revenue)
                    ApplovinAdUtil.addAdRevenue2Firebase(maxAd)
                    SharedPreferencesDataManager.getInstance().increaseRewardAdShowTimes()
                    mLoadShowBean?.isShowing = true
                    AdUtil.globalAdEventListener.onAdShow("MAX", "reward", maxAd.revenue)
                }

                override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                    LogUtil.e("applovin_reward", "onAdDisplayFailed:error:$error $maxAd")
                    AdStatisticsReporter.reportShowFail(mEntrance, getStatisticAdType(), mAdNetwork, thirdPartyAdId)
                    mCloseListener?.adClose(false, 0)
                    mCloseListener = null

                    mLoadShowBean?.resetLoadShow()
                    // Rewarded ad failed to display, load the next ad
                    loadAd()
                }

                override fun onAdClicked(maxAd: MaxAd) {
                    LogUtil.e("applovin_reward", "onAdClicked")
                    AdStatisticsReporter.reportClick(mEntrance, getStatisticAdType(), mAdNetwork, thirdPartyAdId)
                    AdUtil.globalAdEventListener.onAdClick("MAX", "reward")
                }

                override fun onAdHidden(maxAd: MaxAd) {
                    // rewarded ad is hidden. Pre-load the next ad
                    LogUtil.i("applovin_reward","onRewardedVideoAdClosed:rewardCount:$rewardCount")
                    AdStatisticsReporter.reportClose(mEntrance, getStatisticAdType(), mAdNetwork, thirdPartyAdId)
                    // rewardCount is 1 only if onUserRewarded fired since the last load, otherwise
                    // 0.
                    mCloseListener?.adClose(true, rewardCount)
                    mCloseListener = null

                    mLoadShowBean?.resetLoadShow()

                    // Cleared so delayLoad no longer sees a consumed ad as cached.
                    mMaxAd = null

                    AdUtil.globalAdEventListener.onAdClose(
                        "MAX", "reward", rewardCount > 0)

                    loadAd()
                }

                override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
                    // Rewarded ad was displayed and user should receive the reward
                    LogUtil.e("applovin_reward", "onUserRewarded: amount:" + maxReward.amount)
                    // Assigned rather than incremented, so repeated reward callbacks still count
                    // as a single reward.
                    rewardCount = 1
                }

                override fun onRewardedVideoStarted(maxAd: MaxAd) {
                    LogUtil.e("applovin_reward", "onRewardedVideoStarted:")
                    rewarded = false
                }

                override fun onRewardedVideoCompleted(maxAd: MaxAd) {
                    LogUtil.e("applovin_reward", "onRewardedVideoCompleted:")
                    rewarded = true
                }
            }
        }

        // With no activity, rewardedAd stays null and every later rewardedAd?.loadAd call does
        // nothing.
        val activity = NormalLibSdk.getActivity()
        if (activity == null) {
            return
        }
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity)
        rewardedAd?.setListener(adListener)

        // A reload after destroy starts immediately, while the first init waits for the configured
        // delay.
        if (fromDestroy) {
            loadAd(mEntrance, false)
        } else {
            delayLoad()
        }
    }

    fun loadAd(entrance: String = mEntrance, isRetry: Boolean = false) {
        val mediationConfig = MediationConfigMgr.getMediationConfig2("MAX", "reward")
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e("applovin_reward", "mediationConfig配置关闭，不请求")
            return
        }
        // Only one request at a time is allowed, and later calls return without touching the
        // state.
        if (mLoadShowBean?.isLoading == true) {
            LogUtil.e("applovin_reward", "adLoading no request")
            return
        }
        // A fresh, non-retry request starts the backoff from zero.
        if (!isRetry) {
            retryAttempt = 0.0
        }
        // Cached values are cleared before requesting, so getRevenue and getNetwork report nothing
        // until onAdLoaded fills them.
        mMaxAd = null
        mRevenue = 0.0
        mLoadShowBean?.isLoading = true
        mAdNetwork = null
        LogUtil.d("applovin_reward",
            "loadAd adId:" + adUnitId)
        mEntrance = entrance
        AdStatisticsReporter.reportRequest(entrance, getStatisticAdType(), null)
        rewardedAd?.loadAd()
    }

    /**
     * 用已加载广告的revenue修正缓存的广告价值
     */
    override fun retrieveAdInfo() {
        val adRevenue = mMaxAd?.revenue ?: 0.0
        // Compares the two values and rewrites mRevenue only when they differ. For example, with
        // no loaded ad and mRevenue 0.5, the code resets mRevenue to 0.0.
        if (adRevenue.compareTo(mRevenue).compareTo(0) != 0) {
            LogUtil.e("applovin_reward", "修正广告价值为：$adRevenue")
            mRevenue = adRevenue
        }
    }

    fun showAd(activity: Activity?, entrance: String, closeListener: RewardAdCloseListener?): Boolean {
        mEntrance = entrance
        mCloseListener = closeListener
        // When the ad is not ready, isAdReady has already started a load using the entrance set
        // above.
        if (isAdReady()) {
            MaxRewardedAd.updateActivity(activity)
            AdUtil.globalAdEventListener.onAdShow("MAX", "reward")
            // The current install-day count is passed as text in the placement argument of showAd.
            rewardedAd?.showAd(StatAppUtil.getInstallDays().toString())
            mLoadShowBean?.isShowing = true
            return true
        } else {
            // Usually blocked by the isLoading guard after isAdReady's load. closeListener stays
            // stored and receives (false, 0) if that load fails.
            loadAd(entrance)
        }
        return false
    }

    override fun getRevenue(): Double {
        return mRevenue
    }

    override fun getNetwork(): String {
        // Returns an empty string while no ad is loaded.
        return mAdNetwork ?: ""
    }

    override fun getStatisticAdType(): String {
        var statisticAdType = "mobpub_media_reward"
        return statisticAdType
    }

    override fun isShowing(): Boolean {
        // Returns false before the bean exists.
        return mLoadShowBean?.isShowing ?: false
    }
}
