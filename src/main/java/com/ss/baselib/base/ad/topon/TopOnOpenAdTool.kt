/*
 * Wraps a TopOn splash ad as an open-ad tool. The constructor builds the ATSplashAd, attaches
 * listeners and per-user extras, then schedules a delayed first load. SDK callbacks refresh the
 * network, placement and revenue fields, then call the BaseAdTool lifecycle hooks. The overridden
 * hooks also report load, show and close results to OpenAdManager under "topon_open". A failed
 * load triggers loadAdWhenError, and a dismissed ad starts preloading the next one.
 */
package com.ss.baselib.base.ad.topon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdSourceStatusListener
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import com.ss.baselib.BaseLibApp
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.ad.openad.OpenAdManager
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.topon.TopOnAdUtil
import java.util.HashMap

class TopOnOpenAdTool(adId: String) : BaseAdTool("TOPON", "open", "topon_open") {

    /**
     * Assigned once in init; the listener bodies read it only when the SDK calls back, by which
     * point it is set.
     */
    private val ad: ATSplashAd

    private val adListener = object : ATSplashAdListener {
        override fun onAdLoaded(timeOut: Boolean) {
            // onAdLoaded carries no ad info, so the top cached ad is queried; if the status is
            // null, the fields become null and revenue becomes 0.0.
            val atTopAdInfo = ad.checkAdStatus()?.atTopAdInfo
            updateAdInfo(atTopAdInfo)

            LogUtil.i(tag, "onAdLoaded isTimeout = $timeOut, adNetwork = $adNetwork, " +
                    "thirdPartyAdId = $thirdPartyAdId, curRevenue = $curRevenue, adInfo = $atTopAdInfo")
            onAdLoaded()

        }

        override fun onNoAdError(adError: AdError?) {
            LogUtil.e(tag, "onNoAdError error = ${adError?.fullErrorInfo}")
            // A missing error falls back to code "-2", which keeps it apart from the "-1" that
            // onAdLoadTimeout reports; the failure is then reported before loadAdWhenError runs.
            onAdLoadError(adError?.code ?: "-2", adError?.desc)

            //失败重试
            loadAdWhenError()
        }

        override fun onAdClick(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdClick adInfo = $adInfo")
            onAdClick()
        }

        override fun onAdDismiss(adInfo: ATAdInfo?, dmExtra: ATSplashAdExtraInfo?) {
            LogUtil.i(tag, "onAdDismiss adInfo = $adInfo")
            // Closing is reported first, then the next ad is requested with the current activity,
            // which may be null and is passed through as is.
            onAdClose()

            //预加载下一个广告
            loadAd(NormalLibSdk.getActivity())
        }

        override fun onAdLoadTimeout() {
            LogUtil.i(tag, "onAdLoadTimeout")
            // Reports a load error, which also tells OpenAdManager the load ended unsuccessfully,
            // but unlike onNoAdError it does not call loadAdWhenError.
            onAdLoadError("-1", "timeout")
        }

        override fun onAdShow(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdShow adInfo = $adInfo")
            updateAdInfo(adInfo)

            // thirdPartyAdId was just set by updateAdInfo, so a missing showId becomes, for
            // example, "null showId(thirdPartyAdId:123)".
            val showId = adInfo?.showId ?: "null showId(thirdPartyAdId:$thirdPartyAdId)"
            onAdShow(showId)

            TopOnAdUtil.instance.sendAdRevenue(adInfo)
        }
    }

    /**
     * Per-source bidding and loading events are only logged and change no state.
     */
    private val adSourceStatusListener = object : ATAdSourceStatusListener {
        override fun onAdSourceBiddingAttempt(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceBiddingAttempt adInfo = $adInfo")
        }

        override fun onAdSourceBiddingFilled(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceBiddingFilled adInfo = $adInfo")
        }

        override fun onAdSourceBiddingFail(adInfo: ATAdInfo?, adError: AdError?) {
            LogUtil.e(tag, "onAdSourceBiddingFail adInfo = $adInfo, error = ${adError?.fullErrorInfo}")
        }

        override fun onAdSourceAttempt(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceAttempt adInfo = $adInfo")
        }

        override fun onAdSourceLoadFilled(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "onAdSourceLoadFilled adInfo = $adInfo")
        }

