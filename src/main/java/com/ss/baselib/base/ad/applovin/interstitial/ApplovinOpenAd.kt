/*
 * Wraps one AppLovin MAX app-open ad unit. It builds the MaxAppOpenAd and loads it, either after a
 * configured delay or at once, shows it when it is ready, and reacts to the SDK's listener
 * callbacks. Loading and showing are gated by the "MAX"/"open" mediation config switch, which is
 * re-read on each attempt. The callbacks fill shared state (loaded ad, revenue, network name,
 * third-party placement id), and the statistics reports and IBidding getters read it. Closing,
 * display failure and load failure while the network is available each start another load, with
 * load failures counted toward a retry limit.
 */
package com.ss.baselib.base.ad.applovin.interstitial

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.sdk.AppLovinSdk
import com.ss.baselib.BaseLibApp
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.common.LoadAndShowBean
import com.ss.baselib.base.ad.common.interf.IBidding
import com.ss.baselib.base.ad.common.interf.IOpenAdListener
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.ad.openad.OpenAdManager
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * Construction runs createAd() with its default, so every new instance schedules a delayed first
 * load.
 */
class ApplovinOpenAd(val adUnitId: String) : MaxAdListener, IBidding {

    //当前加载广告单元
    private var appOpenAd: MaxAppOpenAd? = null

    //管理的展示和加载
    private var loadAndShowBean: LoadAndShowBean? = null

    //网络配置名
    private var adNetwork: String? = null
    /**
     * Placement id taken from the loaded ad and sent with adNetwork in the show, click and close
     * reports; destroy clears it.
     */
    private var thirdPartyAdId: String? = null

    //价值
    private var revenue = 0.0
    var listener: IOpenAdListener? = null

    //尝试启动的时机
    private var entrance: String = AdStatisticsReporter.getDefaultEntrance()
    /**
     * Last loaded ad. retrieveAdInfo reads its revenue, and it is nulled on hide, on destroy and
     * at the start of each new load.
     */
    private var maxAd: MaxAd? = null

    /**
     * Set by destroy so the next loadAd requests an ad even if the old one still reports ready;
     * loadAd clears it.
     */
    private var needReload = false
    /**
     * Counts load failures seen while the network is available. With an initial load and three
     * failed retries the value reaches 4, and loadAd then refuses until it is reset.
     */
    private var errorRetryTimes: Int = 0

    init {
        createAd()
    }


    /**
     * @param immediate 是否立即加载广告
     */
    fun createAd(immediate: Boolean = false) {
        // Without an application context nothing is created, and appOpenAd keeps whatever it held
        // before.
        var context = BaseLibApp.getAppContext() ?: return
        // A fresh bean replaces the previous one, so the loading and showing flags start over for
        // the new ad object.
        loadAndShowBean = LoadAndShowBean("applovin_open")

        val maxAppOpenAd = MaxAppOpenAd(adUnitId, context)
        maxAppOpenAd.setListener(this)
        // This listener only logs; the stored revenue comes from onAdLoaded instead.
        maxAppOpenAd.setRevenueListener { ad ->
            LogUtil.i("applovin_open", "onAdRevenuePaid: revenue = ${ad.revenue}")
        }
        appOpenAd = maxAppOpenAd

        if (!immediate) {
            delayLoad()
        } else {
            loadAd()
        }
    }

    /**
     * Returns readiness as it was before any load and, when not ready, starts a load as a side
     * effect, so a later call may succeed.
     */
    override fun isAdReady(): Boolean {
        var result = checkIsAdReadyNoLoad()
        if (!result) {
            loadAd()
        }
        return result
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return appOpenAd?.isReady ?: false
    }

    fun delayLoad() {
        var config = MediationConfigMgr.getMediationConfig2("MAX", "open")
        //不支持
        if (!config.isSwitchOn) {
            LogUtil.e("applovin_open", "mediationConfig配置关闭，不请求")
            return
        }
        // Value in seconds, e.g. 5 becomes a 5000 ms delay on the UI thread.
        var delay = config.lazyInitSecond_2
        LogUtil.e("applovin_open", "延迟 $delay s加载广告")
        TaskManager.execTaskOnUIThreadDelay({
            loadAd()
        }, delay * 1000L)
    }

