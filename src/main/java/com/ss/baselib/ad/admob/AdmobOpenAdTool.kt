/*
 * Loads, caches and shows a single AdMob app-open ad, reporting each stage to the base ad tool, an
 * optional IOpenAdListener and OpenAdManager. Loading starts from the constructor through
 * delayLoad, is skipped when the mediation switch is off, and stops once the stored show count
 * reaches 10 or failed retries run out. showAd resolves an activity on the UI thread and hands it
 * to showLoadedAd, which shows the cached ad or, if none is cached, starts a load instead. After
 * the ad is dismissed or fails to show, the cached ad is cleared and a new load begins, so one ad
 * is held at a time.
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
import com.google.android.gms.ads.appopen.AppOpenAd
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.common.interf.IOpenAdListener
import com.ss.baselib.ad.statistic.AdEntranceConfig
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.ad.openad.OpenAdManager
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.module.ad.admob.Action

/**
 * Admob openAd
 */
class AdmobOpenAdTool(private val adUnitId: String) : BaseAdTool("Admob", "open", "admob_open") {
    /**
     * The cached ad, set on a successful load and cleared after it is dismissed or fails to show;
     * non-null means it is ready.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Counts consecutive load failures seen while the network is up; reset to 0 by a successful
     * load or by resetErrorAndLoad.
     */
    private var errorRetryTimes = 0
    var adListener: IOpenAdListener? = null

    private var paidEventListener: OnPaidEventListener?

    /**
     * Utility method to check if ad exists.
     */
    private val hasLoadedAd: Boolean
        get() = appOpenAd != null

    /**
     * 每天的展示次数在10次以内，否则不加载
     */
    private val isWithinDailyLimit: Boolean
        get() {
            // The stored count is raised by one on each successful show, so loading stops once it
            // reaches 10.
            return SharedPreferencesDataManager.getInstance().getAdmobOpenAdTimes() < 10
        }

    /**
     * Constructor.
     */
    init {
        entrance = AdEntranceConfig.openAdEntrance()
        setAdRefreshParam(true, 3600000L)
        adNetwork = "admob"
        // Attached to every loaded ad so that paid events report revenue in currency units, for
        // example 2500 micros becomes 0.0025.
        paidEventListener = OnPaidEventListener { adValue ->
            curRevenue = adValue.valueMicros / 1_000_000.0
            LogUtil.e(tag, "onPaidEvent:" + curRevenue + ", currencyCode:" + adValue.currencyCode + ", precisionType:" + adValue.precisionType + ", thirdPartyAdId:" + thirdPartyAdId)
            onUploadRevenue(curRevenue)
            AdMobAdUtil.sendAdRevenue(adValue, appOpenAd)
        }
        // Schedules the first load, so creating the tool is enough to start a request when the
        // mediation switch is on.
        delayLoad()
    }

    private fun showLoadedAd(activity: Activity, action: Action) {
        // Set at 118 before show is called and cleared at 165 when a new request starts, so
        // repeated calls cannot show the ad twice.
        if (isShowing) {
            LogUtil.d(tag, "The app open ad is already showing.")
            return
        }

        // If the app open ad is already loaded, show it. Otherwise,
        // request and load it.
        if (!hasLoadedAd) {
            LogUtil.d(tag, "The app open ad is not ready yet.")
            // With no cached ad the caller's action runs at once, and the load only prepares an ad
            // for a later call.
            action.execute()
            loadAd(activity)
            return
        }
        onAdPreShow()

        appOpenAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                super.onAdClicked()
                LogUtil.d(tag, "onOpenAdClicked")
                onAdClick()
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                LogUtil.d(tag, "Ad dismissed fullscreen content.")
                // The ad is cleared before loadAd at 97, because loadAd returns early while an ad
                // is cached.
                appOpenAd = null
                action.execute()
                onAdClose()
                adListener?.onAdClose("Admob")
                loadAd(activity)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                LogUtil.d(tag, adError.message)
                appOpenAd = null
                action.execute()
                onAdShowError(adError.code.toString(), adError.message)
                loadAd(activity)
                adListener?.onAdShow("Admob", false)
            }

