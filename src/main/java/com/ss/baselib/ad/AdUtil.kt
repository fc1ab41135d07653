/*
 * Routes banner, interstitial and rewarded ad requests between AdMob and the mediation platform
 * chosen by MediationRegistry, and keeps per-type show counts and the highest revenue in shared
 * preferences. Public entry points replace a null entrance with "unknown_entrance" and post the
 * work to the UI thread. There the *Now methods check the entrance config, prefer a ready AdMob
 * ad, report the chosen source to AdStatisticsReporter, and then show the ad or fall back. When an
 * interstitial or rewarded ad is not ready and the callback asks to wait, a loading dialog and a
 * countdown timer take over. Banner refresh is a main-looper Handler message that calls
 * showBannerAds again.
 */
package com.ss.baselib.ad

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.admob.AdMobAdUtil
import com.ss.baselib.ad.AdAnalytics
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IShowAdCallback
import com.ss.baselib.base.ad.mediation.MediationRegistry
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.ad.topon.TopOnAdUtil
import com.ss.baselib.appconfig.ActivityTracker
import com.ss.baselib.base.netConfig.AdConfigManager
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.DialogUtil
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.base.widget.dialog.LoadingDialog
import java.util.concurrent.CopyOnWriteArrayList

object AdUtil {
    /**
     * The single message kind mHandler handles; sendRefreshBannerMsg removes any pending one
     * before posting, so at most one refresh waits at a time.
     */
    private const val MSG_SHOW_REFRESH_BANNER = 1
    /**
     * Keys are built as prefix + "_" + adType, so the show count for "reward" is stored under
     * "key_ad_show_count__reward", with two underscores.
     */
    private const val KEY_AD_SHOW_COUNT_PREFIX = "key_ad_show_count_"
    private const val KEY_AD_HIGHEST_REVENUE_PREFIX = "key_ad_highest_revenue_"

    private const val KEY_FROM_UNITY = "key_from_unity"
    private const val KEY_ENTRANCE = "key_entrance"

    const val TAG = "AdUtil"
    const val TYPE_BANNER1 = "banner1"
    const val TYPE_BANNER2 = "banner2"

    /**
     * 监听广告展示和加载的回调
     */
    private val adEventListeners = CopyOnWriteArrayList<AdEventListener>()
    /**
     * Fan-out listener that forwards each ad event to every registered listener in
     * adEventListeners. Because the list is copy-on-write, a listener may add or remove listeners
     * while an event is being delivered without breaking the loop.
     */
    val globalAdEventListener = object : AdEventListener {
        override fun onAdLoad(adPlatform: String, adType: String) {
            for (listener in adEventListeners) {
                listener.onAdLoad(adPlatform, adType)
            }
        }

        override fun onAdClose(adPlatform: String, adType: String, isLoadedAndShow: Boolean) {
            for (listener in adEventListeners) {
                listener.onAdClose(adPlatform, adType, isLoadedAndShow)
            }
        }

        override fun onAdShow(adPlatform: String, adType: String, adRevenue: Double) {
            for (listener in adEventListeners) {
                listener.onAdShow(adPlatform, adType, adRevenue)
            }
            //显示次数增加
            if (adType == "reward" || adType == "inter") {
                // Only "reward" and "inter" shows are counted and checked for a new revenue high.
                // Banner and other types reach the listeners but leave the stored stats unchanged.
                adShowCountIncrease(adType)
                setHighestRevenue(adType, adRevenue)
                AdAnalytics.logAdShow(adType)
            }
        }


        override fun onAdClick(adPlatform: String, adType: String) {
            for (listener in adEventListeners) {
                listener.onAdClick(adPlatform, adType)
            }
        }
    }