    /**
     * Brings revenue back in line with the loaded ad's value; with no loaded ad, revenue becomes
     * 0.0.
     */
    override fun retrieveAdInfo() {
        var currentAd = maxAd
        var reRevenue = currentAd?.revenue ?: 0.0
        if (reRevenue.compareTo(revenue) != 0) {
            LogUtil.e("applovin_open", "修正广告价值为：$reRevenue")
            revenue = reRevenue
        }
    }

    /**
     * Releases the SDK ad and clears per-ad state without creating a replacement; a new object
     * only exists after createAd runs.
     */
    override fun destroy() {
        appOpenAd?.destroy()
        loadAndShowBean?.isShowing = false

        revenue = 0.0
        adNetwork = null
        thirdPartyAdId = null
        maxAd = null

        needReload = true
        errorRetryTimes = 0
    }

    /**
     * Order matters: destroy first, then store the entrance so the new request is reported under
     * it, then create and load at once instead of after the config delay.
     */
    override fun loadAdByDestroy(entrance: String) {
        destroy()
        //重新赋值
        this.entrance = entrance
        LogUtil.d("applovin_open", "reloadAd")
        this.createAd(true)
    }


    override fun isShowing(): Boolean {
        return loadAndShowBean?.isShowing ?: false
    }

    override fun getStatisticAdType(): String {
        return "mobpub_media_open"
    }

    override fun getNetwork(): String {
        return adNetwork ?: ""
    }

    override fun getRevenue(): Double {
        return revenue
    }


    /*方法**/

    fun loadAd() {
        var config = MediationConfigMgr.getMediationConfig2("MAX", "open")
        //不支持
        if (!config.isSwitchOn) {
            LogUtil.e("applovin_open", "mediationConfig配置关闭，不请求")
            return
        }

        if (errorRetryTimes > 3) {
            LogUtil.i("ApplovinOpenAdTool", "loadAd: ------ stop, error too much.   errorRetryTimes = $errorRetryTimes")
            return
        }
        LogUtil.d("applovin_open", "loadAd")
        //adready && needreload true.意味着需要loadad
        if (checkIsAdReadyNoLoad() && !needReload) {
            LogUtil.e("applovin_open", "ad is ready, no load")
            return
        }

        needReload = false

        loadAndShowBean?.isShowing = false
        loadAndShowBean?.isLoading = true

        //重置参数
        revenue = 0.0
        maxAd = null
        LogUtil.d("applovin_open", "is not ready loadAd")
        // The request is reported before the SDK call, so failed loads still have a matching
        // request record.
        AdStatisticsReporter.reportRequest(entrance, statisticAdType, null)
        appOpenAd?.loadAd()
    }

    /**
     * 展示，需要考虑广告开关
     *
     */
    fun showAdIfReady(entrance: String) {
        this.entrance = entrance
        showReadyAd()
    }

    private fun showReadyAd() {
        // Returns silently, without loading, if there is no ad object, no context or an
        // uninitialized SDK.
        if (appOpenAd == null) return

        var context = BaseLibApp.getAppContext() ?: return
        var applovinSdk = AppLovinSdk.getInstance(context)
        if (!applovinSdk.isInitialized) return

        if (checkIsAdReadyNoLoad()) {
            var mediationConfig = MediationConfigMgr.getMediationConfig2("MAX", "open")

            if (!mediationConfig.isSwitchOn) {
                LogUtil.e("applovin_open", "mediationConfig配置关闭，不展示")
                return
            }
            // The global show event fires before the SDK show call, which is posted to the UI
            // thread with the entrance as its placement.
            AdUtil.globalAdEventListener.onAdShow("MAX", "open")
            loadAndShowBean?.isShowing = true
            TaskManager.execTaskOnUIThread {
                appOpenAd?.showAd(entrance)
            }
        } else {
            // Nothing is shown this time; the call only starts a load for a later attempt.
            loadAd()
        }
    }





