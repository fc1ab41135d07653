/*
 * Wraps the Bigo rewarded video SDK so that one cached ad is loaded, reported to statistics and
 * shown, and is then replaced by a fresh load after each close or display error. The init block
 * builds the interaction listener, the request and a loader whose callbacks store the ad, its bid
 * and its price. It then schedules the first load through delayLoad. Every load goes through
 * loadAd, which checks the mediation switch and the loading flag in loadShowBean, so only one
 * request runs at a time. Callers check readiness and then call showAd, which records the entrance
 * and close listener that later callbacks use.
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
import kotlin.math.pow
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.RewardAdInteractionListener
import sg.bigo.ads.api.RewardVideoAd
import sg.bigo.ads.api.RewardVideoAdLoader
import sg.bigo.ads.api.RewardVideoAdRequest

open class BigoRewardAd(adUnitId: String) : BigoAdTool {
    private var rewardVideoAd: RewardVideoAd? = null
    private var adLoader: RewardVideoAdLoader? = null
    private var adRequest: RewardVideoAdRequest? = null
    private var interactionListener: RewardAdInteractionListener? = null
    /**
     * Kept as a Double so it can feed pow directly. It counts consecutive load failures and is
     * reset only by a loadAd call that is not a retry.
     */
    private var retryAttempt = 0.0
    /**
     * Set to 1 by onAdRewarded and back to 0 on each successful load, so a close reports a reward
     * only if the current ad granted one.
     */
    private var rewardCount = 0
    /**
     * This statistics label is updated by loadAd, showAd and loadAdByDestroy, and every report
     * call in the callbacks reads it.
     */
    private var entrance = AdStatisticsReporter.getDefaultEntrance()

    //广告展示时的回调
    private var displayAdListener: RewardAdCloseListener? = null

    //是否正在读取广告，我们有时候只能有一个广告读取
    private var loadShowBean: LoadAndShowBean? = LoadAndShowBean("applovin_bigo_reward")

    //收入
    private var revenueEcpm = 0.0
    /**
     * Bid of the last loaded ad. It is cleared at the start of each loadAd but kept through
     * destroy, so retrieveAdInfo can restore the price.
     */
    private var bid: AdBid? = null

    companion object {
        private const val TAG = "applovin_bigo_reward"
        private val adNetwork = "Bigo"

    }

    init {
        interactionListener = object : RewardAdInteractionListener {
            // On a display failure the caller's listener gets adClose(false, 0), the failed ad is
            // dropped, and a new load starts so that another ad can become ready.
            override fun onAdError(adError: AdError) {
                LogUtil.e(TAG, "display onAdError")
                AdStatisticsReporter.reportShowFail(
                    entrance,
                    getStatisticAdType(),
                    adNetwork,
                    null
                )
                loadShowBean?.setIsShowing(false)
                displayAdListener?.adClose(false, 0)
                rewardVideoAd?.destroy()
                rewardVideoAd = null
                loadAd()
            }

            override fun onAdImpression() {
                LogUtil.d(TAG, "onAdImpression")
                AdStatisticsReporter.reportShow(entrance, getStatisticAdType(), adNetwork,
                    null, revenue)
                loadShowBean?.setIsShowing(true)
                AdStatisticsReporter.reportEcpm(
                    entrance,
                    getStatisticAdType(),
                    adNetwork,
                    null,
                    revenueEcpm * 1000
                )
                BigoAdUtil.sendAdRevenue(revenue)
                AdUtil.globalAdEventListener.onAdShow(adNetwork,"reward",revenue)
            }

            override fun onAdOpened() {
                LogUtil.d(TAG, "onAdOpened")
                loadShowBean?.setIsShowing(true)
            }

            override fun onAdClicked() {
                LogUtil.d(TAG, "onAdClicked")
                AdStatisticsReporter.reportClick(
                    entrance, getStatisticAdType(),
                    adNetwork, null
                )
                AdUtil.globalAdEventListener.onAdClick(adNetwork,"reward")
            }

            // The shown ad is released and the next one is loaded, so checkIsAdReadyNoLoad reports
            // false until that load finishes.
            override fun onAdClosed() {
                LogUtil.d(TAG, "onAdClosed")
                loadShowBean?.setIsShowing(false)
                AdStatisticsReporter.reportClose(entrance, getStatisticAdType(), adNetwork, null)
                displayAdListener?.adClose(true, rewardCount)
                rewardVideoAd?.destroy()
                rewardVideoAd = null
                AdUtil.globalAdEventListener.onAdClose(adNetwork,"reward",rewardCount>0)
                loadAd()
            }

            override fun onAdRewarded() {
                rewardCount = 1
            }
        }
        adRequest = RewardVideoAdRequest.Builder()
            .withSlotId(adUnitId)
            .build()
        adLoader = RewardVideoAdLoader.Builder()
            .withAdLoadListener(object : AdLoadListener<RewardVideoAd> {
                override fun onAdLoaded(rewardVideoAd: RewardVideoAd) {
                    // A new ad replaces any ad already held. The old one is destroyed only if the
                    // SDK returned a different instance; otherwise the ad just stored would be
                    // destroyed.
                    this@BigoRewardAd.rewardVideoAd?.takeIf { it !== rewardVideoAd }?.destroy()
                    this@BigoRewardAd.rewardVideoAd = rewardVideoAd
                    this@BigoRewardAd.rewardVideoAd?.setAdInteractionListener(interactionListener)
                    bid = rewardVideoAd.bid
                    // The bid price is stored as eCPM, and getRevenue divides it by 1000. For
                    // example, a price of 2.5 gives a per-show revenue of 0.0025, and a missing
                    // bid gives 0.
                    revenueEcpm = rewardVideoAd.bid?.price ?: 0.0
                    LogUtil.d(
                        TAG,
                        "onAdLoaded: adNetwork:$adNetwork mRevenueEcpm:$revenueEcpm"
                    )
                    AdStatisticsReporter.reportLoaded(
                        entrance,
                        getStatisticAdType(),
                        adNetwork,
                        null,
                        revenue
                    )
                    // Clearing the loading flag lets the next loadAd call through its in-progress
                    // guard.
                    loadShowBean?.setIsLoading(false)
                    rewardCount = 0
                }

                override fun onError(adError: AdError) {
                    LogUtil.e(
                        TAG,
                        "onError:errorCode:" + adError.code + " errorMsg:" + adError.message
                    )
                    // The counter is raised before the delay is computed, so the first failure
                    // waits 2^1 = 2 seconds.
                    retryAttempt++
                    loadShowBean?.setIsLoading(false)
                    val loadMessage = "" + adError.code + "_" + adError.message
                    AdStatisticsReporter.reportLoadFail(entrance, getStatisticAdType(), loadMessage)
                    // Exponential backoff; stop retrying once the delay exceeds 64 seconds
                    val delayMillis: Long = TimeUnit.SECONDS.toMillis(2.0.pow(minOf(7.0, retryAttempt))
                        .toLong());
                    // Worked example: the sixth consecutive failure gives 64 s, which is still
                    // scheduled. The seventh gives 128 s, which exceeds the limit, so the method
                    // returns and no more retries happen until something calls loadAd without
                    // isRetry.
                    if (delayMillis > TimeUnit.SECONDS.toMillis(2.0.pow(6).toLong())) {
                        return
                    }
                    // The retry passes isRetry = true so the failure counter survives and the next
                    // delay doubles.
                    TaskManager.execTaskOnUIThreadDelay({ loadAd(isRetry = true) }, delayMillis)
                }
            }).build()
        delayLoad()

    }

    /**
     * Starts the first load after the configured lazyInitSecond, so a value of 3 becomes 3000 ms.
     * If the switch is off nothing is scheduled, but later isAdReady or showAd calls still reach
     * loadAd, which checks the switch again.
     */
    fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig(adNetwork, "reward")
        if (mediationConfig.isSwitchOn) {
            val lazyLoadTime: Long = mediationConfig.lazyInitSecond.toLong()
            LogUtil.e(TAG, "延迟 $lazyLoadTime s加载广告")
            TaskManager.execTaskOnUIThreadDelay(Runnable { loadAd() }, lazyLoadTime * 1000)
        } else {
            LogUtil.e(TAG, "mediationConfig配置关闭，不请求")
        }

    }

    /**
     * Drops the current ad and its revenue before reloading under the new entrance. If a load is
     * already in progress, loadAd returns early and only the entrance changes.
     */
    override fun loadAdByDestroy(entrance: String) {
        destroy()
        this.entrance = entrance
        LogUtil.e(TAG, "loadAdByDestroy")
        loadAd()
    }

    override fun getNetwork(): String = adNetwork
    override fun getStatisticAdType(): String = "bigo_reward"
    override val adBid: AdBid?
        get() = bid
    override fun getRevenue(): Double = revenueEcpm / 1000

    /**
     * Unlike checkIsAdReadyNoLoad, this starts a load as a side effect whenever no usable ad is
     * held.
     */
    override fun isAdReady(): Boolean {
        return if (checkIsAdReadyNoLoad()) {
            LogUtil.d(TAG, "isAdReady")
            true
        } else {
            LogUtil.e(TAG, "isAd Not Ready")
            loadAd(this.entrance)
            false
        }
    }

    override fun checkIsAdReadyNoLoad(): Boolean {

        // An expired ad counts as not ready even though it is still held.
        return rewardVideoAd != null && !rewardVideoAd!!.isExpired()
    }
    override fun isShowing(): Boolean = loadShowBean?.getIsShowing() == true

    override fun destroy() {
        rewardVideoAd?.destroy()
        rewardVideoAd = null
        revenueEcpm = 0.0
    }

    /**
     * Restores the revenue from the last bid after destroy zeroed it. The result is 0 once a new
     * loadAd has cleared the bid.
     */
    override fun retrieveAdInfo() {
        revenueEcpm = bid?.price ?: 0.0
    }


    fun loadAd(
        entrance: String = this.entrance,
        isRetry: Boolean = false
    ) {
        val mediationConfig = MediationConfigMgr.getMediationConfig(adNetwork, "reward")
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(TAG, "mediationConfig配置关闭，不请求")
            return
        }
        // Only one request may be in flight. The flag is cleared in both loader callbacks.
        if (loadShowBean?.getIsLoading() == true) {
            LogUtil.e(TAG, "adLoading no request")
            return
        }
        // Only a fresh request resets the backoff counter and revenue. Retries keep the counter so
        // the delays keep growing.
        if (!isRetry) {
            retryAttempt = 0.0
            revenueEcpm = 0.0
        }
        bid = null
        loadShowBean?.setIsLoading(true)
        LogUtil.d(TAG, "loadAd")
        this.entrance = entrance
        adLoader?.loadAd(adRequest)
        AdStatisticsReporter.reportRequest(this.entrance, statisticAdType, null)
    }

    /**
     * The entrance and listener are stored first so that the callbacks report and notify for this
     * show. When no ad is ready, a load is started instead, and the listener is not called from
     * this path.
     */
    fun showAd(activity: Activity?, entrance: String, adCloseListener: RewardAdCloseListener?) {
        this.entrance = entrance
        this.displayAdListener = adCloseListener
        val isAdReady = checkIsAdReadyNoLoad()
        if (isAdReady) {
            AdUtil.globalAdEventListener.onAdShow(adNetwork,"reward")
            // A null activity falls back to NormalLibSdk.getActivity().
            rewardVideoAd?.show(activity ?: NormalLibSdk.getActivity())
        }else{
            loadAd(entrance)
        }
    }

}
