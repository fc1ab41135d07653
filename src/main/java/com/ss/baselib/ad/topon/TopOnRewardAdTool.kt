/*
 * Wraps one TopOn rewarded-video placement in the shared BaseAdTool lifecycle. The constructor
 * builds the ATRewardVideoAd, attaches a logging-only source-status listener and the
 * ExtendedRewardListener, sets local extras, then schedules the first load through delayLoad. SDK
 * callbacks are routed back to the owning tool, which parses network, placement id and revenue
 * into inherited fields and reports load, show, click, reward and close events. After a close or a
 * playback failure the tool reloads with the current activity, and load errors go to
 * loadAdWhenError. Both load paths first check the mediation switch for TOPON reward.
 */
package com.ss.baselib.ad.topon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdSourceStatusListener
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoExListener
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.ad.statistic.AdEntranceConfig
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

internal class TopOnRewardAdTool(adId: String) : BaseAdTool("TOPON", "reward", "topon_reward") {

    private val ad: ATRewardVideoAd

    /**
     * Created on first access, which is the setAdListener call in init; it keeps a reference to
     * the tool so SDK callbacks can update the tool's inherited state.
     */
    private val adListenerDelegate by lazy { ExtendedRewardListener(this) }

    /**
     * Only logs the outcome of each ad source's waterfall and bidding attempts; it changes no
     * state.
     */
    private val adSourceStatusListener = object : ATAdSourceStatusListener {
        override fun onAdSourceAttempt(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceAttempt adInfo = $adInfo")
        }

        override fun onAdSourceBiddingAttempt(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceBiddingAttempt adInfo = $adInfo")
        }

        override fun onAdSourceBiddingFail(adInfo: ATAdInfo?, error: AdError?) {
            LogUtil.e(tag, "onAdSourceBiddingFail adInfo = $adInfo, error = ${error?.fullErrorInfo}")
        }

        override fun onAdSourceBiddingFilled(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceBiddingFilled adInfo = $adInfo")
        }

        override fun onAdSourceLoadFail(adInfo: ATAdInfo?, error: AdError?) {
            LogUtil.e(tag, "onAdSourceLoadFail adInfo = $adInfo, error = ${error?.fullErrorInfo}")
        }

        override fun onAdSourceLoadFilled(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceLoadFilled adInfo = $adInfo")
        }
    }

    init {
        ad = ATRewardVideoAd(BaseLibApp.getAppContext(), adId)
        ad.setAdSourceStatusListener(adSourceStatusListener)
        ad.setAdListener(adListenerDelegate)

        // Extras are handed to the SDK before any load is scheduled: the stored uuid as user_id
        // and the app package name as custom data.
        val expressBundle = hashMapOf<String, Any>()
        expressBundle["user_id"] = SharedPreferencesDataManager.getInstance().uuid
        expressBundle["user_custom_data"] = BaseLibApp.getAppContext().packageName
        ad.setLocalExtra(expressBundle)

        // The entrance is assigned before delayLoad, so it is set before the first scheduled load
        // can run.
        entrance = AdEntranceConfig.getRewardEntrance()
        delayLoad()
    }

    private class ExtendedRewardListener(private val owner: TopOnRewardAdTool) : ATRewardVideoExListener {

        override fun onAgainReward(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onAgainReward adInfo = $adInfo")
        }

        override fun onDeeplinkCallback(adInfo: ATAdInfo?, isSuccess: Boolean) {
            LogUtil.i(owner.tag, "onDeeplinkCallback adInfo = $adInfo, isSuccess = $isSuccess")
        }

        override fun onDownloadConfirm(context: Context?, adInfo: ATAdInfo?, info: ATNetworkConfirmInfo?) {
            LogUtil.i(owner.tag, "onDownloadConfirm showId = ${adInfo?.showId} confirmInfo = $info")
        }

        /**
         * The reward arrives in its own callback, apart from the close, and is reported through
         * onUserReward.
         */
        override fun onReward(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onReward adInfo = $adInfo")
            owner.onUserReward()
        }

        /**
         * A replay click is counted like a normal click, and a replay start goes through
         * handleAdShow, so impression and revenue are reported again.
         */
        override fun onRewardedVideoAdAgainPlayClicked(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdAgainPlayClicked adInfo = $adInfo")
            owner.onAdClick()
        }

        override fun onRewardedVideoAdAgainPlayEnd(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdAgainPlayEnd adInfo = $adInfo")
        }

        override fun onRewardedVideoAdAgainPlayFailed(error: AdError?, adInfo: ATAdInfo?) {
            LogUtil.e(owner.tag, "onRewardedVideoAdAgainPlayFailed showId = ${adInfo?.showId}")
            owner.onAdShowError(error?.code,error?.desc)
        }

        override fun onRewardedVideoAdAgainPlayStart(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdAgainPlayStart adInfo = $adInfo")
            owner.handleAdShow(adInfo)
        }

        /**
         * Reports the close, then reloads at once with the current activity, which may be null.
         */
        override fun onRewardedVideoAdClosed(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdClosed adInfo = $adInfo, closeListener = ${owner.adCloseListener}")
            owner.onAdClose()
            owner.loadAd(NormalLibSdk.getActivity())
        }

