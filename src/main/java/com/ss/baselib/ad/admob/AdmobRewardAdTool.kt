/*
 * Wraps the Google Mobile Ads rewarded format for one ad unit id and feeds load, show, click,
 * close, reward and revenue events into the BaseAdTool hooks. Construction sets the entrance,
 * turns on refresh checking and schedules a first load. loadAd keeps a successful result in
 * rewardedAd. showAd needs both a loaded ad and an activity, and attaches the shared full-screen
 * callback. A dismiss or a show failure clears the ad and starts a new load, so only one ad is
 * held at a time.
 */
package com.ss.baselib.ad.admob

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.safedk.android.internal.special.SpecialsBridge
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.ad.statistic.AdEntranceConfig
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * 激励广告
 */
class AdmobRewardAdTool(
    private val adId: String
) : BaseAdTool("Admob", "reward", "admob_reward") {

    /** 广告对象 */
    private var rewardedAd: RewardedAd? = null

    /**
     * Built lazily on first show, then reused for every ad this tool shows.
     */
    private val adListener: FullScreenContentCallback by lazy {
        object : FullScreenContentCallback() {

            override fun onAdClicked() {
                super.onAdClicked()
                LogUtil.i(tag, "onAdClicked")
                onAdClick()
            }

            /**
             * The ad is cleared before onAdClose, so close handlers see checkIsAdReadyNoLoad as
             * false. If NormalLibSdk has no current activity, the reload returns without a
             * request.
             */
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                LogUtil.i(tag, "onAdDismissedFullScreenContent")
                rewardedAd = null
                onAdClose()
                loadAd(NormalLibSdk.getActivity())//继续加载新广告
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                LogUtil.e(tag, "onAdFailedToShowFullScreenContent error = $adError")
                rewardedAd = null
                onAdShowError(adError.code.toString(), adError.message)
                loadAd(NormalLibSdk.getActivity())
            }

            /**
             * The show is reported at impression, not in onAdShowedFullScreenContent, using the
             * thirdPartyAdId filled in at load.
             */
            override fun onAdImpression() {
                super.onAdImpression()
                LogUtil.i(tag, "onAdImpression")
                onAdShow(thirdPartyAdId)
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                LogUtil.i(tag, "onAdShowedFullScreenContent")
            }
        }
    }

    /**
     * Created once in initRefreshAndListeners and attached to each ad in onAdLoaded.
     */
    private var paidEventListener: OnPaidEventListener? = null

    init {
        this.entrance = AdEntranceConfig.rewardEntrance()
        initRefreshAndListeners()
    }

    private fun initRefreshAndListeners() {
        //默认开启自动刷新, 间隔1小时检查请求一次
        setAdRefreshParam(true, 60 * 60 * 1000L)
        paidEventListener = OnPaidEventListener {
            //广告收益回调
            curRevenue = it.valueMicros / 1_000_000.0
            LogUtil.e(
                "admob_open",
                "onPaidEvent:${curRevenue}, currencyCode:${it.currencyCode}, precisionType:${it.precisionType}, thirdPartyAdId:${thirdPartyAdId}"
            )

            //上报收益
            this@AdmobRewardAdTool.onUploadRevenue(curRevenue)
            //统计SDK上报广告收益
            AdMobAdUtil.sendAdRevenue(it, rewardedAd)
        }

        //首次加载广告
        delayLoad()
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return rewardedAd != null
    }

    /**
     * lazyInitSecond is scaled to milliseconds, so 5 gives a 5,000 ms delay on the UI thread. When
     * the switch is off nothing is scheduled, and no ad loads until loadAd is called again.
     */
    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig2("Admob", "reward")
        if (mediationConfig.isSwitchOn) {
            //通过配置决定要不要延迟加载
            val seconds = mediationConfig.lazyInitSecond
            LogUtil.i(tag, "延迟 $seconds s加载广告")
            TaskManager.execTaskOnUIThreadDelay(Runnable { loadAd(NormalLibSdk.getActivity()) }, seconds * 1000L)
        } else {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
        }
    }

    /**
     * Clears the reward flag and the held ad so the next load starts from an empty state.
     */
    override fun destroy() {
        super.destroy()
        mHadReward = false
        rewardedAd = null
    }

    /**
     * super.loadAd runs even when context is null. The config switch is checked again here because
     * it may have changed since delayLoad.
     */
    override fun loadAd(context: Context?) {
        super.loadAd(context)
        if (context == null) return

        val mediationConfig = MediationConfigMgr.getMediationConfig2("Admob", "reward")
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }

        // Reset on every request so revenue and source values from the previous ad are not
        // reported for the next one.
        curRevenue = 0.0
        adNetwork = null
        thirdPartyAdId = null
        onAdRequest()

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(context, adId, adRequest, object :
            RewardedAdLoadCallback() {
            // loadAdWhenError in the base class decides whether and when to try again.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                LogUtil.e(tag, "Ad failed to load : $loadAdError")
                this@AdmobRewardAdTool.onAdLoadError(loadAdError.code.toString(), loadAdError.message)
                rewardedAd = null
                rewardedAd = null

                //出错后尝试重新加载
                this@AdmobRewardAdTool.loadAdWhenError()
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                LogUtil.i(tag, "广告加载成功 $rewardedAd")
                // The revenue listener is attached before the ad is stored, so paid events from
                // this ad reach onUploadRevenue.
                rewardedAd.onPaidEventListener = paidEventListener
                this@AdmobRewardAdTool.rewardedAd = rewardedAd
                adNetwork = AdMobAdUtil.getStatAdNetworkName(rewardedAd.responseInfo)
                thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(rewardedAd.responseInfo)
                this@AdmobRewardAdTool.onAdLoaded()
            }
        })
    }

    override fun resetErrorAndLoad(context: Context?) {
        destroy()
        loadAd()
    }

    /**
     * Does nothing when no ad is held.
     */
    override fun retrieveAdInfo() {
        rewardedAd?.let {
            adNetwork = AdMobAdUtil.getStatAdNetworkName(it.responseInfo)
            thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(it.responseInfo)
        }
    }

    /**
     * super.showAd runs before the checks below, so it also runs on the early returns.
     */
    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, adCloseListener, activity, container)

        val activity = activity ?: NormalLibSdk.getActivity()
        if (activity == null) {
            LogUtil.e(tag, "showAd error, 当前没有能用于展示广告的Activity")
            return
        }
        if (rewardedAd == null) {
            LogUtil.e(tag, "showAd error, 广告还没加载到")
            return
        }

        // Reached only when an activity and a loaded ad both exist.
        onAdPreShow()
        rewardedAd?.apply {
            fullScreenContentCallback = adListener
            // The ad, the chosen activity and a reward listener are handed to
            // SpecialsBridge.rewardedAdShow. A reward is signalled through this listener,
            // separately from the close callback.
            SpecialsBridge.rewardedAdShow(
                this,
                activity,
                OnUserEarnedRewardListener {
                    LogUtil.i(tag, "onUserEarnedReward type = ${it.type}, amount = ${it.amount}")
                    onUserReward()
                })
        }
    }

}
