/*
 * Wraps one TopOn ATInterstitial for an ad id and feeds its callbacks into the BaseAdTool hooks.
 * Network, placement id and revenue are copied from ATAdInfo on load, on show and in
 * retrieveAdInfo. The first load waits lazyInitSecond_2 seconds and is skipped when the mediation
 * switch is off. The unit reloads after a close or a video error, and calls loadAdWhenError after
 * a load failure. A show needs an activity and a ready ad.
 */
package com.ss.baselib.ad.topon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.statistic.AdEntranceConfig
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * TopOn interstitial, built like TopOnRewardAdTool: loads after the configured delay, reloads
 * after each close and retries after a load error.
 */
internal class TopOnInterAdTool(adId: String) : BaseAdTool("TOPON", "inter", "topon_inter") {

    /**
     * Built with the application context, so the ad outlives any single activity; an activity is
     * only passed at show time.
     */
    private val ad: ATInterstitial = ATInterstitial(BaseLibApp.getAppContext(), adId)

    private val adListener = object : ATInterstitialListener {
        override fun onInterstitialAdLoaded() {
            // Takes the info of the top cached ad; when it is null, network, placement id and
            // revenue are cleared to null, null and 0.0.
            parseAdInfo(ad.checkAdStatus()?.atTopAdInfo)
            LogUtil.i(tag, "onInterstitialAdLoaded adNetwork = $adNetwork, revenue = $curRevenue")
            onAdLoaded()
        }

        override fun onInterstitialAdLoadFail(error: AdError?) {
            LogUtil.e(tag, "onInterstitialAdLoadFail error = ${error?.fullErrorInfo}")
            onAdLoadError(error?.code, error?.desc)
            loadAdWhenError()
        }

        override fun onInterstitialAdClicked(adInfo: ATAdInfo?) {
            onAdClick()
        }

        override fun onInterstitialAdShow(adInfo: ATAdInfo?) {
            parseAdInfo(adInfo)
            // Falls back to a text that includes thirdPartyAdId when TopOn gives no showId.
            onAdShow(adInfo?.showId ?: "null showId(thirdPartyAdId:$thirdPartyAdId)")
            TopOnAdUtil.sendAdRevenue(adInfo)
        }

        override fun onInterstitialAdClose(adInfo: ATAdInfo?) {
            onAdClose()
            // A closed interstitial starts the next request at once.
            loadAd(NormalLibSdk.getActivity())
        }

        override fun onInterstitialAdVideoError(error: AdError?) {
            onAdShowError(error?.code, error?.desc)
            // After a video error the unit also reloads, so a failed show leaves a fresh request
            // behind.
            loadAd(NormalLibSdk.getActivity())
        }
    }

    init {
        ad.setAdListener(adListener)
        // The user id and package name are set as local extras before the first load.
        ad.setLocalExtra(hashMapOf<String, Any>(
            "user_id" to SharedPreferencesDataManager.getInstance().getUUID(),
            "user_custom_data" to BaseLibApp.getAppContext().packageName
        ))
        entrance = AdEntranceConfig.getInterEntrance()
        // The first request is scheduled when the unit is created.
        delayLoad()
    }

    private fun parseAdInfo(adInfo: ATAdInfo?) {
        adNetwork = adInfo?.networkName
        thirdPartyAdId = adInfo?.networkPlacementId
        curRevenue = adInfo?.publisherRevenue ?: 0.0
    }

    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig("TOPON", "inter")
        if (mediationConfig.isSwitchOn) {
            // Uses lazyInitSecond_2, in seconds; for example, 5 becomes 5000 ms.
            val lazyInitSecond = mediationConfig.lazyInitSecond_2
            LogUtil.e(tag, "延迟 $lazyInitSecond s加载广告")
            TaskManager.execTaskOnUIThreadDelay({
                // Uses the application context when no activity is available.
                loadAd(NormalLibSdk.getActivity() ?: BaseLibApp.getAppContext())
            }, lazyInitSecond * 1000L)
        } else {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
        }
    }

    override fun loadAd(context: Context?) {
        // The switch is checked before super.loadAd, so when the switch is off, the base loadAd is
        // never reached.
        if (!MediationConfigMgr.getMediationConfig("TOPON", "inter").isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        super.loadAd(context)
        if (isLoading) {
            return
        }
        // Set by resetErrorAndLoad and cleared here once a request actually goes out.
        forceLoad = false
        onAdRequest()
        ad.load()
    }

    override fun resetErrorAndLoad(context: Context?) {
        forceLoad = true
        loadAd(context)
    }

    override fun retrieveAdInfo() {
        parseAdInfo(ad.checkAdStatus()?.atTopAdInfo)
    }

    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, adCloseListener, activity, container)
        val curActivity = activity ?: NormalLibSdk.getActivity()
        // A null activity or an ad that is not ready ends the show after a log line.
        if (curActivity == null || !checkIsAdReadyNoLoad()) {
            LogUtil.e(tag, "showAd error, activity = $curActivity, ready = ${checkIsAdReadyNoLoad()}")
            return
        }
        onAdPreShow()
        // Shows on the resolved activity, which is the caller's activity or else NormalLibSdk's
        // current one.
        ad.show(curActivity)
    }
}