        /**
         * Reports the error first, then hands retrying to loadAdWhenError in the base class.
         */
        override fun onRewardedVideoAdFailed(error: AdError?) {
            LogUtil.e(owner.tag, "onRewardedVideoAdFailed error = ${error?.fullErrorInfo}")
            owner.onAdLoadError(error?.code,error?.desc)
            owner.loadAdWhenError()
        }

        /**
         * This callback carries no ad info, so the top cached ad is read through checkAdStatus; if
         * that is null, parseAdInfo clears the network fields and revenue becomes 0.0.
         */
        override fun onRewardedVideoAdLoaded() {
            val adStatusInfo = owner.ad.checkAdStatus()
            val topAdInfo = adStatusInfo?.atTopAdInfo
            owner.parseAdInfo(topAdInfo)
            LogUtil.i(owner.tag, "onRewardedVideoAdLoaded adNetwork = ${owner.adNetwork}, thirdPartyAdId = ${owner.thirdPartyAdId}," +
                    " revenue = ${owner.curRevenue}, adInfo = $topAdInfo")
            owner.onAdLoaded()
        }

        override fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdPlayClicked adInfo = $adInfo")
            owner.onAdClick()
        }

        override fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdPlayEnd adInfo = $adInfo")
        }

        override fun onRewardedVideoAdPlayFailed(error: AdError?, adInfo: ATAdInfo?) {
            LogUtil.e(owner.tag, "onRewardedVideoAdPlayFailed  error = ${error?.fullErrorInfo}, adInfo = $adInfo")
            owner.onAdShowError(error?.code,error?.desc)
            owner.loadAd(NormalLibSdk.getActivity())
        }

        override fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo?) {
            LogUtil.i(owner.tag, "onRewardedVideoAdPlayStart adInfo = $adInfo")
            owner.handleAdShow(adInfo)
        }
    }

    /**
     * The order matters: parseAdInfo runs first, so the fallback show id already contains the new
     * thirdPartyAdId.
     */
    private fun handleAdShow(adInfo: ATAdInfo?) {
        parseAdInfo(adInfo)
        onAdShow(adInfo?.showId ?: "null showId(thirdPartyAdId:${thirdPartyAdId})")
        TopOnAdUtil.sendAdRevenue(adInfo)
    }

    /**
     * A null ATAdInfo or a null publisherRevenue gives curRevenue 0.0, never null; the network
     * name and placement id become null.
     */
    private fun parseAdInfo(ti: ATAdInfo?) {
        adNetwork = ti?.networkName
        thirdPartyAdId = ti?.networkPlacementId
        val revenue = ti?.publisherRevenue
        curRevenue = revenue ?: 0.0
    }

    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig2("TOPON", "reward")
        // Seconds are turned into milliseconds, so a lazyInitSecond of 3 waits 3000 ms; with the
        // switch off, no load is ever scheduled here.
        if (mediationConfig.isSwitchOn){
            val lazyInitSecond = mediationConfig.lazyInitSecond
            LogUtil.e(tag,"延迟 $lazyInitSecond s加载广告")
            TaskManager.execTaskOnUIThreadDelay(
                {
                    // Prefer the current activity, fall back to the application context
                    val ac = NormalLibSdk.getActivity() ?: BaseLibApp.getAppContext()
                    loadAd(ac)
                },
                lazyInitSecond*1000L)
        }else{
            LogUtil.e(tag,"mediationConfig配置关闭，不请求")
        }

    }
    /**
     * The switch is read on every call, so turning it off also stops the reloads that follow a
     * close or a playback failure.
     */
    override fun loadAd(context: Context?) {
        val mediationConfig = MediationConfigMgr.getMediationConfig2("TOPON", "reward")
        if (!mediationConfig.isSwitchOn){
            LogUtil.e(tag,"mediationConfig配置关闭，不请求")
            return
        }
        // super.loadAd runs before the isLoading check and before forceLoad is cleared, so it
        // still sees the value set by resetErrorAndLoad.
        super.loadAd(context)
        val isLoading = isLoading
        LogUtil.i(tag, "loadAd isLoading = $isLoading")
        if (isLoading)
            return
        // forceLoad is cleared only when a new request is actually issued.
        forceLoad = false
        onAdRequest()
        ad.load(context)
    }

    override fun resetErrorAndLoad(context: Context?) {
        LogUtil.i(tag, "resetErrorAndLoad")
        // Setting forceLoad before calling loadAd makes the flag true while super.loadAd runs.
        forceLoad = true
        loadAd(context)
    }

    /**
     * Refreshes network, placement id and revenue from the top cached ad without starting a load.
     */
    override fun retrieveAdInfo() {
        val adStatusInfo = ad.checkAdStatus()
        val topAdInfo = adStatusInfo?.atTopAdInfo
        parseAdInfo(topAdInfo)
    }

    override fun showAd(entrance: String, closeListener: RewardAdCloseListener?, activity: Activity?, viewGroup: ViewGroup?) {
        // The base showAd runs even when activity is null; only the SDK show call is skipped.
        super.showAd(entrance, closeListener, activity, viewGroup)
        LogUtil.i(tag, "showAd activity = ${activity?.javaClass?.simpleName}, closeListener = $closeListener")

        if (activity == null) {
            return
        }
        // Shows only an ad that is already cached, and onAdPreShow is reported before ad.show.
        if (!checkIsAdReadyNoLoad())
            return
        onAdPreShow()
        ad.show(activity)
    }
}