    // 展示Banner
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the banner refresh it triggers starts on the UI thread.
        // showBannerAdsNow may post the next message, which forms the refresh loop.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_SHOW_REFRESH_BANNER) {
                val isFromUnity = msg.data.getBoolean(KEY_FROM_UNITY)
                var entrance = msg.data.getString(KEY_ENTRANCE)
                // sendRefreshBannerMsg can store a null entrance in the bundle, so the default is
                // applied here before showBannerAds.
                if (entrance == null) {
                    entrance = "unknown_entrance"
                }
                LogUtil.i("custom_banner", "================================================")
                showBannerAds(isFromUnity, entrance)
            }
        }
    }

    fun removeAdEventListener(adEventListener: AdEventListener) {
        adEventListeners.remove(adEventListener)
    }

    /**
     * Waits for a rewarded ad that was not ready, using an optional loading dialog and a
     * RewardAdCountDownTimer that polls about once a second for up to getWaitTime() milliseconds.
     */
    private fun rewardAdDelayLoading(activity: Activity, entrance: String, listener: RewardAdCloseListener?, adCallback: IShowAdCallback) {
        var adLoadingDialog: LoadingDialog? = null
        if (adCallback.shouldShowLoadingDlg()) {
            // Runs when the dialog is cancelled and reports adClose(false, 0), meaning no reward.
            val dialog = LoadingDialog(activity) {
                if (listener != null) {
                    listener.adClose(false, 0)
                }
            }
            adLoadingDialog = dialog
            // The dialog is shown on the UI thread. If the activity cannot show it,
            // showRewardLoadingDialog sends adClose instead, but the timer below is started either
            // way.
            TaskManager.execTaskOnUIThread { showRewardLoadingDialog(activity, dialog, listener) }
        }
        // The dialog is passed in, possibly null, so the timer can dismiss it once an ad shows or
        // the wait ends.
        val countDownTimer = RewardAdCountDownTimer(
            entrance, adCallback, adLoadingDialog, activity,
            listener, adCallback.getWaitTime()
        )
        countDownTimer.start()
    }

    private fun showRewardLoadingDialog(activity: Activity?, adLoadingDialog: LoadingDialog, listener: RewardAdCloseListener?) {
        if (DialogUtil.isShouldShow(activity)) {
            adLoadingDialog.show()
        } else if (listener != null) {
            listener.adClose(false, 0)
        }
    }

    /**
     * Revenue is stored as a Float and read back as a Double, so precision is lost. For example,
     * 0.1 reads back as about 0.10000000149, and a later 0.1 does not replace it because it is not
     * strictly greater.
     */
    private fun setHighestRevenue(adType: String, revenue: Double) {
        val highestRevenue = getHighestRevenue(adType)
        if (revenue > highestRevenue) {
            SharedPreferencesDataManager.getInstance().putFloat(
                KEY_AD_HIGHEST_REVENUE_PREFIX + "_" + adType,
                revenue.toFloat()
            )
            LogUtil.i(TAG, "$adType highestRevenue updated to $revenue")
        }
    }

    /**
     * curEntrance has its default applied and is used for the config check and reports. entrance
     * is the raw value and is passed on when the next refresh is scheduled.
     */
    private fun showBannerAdsNow(curEntrance: String, isFromUnity: Boolean, entrance: String?) {
        val isConfigOpen = AdConfigManager.getInstance().isConfigOpen(curEntrance)
        if (!isConfigOpen) {
            return
        }
        //展示Banner
        val activity = if (isFromUnity) {
            NormalLibSdk.getAndroidActivity()
        } else {
            ActivityTracker.getInstance().getCurrentActivity()
        }
        // If no activity is found, adContainer stays null and the platform show calls below still
        // receive that null.
        var adContainer: ViewGroup? = null
        val rootView =
            if (activity == null) null else activity.findViewById<View>(android.R.id.content) as ViewGroup?
        if (rootView != null) {
            // The container is looked up by tag so repeated refreshes reuse one FrameLayout
            // instead of stacking a new one each time.
            adContainer = rootView.findViewWithTag("banner_ad_container")
            if (adContainer == null) {
                // 如果不存在，动态创建一个 FrameLayout 作为 AdView 的容器
                val adContainerParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The container is full width with wrapped height, pinned to the bottom of the
                // content view.
                adContainerParams.gravity = Gravity.BOTTOM
                adContainer = FrameLayout(activity!!)
                adContainer.setTag("banner_ad_container")
                rootView.addView(adContainer, adContainerParams)
            }
        }
        LogUtil.i("custom_banner", "开始展示Banner activity = " + activity + ", adContainer = " + adContainer)

        //判断是否存在可用的ADMOB
        if (AdMobAdUtil.isAdReady("banner")) {
            // A ready AdMob banner wins and returns early, so it does not report a mediation
            // source or schedule a refresh from this method.
            LogUtil.i("custom_banner", "展示Admob Banner")
            AdStatisticsReporter.reportEntranceWithResult(curEntrance, "admob_banner")
            AdMobAdUtil.showAd("banner", curEntrance, null, activity, adContainer)
            return
        }
        // The first item of the pair is the default flag and the second is the platform name that
        // the branches below compare against.
        val selectAdPlatform = MediationRegistry.selectAdPlatform("banner")
        val isDefault = selectAdPlatform.first
        val adPlatform = selectAdPlatform.second
        // isDefault is checked first, so a default selection is reported as "default_banner"
        // whatever the platform name is.
        when {
            isDefault -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "default_banner")
            }

            "MAX" == adPlatform -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "mobpub_media_banner")
            }

            "Bigo" == adPlatform -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "bigo_banner")
            }

            else -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "topon_banner")
            }
        }

        //开始刷新Banner
        if (isDefault) {
            // 使用默认Banner
            if (NormalLibSdk.getInitData().isBannerAutoRefreshEnabled) {
                // Only the default path schedules the next refresh, and only when auto-refresh is
                // enabled in the init data. That message calls showBannerAds again 30 seconds
                // later, which keeps the loop going.
                sendRefreshBannerMsg(true, entrance)
            }
        }
        // Only the exact names "MAX", "Bigo" and "TOPON" lead to a show call.
        if ("MAX" == adPlatform) {
            ApplovinAdUtil.showAdInContainer("banner", curEntrance, null, activity, adContainer)
        } else if ("Bigo" == adPlatform) {
            BigoAdUtil.showAd("banner", curEntrance, null, activity, adContainer)
        } else if ("TOPON" == adPlatform) {
            TopOnAdUtil.showAd("banner", curEntrance, null, activity, adContainer)
        }
    }

    /**
     * Shows an interstitial on the current activity. Each path ends in one of four ways: an AdMob
     * show, a platform show, a timed wait through interAdDelayLoading, or adClose(false, 0).
     */
    private fun showInterAdNow(curEntrance: String, listener: RewardAdCloseListener?, iShowAdCallback: IShowAdCallback?) {
        val activity = ActivityTracker.getInstance().getCurrentActivity()
        // With no activity or a closed entrance config, the listener hears adClose(false, 0) right
        // away and nothing is reported.
        if (activity == null || !AdConfigManager.getInstance().isConfigOpen(curEntrance)) {
            if (listener != null) {
                listener.adClose(false, 0)
            }
            return
        }
        //判断是否存在可用的ADMOB
        if (AdMobAdUtil.isAdReady("inter")) {
            // AdMob interstitials take priority over the mediation choice. The third report
            // argument is false here and null on the mediation paths.
            AdStatisticsReporter.reportEntranceWithResult(curEntrance, "admob_inter", false)
            AdMobAdUtil.showAd("inter", curEntrance, listener)
            return
        }
        // Reports the selected source first, then checks whether that platform's ad tool exists
        // and whether it is ready.
        val selectAdPlatform = MediationRegistry.selectAdPlatform("inter")
        val isDefault = selectAdPlatform.first
        val adPlatform = selectAdPlatform.second
        LogUtil.d("applovin_inter", "showInterAD select adPlatform = $adPlatform, isDefault = $isDefault")
        when {
            isDefault -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "default_inter", null)
            }

            "MAX" == adPlatform -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "mobpub_media_screen", null)
            }

            "Bigo" == adPlatform -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "bigo_inter", null)
            }

            else -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "topon_inter", null)
            }
        }
        // Every mediation branch follows the same pattern. A ready tool shows the ad. A tool that
        // is not ready leads to a wait when needWaitAdLoad() is true, and to adClose otherwise.
        if ("MAX" == adPlatform) {
            val applovinInter = ApplovinAdUtil.getAdTool("inter")
            if (applovinInter != null) {
                if (applovinInter.isAdReady) {
                    ApplovinAdUtil.showAdOnActivity("inter", curEntrance, listener, activity)
                } else {
                    //广告未加载
                    if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                        //延时展示广告
                        interAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                    } else {
                        if (listener != null) {
                            listener.adClose(false, 0)
                        }
                    }
                }
            } else {
                // With no tool yet, the ad unit is initialised so it can start loading, and then
                // the method waits or closes in the same way as the not-ready case.
                ApplovinAdUtil.initAdUnit(false)
                if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                    //延时展示广告
                    interAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                } else {
                    if (listener != null) {
                        listener.adClose(false, 0)
                    }
                }
            }
        } else if ("Bigo" == adPlatform) {
            val bigoInter = BigoAdUtil.getAdTool("inter")
            if (bigoInter != null) {
                if (bigoInter.isAdReady) {
                    BigoAdUtil.showAd("inter", curEntrance, listener, activity)
                } else {
                    //广告未加载
                    if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                        //延时展示广告
                        interAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                    } else {
                        if (listener != null) {
                            listener.adClose(false, 0)
                        }
                    }
                }
            } else {
                BigoAdUtil.initBigoAdUnit(false)
                if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                    //延时展示广告
                    interAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                } else {
                    if (listener != null) {
                        listener.adClose(false, 0)
                    }
                }
            }
        } else {
            // TopOn readiness is asked of TopOnAdUtil and not of the tool, unlike the MAX and Bigo
            // branches.
            if (TopOnAdUtil.getAdTool("inter") != null) {
                if (TopOnAdUtil.isAdReady("inter")) {
                    TopOnAdUtil.showAd("inter", curEntrance, listener, activity)
                } else {
                    if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                        interAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                    } else {
                        if (listener != null) {
                            listener.adClose(false, 0)
                        }
                    }
                }
            } else {
                TopOnAdUtil.initSdk(activity, false)
                if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                    //延时展示广告
                    interAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                } else {
                    if (listener != null) {
                        listener.adClose(false, 0)
                    }
                }
            }
        }
    }

    /**
     * The rewarded version of showInterAdNow, with the same guards and AdMob priority. Waiting
     * goes through rewardAdDelayLoading.
     */
    private fun showRewardAdNow(curEntrance: String, listener: RewardAdCloseListener?, iShowAdCallback: IShowAdCallback?) {
        val activity = ActivityTracker.getInstance().getCurrentActivity()
        if (activity == null || !AdConfigManager.getInstance().isConfigOpen(curEntrance)) {
            if (listener != null) {
                listener.adClose(false, 0)
            }
            return
        }
        //判断是否存在可用的ADMOB
        if (AdMobAdUtil.isAdReady("reward")) {
            AdStatisticsReporter.reportEntranceWithResult(curEntrance, "admob_reward", false)
            AdMobAdUtil.showAd("reward", curEntrance, listener)
            return
        }
        val selectAdPlatform = MediationRegistry.selectAdPlatform("reward")
        val isDefault = selectAdPlatform.first
        val finalAdPlatform = selectAdPlatform.second
        LogUtil.d("applovin_reward", "showRewardAD:select $finalAdPlatform, isDefault = $isDefault")
        // Readiness is checked here only for the report. The show decision below uses
        // checkIsAdReadyNoLoad on the tool.
        val isReady = when (finalAdPlatform) {
            "MAX" -> ApplovinAdUtil.isAdReady("reward")
            "Bigo" -> BigoAdUtil.isAdReady("reward")
            else -> TopOnAdUtil.isAdReady("reward")
        }
        // This is true when the ad was not ready at request time. For example, a MAX reward that
        // is not yet loaded reports "mobpub_media_reward" with true.
        val isLoadedAndShow = !isReady
        when {
            isDefault -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "default_reward", isLoadedAndShow)
            }

            "MAX" == finalAdPlatform -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "mobpub_media_reward", isLoadedAndShow)
            }

            "Bigo" == finalAdPlatform -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "bigo_reward", isLoadedAndShow)
            }

            else -> {
                AdStatisticsReporter.reportEntranceWithResult(curEntrance, "topon_reward", isLoadedAndShow)
            }
        }
        if ("MAX" == finalAdPlatform) {
            val applovinReward = ApplovinAdUtil.getAdTool("reward")
            if (applovinReward != null) {
                // Decides whether to show now, using checkIsAdReadyNoLoad instead of isAdReady.
                if (applovinReward.checkIsAdReadyNoLoad()) {
                    ApplovinAdUtil.showAd("reward", curEntrance, listener)
                } else {
                    //广告未加载
                    if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                        //延时展示广告
                        rewardAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                    } else {
                        if (listener != null) {
                            listener.adClose(false, 0)
                        }
                    }
                }
            } else {
                ApplovinAdUtil.initAdUnit(false)
                if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                    //延时展示广告
                    rewardAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                } else {
                    if (listener != null) {
                        listener.adClose(false, 0)
                    }
                }
            }
        } else if ("Bigo" == finalAdPlatform) {
            val bigoReward = BigoAdUtil.getAdTool("reward")
            if (bigoReward != null) {
                if (bigoReward.checkIsAdReadyNoLoad()) {
                    BigoAdUtil.showAd("reward", curEntrance, listener, activity)
                } else {
                    //广告未加载
                    if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                        //延时展示广告
                        rewardAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                    } else {
                        if (listener != null) {
                            listener.adClose(false, 0)
                        }
                    }
                }
            } else {
                BigoAdUtil.initBigoAdUnit(false)
                if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                    //延时展示广告
                    rewardAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                } else {
                    if (listener != null) {
                        listener.adClose(false, 0)
                    }
                }
            }
        } else {
            val adTool = TopOnAdUtil.getAdTool("reward")
            if (adTool != null) {
                if (adTool.checkIsAdReadyNoLoad()) {
                    // TopOn rewarded ads are shown through the tool itself, passing the current
                    // activity.
                    adTool.showAd(curEntrance, listener, activity)
                } else {
                    if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                        rewardAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                    } else {
                        if (listener != null) {
                            listener.adClose(false, 0)
                        }
                    }
                }
            } else {
                TopOnAdUtil.initSdk(activity, false)
                if (iShowAdCallback != null && iShowAdCallback.needWaitAdLoad()) {
                    //延时展示广告
                    rewardAdDelayLoading(activity, curEntrance, listener, iShowAdCallback)
                } else {
                    if (listener != null) {
                        listener.adClose(false, 0)
                    }
                }
            }
        }
    }

    /**
     * Called from globalAdEventListener.onAdShow. A stored count of 4 for "inter" becomes 5.
     */
    private fun adShowCountIncrease(adType: String) {
        var showCount = getAdShowCount(adType)
        showCount++
        SharedPreferencesDataManager.getInstance().putInt(KEY_AD_SHOW_COUNT_PREFIX + "_" + adType, showCount)
        LogUtil.i(TAG, "$adType showCount updated to $showCount")
    }

    private fun hideBannerNow() {
        // Stopping the refresh first keeps a pending message from showing a banner again after it
        // is hidden.
        stopBannerAutoRefresh()
        // The activity comes from NormalLibSdk here, while showBannerAdsNow uses ActivityTracker
        // when the request is not from Unity.
        val activity = NormalLibSdk.getAndroidActivity()

        //移除AdView的容器
        var adContainer: ViewGroup? = null
        val rootView =
            if (activity == null) null else activity.findViewById<View>(android.R.id.content) as ViewGroup?
        if (rootView != null) {
            adContainer = rootView.findViewWithTag("banner_ad_container")
        }
        if (adContainer != null) {
            adContainer.removeAllViews()
            // After the container is detached, each platform's own hide call still runs, whether
            // or not a container was found.
            rootView?.removeView(adContainer)
        }

        //调用各个广告控制类的隐藏方法
        AdMobAdUtil.hideBanner()
        BigoAdUtil.hideBanner()
        ApplovinAdUtil.hideBannerAds()
        TopOnAdUtil.hideBannerOnUiThread()
    }

    /**
     * Formats with ten decimal places in the default locale, so 0.0012 becomes "0.0012000000", and
     * the decimal separator follows the locale. Because it is declared inside AdUtil, it can only
     * be called within AdUtil's scope.
     */
    fun Double.revenueToStr(): String {
        return String.format("%.10f", this)
    }

    /**
     * Interstitial counterpart of rewardAdDelayLoading, driven by an InterAdCountDownTimer that
     * lasts getWaitTime() milliseconds.
     */
    private fun interAdDelayLoading(
        activity: Activity, entrance: String, listener: RewardAdCloseListener?,
        adCallback: IShowAdCallback
    ) {
        var loadingDialog: LoadingDialog? = null
        if (adCallback.shouldShowLoadingDlg()) {
            // When a dialog is wanted but the activity cannot show one, this returns before the
            // timer is created. Nothing is shown and the listener gets adClose(false, 0).
            if (!DialogUtil.isShouldShow(activity)) {
                if (listener != null) {
                    listener.adClose(false, 0)
                }
                return
            }
            // Cancelling the dialog reports adClose(false, 0) to the listener.
            val dialog = LoadingDialog(activity) {
                if (listener != null) {
                    listener.adClose(false, 0)
                }
            }
            loadingDialog = dialog
            TaskManager.execTaskOnUIThread { showInterLoadingDialog(activity, dialog) }
        }
        // Created after the early return, so a timer runs only when no dialog was wanted or a
        // dialog could be shown.
        val countDownTimer: CountDownTimer = InterAdCountDownTimer(
            entrance, adCallback, loadingDialog, activity,
            listener, adCallback.getWaitTime()
        )
        countDownTimer.start()
    }

    /**
     * Unlike showRewardLoadingDialog, an activity that cannot show the dialog gets no adClose
     * here, because interAdDelayLoading has already checked for that case.
     */
    private fun showInterLoadingDialog(activity: Activity?, loadingDialog: LoadingDialog) {
        if (DialogUtil.isShouldShow(activity)) {
            loadingDialog.show()
        }
    }

    /**
     * Replaces any pending refresh with a new one carrying fromUnity and entrance in a Bundle.
     * handleMessage reads them back.
     */
    fun sendRefreshBannerMsg(fromUnity: Boolean, entrance: String?, delaySecond: Int = 30) {
        LogUtil.i("custom_banner", "开始倒计时刷新Banner delay:" + delaySecond + " s")
        //倒计时刷新
        mHandler.removeMessages(MSG_SHOW_REFRESH_BANNER)
        val message = mHandler.obtainMessage(MSG_SHOW_REFRESH_BANNER)
        val dataBundle = Bundle()
        dataBundle.putBoolean(KEY_FROM_UNITY, fromUnity)
        dataBundle.putString(KEY_ENTRANCE, entrance)
        message.data = dataBundle
        // The delay is converted to milliseconds, so the default 30 becomes 30000.
        mHandler.sendMessageDelayed(message, delaySecond * 1000L)
    }

    /**
     * 在某一个页面显示Banner
     */
    fun showBannerAds(fromUnity: Boolean, entrance: String?) {
        // The null default is applied for reports and the config check, while the raw entrance is
        // passed through as well for the next refresh message.
        var curEntrance = entrance
        if (curEntrance == null) {
            curEntrance = "unknown_entrance"
        }
        val finalCurEntrance = curEntrance
        TaskManager.execTaskOnUIThread { showBannerAdsNow(finalCurEntrance, fromUnity, entrance) }
    }

    fun showFullVideoAD(entrance: String?, listener: RewardAdCloseListener?, showAdCallback: IShowAdCallback?) {
        // A rapid repeat call returns silently, and the listener is not notified.
        if (AppUtils.isFastDoubleClick()) {
            return
        }
        var curEntrance = entrance
        if (curEntrance == null) {
            curEntrance = "unknown_entrance"
        }
        LogUtil.e("applovin_inter", "showInterAD: $curEntrance")
        val finalCurEntrance = curEntrance
        TaskManager.execTaskOnUIThread { showInterAdNow(finalCurEntrance, listener, showAdCallback) }
    }

    /**
     * Same flow as showFullVideoAD, ending in showRewardAdNow on the UI thread.
     */
    fun showRewardAD(
        isFromUnity: Boolean, entrance: String?, listener: RewardAdCloseListener?,
        showAdCallback: IShowAdCallback?
    ) {
        if (AppUtils.isFastDoubleClick()) {
            return
        }

        var curEntrance = entrance
        if (curEntrance == null) {
            curEntrance = "unknown_entrance"
        }
        val finalCurEntrance = curEntrance
        TaskManager.execTaskOnUIThread { showRewardAdNow(finalCurEntrance, listener, showAdCallback) }
    }

    /**
     * Starts the 30-second refresh loop only when the init data enables auto-refresh, and marks it
     * as coming from Unity.
     */
    fun startBannerAutoRefresh(entrance: String?) {
        if (NormalLibSdk.getInitData().isBannerAutoRefreshEnabled) {
            val curEntrance = entrance ?: "unknown_entrance"
            sendRefreshBannerMsg(true, curEntrance)
        } else {
            LogUtil.e("custom_banner", "配置了不干涉Banner自动刷新")
        }
    }

    /**
     * When auto-refresh is disabled, this does nothing, and any pending message is left in place.
     */
    fun stopBannerAutoRefresh() {
        if (NormalLibSdk.getInitData().isBannerAutoRefreshEnabled) {
            LogUtil.e("custom_banner", "Banner停止自动刷新")
            mHandler.removeMessages(MSG_SHOW_REFRESH_BANNER)
        }
    }

    /**
     * The contains check blocks duplicates, as judged by equals, so one listener is not called
     * twice per event.
     */
    fun addAdEventListener(adEventListener: AdEventListener) {
        if (adEventListeners.contains(adEventListener)) {
            return
        }
        adEventListeners.add(adEventListener)
    }

    /**
     * Asks the named platform's utility to delay loading of adType. "Admob" is handled here too,
     * and unknown names are only logged.
     */
    fun delayLoad(adPlatform: String, adType: String) {
        when (adPlatform) {
            "MAX" -> {
                ApplovinAdUtil.delayLoad(adType)
            }

            "Bigo" -> {
                BigoAdUtil.delayLoad(adType)
            }

            "Admob" -> {
                AdMobAdUtil.delayLoad(adType)
            }

            "TOPON" -> {
                TopOnAdUtil.delayLoad(adType)
            }

            else -> {
                LogUtil.e("applovin_inter", "delayLoad: adPlatform = $adPlatform")
            }
        }
    }

    /**
     * 获取广告展示次数
     */
    fun getAdShowCount(adType: String): Int {
        // Returns 0 when nothing has been stored for this type yet.
        return SharedPreferencesDataManager.getInstance().getInt(KEY_AD_SHOW_COUNT_PREFIX + "_" + adType, 0)
    }

    /**
     * 获取广告最高收入
     */
    fun getHighestRevenue(adType: String): Double {
        // Returns 0.0 before any revenue has been recorded, so the first show with positive
        // revenue always sets the high.
        return SharedPreferencesDataManager.getInstance().getFloat(KEY_AD_HIGHEST_REVENUE_PREFIX + "_" + adType, 0f)
            .toDouble()
    }

    /**
     * Posted to the UI thread because hideBannerNow changes the view tree.
     */
    fun hideBanner() {
        TaskManager.execTaskOnUIThread { hideBannerNow() }
    }

    fun init() {
        AdAnalytics.init()
    }

    /**
     * Initialises AdMob, Bigo, AppLovin and TopOn in that order, each with the same open-ad-only
     * flag.
     */
    fun initAdSdk(activity: Activity, onlyInitOpenAd: Boolean = false) {
        AdMobAdUtil.initSdk(activity, onlyInitOpenAd)
        BigoAdUtil.initBigoAdSdk(onlyInitOpenAd)
        ApplovinAdUtil.initSdk(activity, isOnlyOpen = onlyInitOpenAd)
        TopOnAdUtil.initSdk(activity, onlyInitOpenAd)
    }

    /**
     * 判断广告是否正在展示
     */
    fun isShowingAd(adType: String): Boolean {
        // Checks each platform in turn and stops at the first that reports a showing ad. AdMob is
        // asked only for "open". For "inter" and "reward", AppLovin, Bigo and TopOn are asked, and
        // any other type returns false.
        var isShowing: Boolean
        when (adType) {
            "open" -> {
                isShowing = AdMobAdUtil.isShowingAd(adType)
                if (!isShowing) { //AppLovin
                    isShowing = ApplovinAdUtil.isShowingAd(adType)
                }
                if (!isShowing) { //Bigo
                    isShowing = BigoAdUtil.isShowingAd(adType)
                }
                if (!isShowing) { //TopOn
                    isShowing = TopOnAdUtil.isShowingAd(adType)
                }
            }

            "inter" -> {
                isShowing = ApplovinAdUtil.isShowingAd(adType)
                if (!isShowing) { //Bigo
                    isShowing = BigoAdUtil.isShowingAd(adType)
                }
                if (!isShowing) { //TopOn
                    isShowing = TopOnAdUtil.isShowingAd(adType)
                }
            }

            "reward" -> {
                isShowing = ApplovinAdUtil.isShowingAd(adType)
                if (!isShowing) {
                    isShowing = BigoAdUtil.isShowingAd(adType)
                }
                if (!isShowing) {
                    isShowing = TopOnAdUtil.isShowingAd(adType)
                }
            }

            else -> isShowing = false
        }
        return isShowing
    }
}