        override fun onAdSourceLoadFail(adInfo: ATAdInfo?, adError: AdError?) {
            LogUtil.e(tag, "onAdSourceLoadFail adInfo = $adInfo, error = ${adError?.fullErrorInfo}")
        }
    }

    init {
        // The application context is used, so the ad object is not tied to any single activity.
        ad = ATSplashAd(BaseLibApp.getAppContext(), adId, adListener)
        ad.setAdSourceStatusListener(adSourceStatusListener)
        // These extras carry the stored UUID as user_id and the package name as user_custom_data.
        ad.setLocalExtra(HashMap<String, Any>().apply {
            put("user_id", SharedPreferencesDataManager.getInstance().getUUID())
            put("user_custom_data", BaseLibApp.getAppContext().packageName)
        })

        entrance = AdStatisticsReporter.getOpenAdEntrance()

        // Called last, so the listeners, extras and entrance are in place before any request can
        // start.
        delayLoad()
    }

    private fun updateAdInfo(adInfo: ATAdInfo?) {
        adNetwork = adInfo?.networkName
        thirdPartyAdId = adInfo?.networkPlacementId
        // Revenue falls back to 0.0 when the info or its publisherRevenue is null.
        curRevenue = adInfo?.publisherRevenue ?: 0.0
    }

    override fun retrieveAdInfo() {
        val atTopAdInfo = ad.checkAdStatus()?.atTopAdInfo
        updateAdInfo(atTopAdInfo)
    }

    override fun loadAd(context: Context?) {
        //配置开关
        val mediationConfig = MediationConfigMgr.getConfig("TOPON", "open")
        // The switch is checked before super.loadAd, so a disabled config skips the base
        // bookkeeping as well.
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(Companion.TAG, "mediationConfig配置关闭，不请求")
            return
        }

        super.loadAd(context)

        // The in-progress check comes after super.loadAd, so a second call while a load is running
        // still passes through the base class but sends no new request.
        val isAdLoading = isLoading()
        LogUtil.i(tag, "loadAd isLoading = $isAdLoading")
        if (isAdLoading) {
            return
        }
        // forceLoad is cleared only once a request actually goes out.
        forceLoad = false
        //记录请求广告
        onAdRequest()

        ad.loadAd()
    }

    override fun resetErrorAndLoad(context: Context?) {
        LogUtil.i(tag, "resetErrorAndLoad")
        // Set before loadAd, which clears it again when it sends a request.
        forceLoad = true
        loadAd(context)
    }

    override fun showAd(entrance: String, closeListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, closeListener, activity, container)
        LogUtil.i(tag, "showAd activity = ${activity?.javaClass?.simpleName}, closeListener = $closeListener")

        // Only debug builds reject a null container; other builds pass it to show unchanged.
        if (NormalLibSdk.debug && container == null) {
            LogUtil.e("admob_open", "TopOn Open Ad must show on container")
            throw IllegalArgumentException("TopOn Open Ad must show on container")
        }

        onAdPreShow()
        ad.show(activity, container)
    }

    override fun onAdLoadError(errorCode: String?, errorMsg: String?) {
        super.onAdLoadError(errorCode, errorMsg)

        // Every load error, timeouts included, is reported to the manager as a load that ended
        // with false.
        OpenAdManager.INSTANCE.hasLoadAdEnd("topon_open", false)
    }

    override fun onAdLoaded() {
        super.onAdLoaded()

        OpenAdManager.INSTANCE.hasLoadAdEnd("topon_open", true)
    }

    override fun onAdClose() {
        super.onAdClose()

        OpenAdManager.INSTANCE.closeOpenAd("topon_open")
    }

    override fun onAdShow(adValue: String?) {
        super.onAdShow(adValue)

        OpenAdManager.INSTANCE.showOpenAdResult("topon_open", true)
    }

    override fun onAdShowError(errorCode: String?, errorMsg: String?) {
        super.onAdShowError(errorCode, errorMsg)

        OpenAdManager.INSTANCE.showOpenAdResult("topon_open", false)
    }

    override fun delayLoad() {
        //延迟加载
        val mediationConfig = MediationConfigMgr.getConfig("TOPON", "open")
        if (mediationConfig.isSwitchOn) {
            // lazyInitSecond_2 is in seconds, so a value of 3 delays the load by 3000 ms on the UI
            // thread.
            val lazyInitSecond = mediationConfig.lazyInitSecond_2
            LogUtil.e(Companion.TAG, "延迟 $lazyInitSecond s加载广告")
            TaskManager.execTaskOnUIThreadDelay({loadAdOnUiThread()}, lazyInitSecond * 1000L)
        } else {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
        }
    }

    companion object {
        private const val TAG = "topon_open"

        /**
         * Tries the current activity first and falls back to the application context when there is
         * none.
         */
        private fun TopOnOpenAdTool.loadAdOnUiThread() {
            loadAd(NormalLibSdk.getActivity() ?: BaseLibApp.getAppContext())
        }
    }

}
