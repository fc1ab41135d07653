/*
 * Loads, holds and shows one AdMob interstitial for the given ad unit id, and reports each
 * lifecycle step through the BaseAdTool hooks. Construction sets the entrance, the refresh
 * interval and the paid listener, then schedules a first load after the mediation config's delay.
 * A successful load stores the ad and attaches the shared paid listener. showAd attaches the
 * full-screen callback and hands the ad to an activity. Dismissal or a failed show clears the
 * stored ad and requests a new one, so at most one ad is held at a time, and every load first
 * checks the mediation switch.
 */
package com.ss.baselib.ad.admob

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.safedk.android.internal.special.SpecialsBridge
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.ad.statistic.AdEntranceConfig
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * admob 插屏广告
 */
class AdmobInterAdTool(private val adId: String) : BaseAdTool(
    "Admob",
    "inter",
    "admob_inter"
) {

    /**
     * Null means no ad is ready; set on load success, cleared on dismiss, show failure, load
     * failure and destroy.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Created once and assigned to every loaded ad, so revenue from each one reaches
     * onPaidEventReceived.
     */
    private var paidEventListener: OnPaidEventListener? = null

    init {
        entrance = AdEntranceConfig.getInterEntrance()
        // Runs after the entrance is set, and creates the paid listener before any load is
        // scheduled, so the first loaded ad already gets it.
        setupRefreshAndPaidListener()
    }

    /**
     * Lazy, so one callback object is built on first show and reused for every later ad.
     */
    private val adListenerLazy by lazy {
        object : FullScreenContentCallback() {
            override fun onAdClicked() {
                super.onAdClicked()
                LogUtil.i(tag, "onAdClicked")
                this@AdmobInterAdTool.onAdClick()
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                LogUtil.i(tag, "onAdDismissedFullScreenContent")
                interstitialAd = null
                this@AdmobInterAdTool.onAdClose()
                // Reloads at once to keep an ad ready for the next show; loadAd returns early if
                // the SDK has no current activity.
                loadAd(NormalLibSdk.getActivity())
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                super.onAdFailedToShowFullScreenContent(error)
                LogUtil.e(tag, "onAdFailedToShowFullScreenContent error = $error")
                interstitialAd = null
                this@AdmobInterAdTool.onAdShowError(error.code.toString(), error.message)
                // Same reload path as dismissal, after the show error is reported.
                loadAd(NormalLibSdk.getActivity())
            }

            override fun onAdImpression() {
                super.onAdImpression()
                LogUtil.i(tag, "onAdImpression")
                // The impression, not onAdShowedFullScreenContent, counts as the show for
                // reporting, with the id read at load time.
                this@AdmobInterAdTool.onAdShow(thirdPartyAdId)
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                LogUtil.i(tag, "onAdShowedFullScreenContent")
            }
        }
    }

    private fun getAdListener() = adListenerLazy

    private fun setupRefreshAndPaidListener() {
        // 60 * 60 * 1000 ms is one hour.
        setAdRefreshParam(true, 60 * 60 * 1000L)

        paidEventListener = OnPaidEventListener { adValue ->
            this@AdmobInterAdTool.onPaidEventReceived(adValue)
        }
        delayLoad()
    }

    private fun onPaidEventReceived(adValue: AdValue) {
        // valueMicros is in millionths of the currency unit, so 1500 becomes 0.0015.
        curRevenue = adValue.valueMicros / 1_000_000.0

        LogUtil.i(
            "admob_open", "onPaidEvent:" + curRevenue +
                    ", currencyCode:" + adValue.currencyCode +
                    ", precisionType:" + adValue.precisionType +
                    ", thirdPartyAdId:" + thirdPartyAdId
        )

        // Revenue goes to the base reporting hook first, then to AdMobAdUtil together with the
        // currently stored ad.
        onUploadRevenue(curRevenue)

        AdMobAdUtil.sendAdRevenue(adValue, interstitialAd)
    }


    override fun checkIsAdReadyNoLoad(): Boolean {
        return interstitialAd != null
    }

    override fun delayLoad() {
        val config = MediationConfigMgr.getMediationConfig2(adPlatform, adType)

        if (config.isSwitchOn()) {
            val lazyInitSecond = config.lazyInitSecond
            LogUtil.i(tag, "延迟 ${lazyInitSecond} s加载广告")
            // lazyInitSecond is in seconds, so a value of 5 becomes a 5000 ms delay on the UI
            // thread.
            TaskManager.execTaskOnUIThreadDelay({
                loadAd(NormalLibSdk.getActivity())
            }, lazyInitSecond * 1000L)
        } else {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
        }
    }

    override fun destroy() {
        super.destroy()
        mHadReward = false
        interstitialAd = null
    }

    override fun loadAd(context: Context?) {
        super.loadAd(context)
        // The base loadAd still runs with a null context before this return.
        if (context == null) return

        val mediationConfig = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (!mediationConfig.isSwitchOn()) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        // Reported only after the switch check passes, so attempts with the switch off produce no
        // request event.
        onAdRequest()

        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(context, adId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogUtil.e(tag, "Ad failed to load : $adError")
                this@AdmobInterAdTool.onAdLoadError(adError.code.toString(), adError.message)
                interstitialAd = null
                // Called after the ad is cleared, so readiness checks report false meanwhile.
                loadAdWhenError()
            }

            override fun onAdLoaded(ad: InterstitialAd) {
                LogUtil.i(tag, "广告加载成功 $ad")
                // The listener is attached before the ad is stored, so no paid event of this ad is
                // missed.
                ad.onPaidEventListener = paidEventListener
                interstitialAd = ad

                // Read here so later impression and revenue reports carry them; retrieveAdInfo
                // re-reads them from the stored ad.
                adNetwork = AdMobAdUtil.getStatAdNetworkName(ad.responseInfo)
                thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(ad.responseInfo)

                this@AdmobInterAdTool.onAdLoaded()
            }
        })
    }

    override fun resetErrorAndLoad(context: Context?) {
        destroy()
        loadAd()
    }

    override fun retrieveAdInfo() {
        interstitialAd?.let {
            adNetwork = AdMobAdUtil.getStatAdNetworkName(it.responseInfo)
            thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(it.responseInfo)
        }
    }

    override fun showAd(entrance: String, listener: RewardAdCloseListener?, activity: Activity?, group: ViewGroup?) {
        super.showAd(entrance, listener, activity, group)
        // An explicit activity wins; otherwise the SDK's current activity is used.
        val targetActivity = activity ?: NormalLibSdk.getActivity()
        if (targetActivity == null) {
            LogUtil.e(tag, "showAd error, 当前没有能用于展示广告的Activity")
            return
        }
        if (interstitialAd == null) {
            LogUtil.e(tag, "showAd error, 广告还没加载到")
            return
        }

        // Fires only after both the activity and ad checks pass.
        onAdPreShow()
        interstitialAd?.let {
            // Set just before showing so this ad's dismissal and failure events reach the shared
            // callback.
            it.fullScreenContentCallback = getAdListener()
            SpecialsBridge.interstitialAdShow(it, targetActivity)
        }
    }
}