    //Max listener
    //点击
    override fun onAdClicked(ad: MaxAd) {
        LogUtil.d("applovin_open", "onOpenAdClicked")
        AdStatisticsReporter.reportClick(entrance, statisticAdType, adNetwork, thirdPartyAdId)
        AdUtil.globalAdEventListener.onAdClick("MAX", "open")
    }

    //展示失败
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        LogUtil.e("applovin_open", "onOpenAdDisplayFailed")
        // Reloads first, then clears the showing flag and reports the failure to the listener and
        // statistics.
        loadAd()
        loadAndShowBean?.isShowing = false
        listener?.onAdShow("MAX", false)
        AdStatisticsReporter.reportShowFail(entrance, statisticAdType, adNetwork, thirdPartyAdId)
    }

    //展示
    override fun onAdDisplayed(ad: MaxAd) {
        LogUtil.e("applovin_open", "onAdDisplayed:$adNetwork")
        // Records when an open ad was last shown, in shared preferences.
        SharedPreferencesDataManager.getInstance().putLong("key_open_ad_show_time", System.currentTimeMillis())
        AdStatisticsReporter.reportShow(entrance, statisticAdType, adNetwork, thirdPartyAdId, ad.revenue)
        listener?.onAdShow("MAX", true)
        ApplovinAdUtil.addAdRevenue2Firebase(ad)
        AdUtil.globalAdEventListener.onAdShow("MAX", "open", ad.revenue)
    }

    //展示关闭
    override fun onAdHidden(ad: MaxAd) {
        LogUtil.e("applovin_open", "onOpenAdHidden")
        AdStatisticsReporter.reportClose(entrance, statisticAdType, adNetwork, thirdPartyAdId)
        loadAndShowBean?.isShowing = false
        // Cleared so retrieveAdInfo gives 0.0 until the next load; the final loadAd call requests
        // the next ad.
        maxAd = null
        listener?.onAdClose("MAX")
        AdUtil.globalAdEventListener.onAdClose("MAX", "open", false)
        loadAd()
    }

    //加载失败
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        LogUtil.e("applovin_open", "onAdLoadFailed:errorCode:${error.code}, ${error.message}")
        AdStatisticsReporter.reportLoadFail(entrance, statisticAdType, error.code.toString() + "_" + error.message)
        OpenAdManager.INSTANCE.hasLoadAdEnd("applovin_open", false)
        listener?.onAdLoaded("MAX", false)

        // Offline failures neither increment the counter nor retry.
        if (AppUtils.isNetworkAvailable()) {
            errorRetryTimes++
            LogUtil.i("ApplovinOpenAdTool", "loadAd: ------   errorRetryTimes = $errorRetryTimes")
            loadAd()
        }
    }

    //加载
    override fun onAdLoaded(ad: MaxAd) {
        maxAd = ad
        adNetwork = ApplovinAdUtil.getStatAdNetworkName(ad.networkName)
        thirdPartyAdId = ApplovinAdUtil.getThirdPartyAdPlacementId(ad)
        thirdPartyAdId = ApplovinAdUtil.getThirdPartyAdPlacementId(ad)
        revenue = ad.revenue

        LogUtil.d("applovin_open", "onAdLoaded: adNetwork:$adNetwork; thirdPartyAdPlacementId:$thirdPartyAdId; revenue:$revenue")

        AdStatisticsReporter.reportLoaded(entrance, statisticAdType, adNetwork, thirdPartyAdId, revenue)
        OpenAdManager.INSTANCE.hasLoadAdEnd("applovin_open", true)
        listener?.onAdLoaded("MAX", true)
        // A successful load resets the failure count, so retries are available again after later
        // errors.
        errorRetryTimes = 0
    }

    /**
     * Clears the retry limit so loading can resume after loadAd has stopped.
     */
    fun resetErrorAndLoad() {
        errorRetryTimes = 0
        loadAd()
    }
}