            override fun onAdShowedFullScreenContent() {
                LogUtil.d(tag, "Ad showed fullscreen content.")
                // Stores the show time and, at 115, raises the count that isWithinDailyLimit
                // reads.
                SharedPreferencesDataManager.getInstance().putLong("key_open_ad_show_time", System.currentTimeMillis())
                onAdShow(thirdPartyAdId)
                adListener?.onAdShow("Admob", true)
                SharedPreferencesDataManager.getInstance().addAdmobOpenAdTimes()
            }
        }
        setShowing(true)
        LogUtil.d(tag, "show ad")
        TaskManager.execTaskOnUIThread {
            appOpenAd?.show(activity)
        }
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return appOpenAd != null
    }

    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (mediationConfig.isSwitchOn) {
            val lazyInitSecond = mediationConfig.lazyInitSecond
            LogUtil.e(tag, "延迟 $lazyInitSecond s加载广告")
            // Loads with the application context after the configured delay, for example 5 seconds
            // becomes 5000 ms.
            TaskManager.execTaskOnUIThreadDelay({ loadAd(BaseLibApp.getAppContext()) }, lazyInitSecond * 1000L)
        } else {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
        }
    }

    override fun loadAd(context: Context?) {
        val config = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (!config.isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        LogUtil.d(tag, "loadAd")
        // Skips a request while one is in flight, while an ad is already cached, or when there is
        // no context.
        if (isLoading || hasLoadedAd || context == null) {
            return
        }

        if (!isWithinDailyLimit) {
            LogUtil.i(tag, "loadAd: ------ stop, admob openAd show too much today")
            loadError = true
            // Only the daily-limit stop notifies the listener; the retry stop below sets loadError
            // silently.
            adListener?.onAdLoaded("Admob", false)
            return
        }

        // Each failure raises the count before loading again, so after the first request fails,
        // retries happen at counts 1, 2, 3 and 4, and the fifth failure reaches the check with a
        // count of 4 and stops: five requests in total.
        if (errorRetryTimes > RETRY_TIMES) {
            LogUtil.i(tag, "loadAd: ------ stop, error too much.  errorRetryTimes = $errorRetryTimes")
            loadError = true
            return
        }

        loadError = false
        setShowing(false)
        onAdRequest()
        AppOpenAd.load(context, adUnitId, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                LogUtil.d(tag, loadAdError.message)
                onAdLoadError(loadAdError.code.toString(), loadAdError.message)
                OpenAdManager.INSTANCE.hasLoadAdEnd("admob_open", false)
                adListener?.onAdLoaded("Admob", false)
                // Without a network, no retry happens and the count is left unchanged.
                if (AppUtils.isNetworkAvailable()) {
                    errorRetryTimes++
                    LogUtil.i(tag, "loadAd: ------   errorRetryTimes = $errorRetryTimes")
                    // The retry calls loadAd again, so it goes through the switch, daily-limit and
                    // retry checks again.
                    loadAd(BaseLibApp.getAppContext())
                }
            }

            override fun onAdLoaded(ad: AppOpenAd) {
                LogUtil.d(tag, "onAdLoaded. revenue = $curRevenue")
                // The revenue listener has to be attached to each new ad object, since it belongs
                // to the ad and not to this tool.
                ad.onPaidEventListener = paidEventListener
                errorRetryTimes = 0
                appOpenAd = ad
                adNetwork = AdMobAdUtil.getStatAdNetworkName(ad.responseInfo)
                thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(ad.responseInfo)
                this@AdmobOpenAdTool.onAdLoaded()
                OpenAdManager.INSTANCE.hasLoadAdEnd("admob_open", true)
                adListener?.onAdLoaded("Admob", true)
            }
        })
    }

    /**
     * Clears the failure count so that a tool stopped by retries can make requests again.
     */
    override fun resetErrorAndLoad(context: Context?) {
        errorRetryTimes = 0
        loadAd(context)
    }

    /**
     * Reads the network name and third-party id again from the cached ad's response info; without
     * a cached ad, nothing changes.
     */
    override fun retrieveAdInfo() {
        appOpenAd?.let {
            adNetwork = AdMobAdUtil.getStatAdNetworkName(it.responseInfo)
            thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(it.responseInfo)
        }
    }

    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, adCloseListener, activity, container)
        // The base showAd runs first, even when the switch is off.
        if (!MediationConfigMgr.getMediationConfig2(adPlatform, adType).isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不展示")
            return
        }
        LogUtil.d(tag, "onMoveToForeground")
        TaskManager.execTaskOnUIThread {
            // Falls back to the activity returned by NormalLibSdk.getUnityActivity; if both are
            // null, the show is dropped with only a log line.
            val curActivity = activity ?: NormalLibSdk.getUnityActivity()
            if (curActivity == null) {
                LogUtil.e(tag, "showAd error: activity is null")
                return@execTaskOnUIThread
            }
            // The action given here only logs, so dismissal and failure end the flow through the
            // adListener callbacks.
            showLoadedAd(curActivity, object : Action {
                override fun execute() {
                    LogUtil.d(tag, "onShowAdComplete")
                }
            })
        }
    }

    companion object {
        // Utility variables.
        private const val RETRY_TIMES = 3 //最大重试次数
    }
}
