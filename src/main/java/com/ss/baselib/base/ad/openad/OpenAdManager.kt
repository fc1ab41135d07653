/*
 * Decides when to show an app-open ad on cold and hot starts, and which ad network supplies it.
 * AdMob comes first while it is ready and under its show cap; otherwise the choice goes to
 * OtherOpenAdTool. Load results come in through hasLoadAdEnd, which updates readiness and, during
 * the cold-start phase, tells openAdListener that an ad is ready. The single shared instance
 * observes the process lifecycle: onStop marks a trip to the background, and the next onResume
 * shows a hot-start ad unless that is disabled or intercepted. endLaunchActivity ends the cold
 * phase and drops the listener.
 */
package com.ss.baselib.base.ad.openad

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.admob.AdMobAdUtil
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * 开屏广告处理类
 */
class OpenAdManager : DefaultLifecycleObserver {
    private val TAG = "OpenAdManager"

    /**
     * Set only by hasLoadAdEnd for the "admob_open" tag, and cleared by showAdEnd once an AdMob
     * show ends or fails.
     */
    private var isAdmobReady = false
    /**
     * Stays true until endLaunchActivity. While it is true, checkColdOpenAd and hasLoadAdEnd may
     * notify the listener.
     */
    private var isColdStart = true
    private var isShowingAdmobCold = false

    /**
     * Set by startShowAdInLaunch so that showAdAtMainPage skips its delayed cold attempt.
     */
    var hasShowAdAtLaunchPage = false

    /**
     * Set in onStop when the counter reaches zero or below, and consumed by the next hot onResume.
     */
    private var shouldShowHotSplash = false
    /**
     * Skips exactly one hot onResume and then resets itself.
     */
    private var interceptHotSplashOnce = false
    /**
     * False until the first onResume, so the first resume never shows a hot ad.
     */
    private var isHotStart = false
    private var activityCount = 0
    private var hotSplashEnable = false

    /**
     * 广告回调
     */
    var openAdListener: OpenAdListener? = null

    companion object {
        const val ERROR_RETRY_MAX = 3

        // admob开屏广告最多展示次数
        const val ADMOB_MAX_TIMES = 10

        const val HOT_START = "hot_start"
        const val COLD_START = "cold_start"

        @JvmStatic
        val INSTANCE: OpenAdManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            OpenAdManager()
        }
    }

    init {
        // LifecycleRegistry brings a new observer up to the current state. If the instance is
        // created while the app is already resumed, onStart and onResume run right away, which
        // sets the counter to 1 and isHotStart to true.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        hotSplashEnable = true
    }

    /**
     * 优先看admob的开屏广告是否可用，不可用则选其他开屏广告
     */
    private fun getAdShowType(): String {
        // 最多展示10次
        return if (isAdmobReady && SharedPreferencesDataManager.getInstance().getAdmobOpenAdTimes() < ADMOB_MAX_TIMES) {
            "admob_open"
        } else {
            // Example: AdMob is ready but the stored count is 10. Since 10 < 10 is false, the
            // choice falls through to the other networks.
            OtherOpenAdTool.instance.getAdShowType()
        }
    }

    /**
     * 第一次进入首页显示广告
     */
    fun showAdAtMainPage() {
        if (hasShowAdAtLaunchPage) {
            LogUtil.i(TAG, "showAdAtMainPage - showColdOpenAd $hasShowAdAtLaunchPage")
            return
        }
        // The one-second delay runs showColdOpenAd on the UI thread. hasShowAdAtLaunchPage is not
        // checked again when the task runs.
        TaskManager.execTaskOnUIThreadDelay({
            LogUtil.i(TAG, "showAdAtMainPage - showColdOpenAd")
            showColdOpenAd()
        }, 1000L)
    }

    private fun showColdOpenAd() {
        showOpenAd(COLD_START)
    }

    private fun showHotOpenAd() {
        showOpenAd(HOT_START)
    }

    /**
     * isAdmob 用于区分是否为admob的广告，是且加载成功时回调广告已就绪
     */
    fun checkColdOpenAd(isAdmob: Boolean, isSuccess: Boolean) {
        // Once endLaunchActivity has run, AdMob load results no longer reach any listener.
        if (!isColdStart) return

        if (isAdmob && isSuccess && openAdListener != null
            && SharedPreferencesDataManager.getInstance()
                .getAdmobOpenAdTimes() < ADMOB_MAX_TIMES
        ) {
            // 刚好加载的是admob广告，反馈广告加载成功
            isShowingAdmobCold = true
            openAdListener?.onAdReady(true)
        }
    }

    fun closeOpenAd(tag: String) {
        LogUtil.i(TAG, "closeOpenAd: ------------111")

        // Readiness is cleared before the listener hears about the close, so the listener sees
        // state that is already reset.
        showAdEnd(tag, true)

        openAdListener?.onAdClose(true)
    }

    fun disableHotSplash() {
        if (!hotSplashEnable) return
        LogUtil.d(TAG, "disableHotSplash")
        hotSplashEnable = false
    }

    fun enableHotSplash() {
        if (hotSplashEnable) return
        LogUtil.d(TAG, "enableHotSplash")
        hotSplashEnable = true
    }

    fun endLaunchActivity() {
        isColdStart = false
        openAdListener = null
    }

    fun hasLoadAdEnd(tag: String, isSuccess: Boolean) {
        LogUtil.i(TAG, "hasLoadAdEnd: ----------tag = $tag --- isSuccess = $isSuccess")

        // 返回的是admob开屏广告加载成功的回调
        if (tag == "admob_open") {
            // A failed load also clears readiness. This keeps AdMob from being chosen with no ad
            // loaded.
            isAdmobReady = isSuccess

            checkColdOpenAd(true, isSuccess)

            return
        }

        val isAdReady = OtherOpenAdTool.instance.hasLoadAdEnd(tag, isSuccess)

        // admob是否有错误
        val admobOpenAdTool = AdMobAdUtil.getAdTool("open")
        // A missing AdMob tool counts as an error, which lets the other networks report readiness.
        val isHaveError = admobOpenAdTool?.isLoadError ?: true
        // The other networks only notify while AdMob has failed, so a working AdMob keeps priority
        // during the cold start.
        if (isColdStart && isHaveError && isAdReady && openAdListener != null) {
            // 展示其它广告：有错才能更新
            openAdListener?.onAdReady(OtherOpenAdTool.instance.hasAdReady())
        }
    }

    fun interceptHotSplashOnce() {
        interceptHotSplashOnce = true
    }

    /**
     * 开屏广告有加载好
     */
    fun isAdReady(): Boolean {
        return isAdmobReady || OtherOpenAdTool.instance.hasAdReady()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        LogUtil.e(TAG, "onResume")
        if (isHotStart) {
            if (!hotSplashEnable) {
                LogUtil.e(TAG, "hotSplash is disable")
                return
            }
            if (interceptHotSplashOnce) {
                LogUtil.e(TAG, "onResume interceptHotSplashOnce")
                // The intercept check runs before shouldShowHotSplash. A resume with no trip to
                // the background therefore still uses up the interception.
                interceptHotSplashOnce = false
                return
            }

            LogUtil.d(TAG, "onResume shouldShowHotSplash = $shouldShowHotSplash")
            if (!shouldShowHotSplash) {
                return
            }

            LogUtil.d(TAG, "onResume showHotOpenAd")
            // The flag is cleared without waiting for the delayed show. A show that fails is not
            // retried until the app goes to the background again.
            TaskManager.execTaskOnUIThreadDelay({ showHotOpenAd() }, 200)

            shouldShowHotSplash = false
        } else {
            // 第一次
            LogUtil.d(TAG, "onResume --first start -------- ")
            isHotStart = true
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        activityCount++
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // At zero or below, the next resume counts as a return from the background.
        activityCount--
        if (activityCount <= 0) {
            // app进入后台
            shouldShowHotSplash = true
            LogUtil.e(TAG, "app into background")
        }
    }

    fun showAdEnd(tag: String, isSuccess: Boolean) {
        if (tag == "admob_open") {
            isAdmobReady = false
        } else {
            // 其它渠道
            OtherOpenAdTool.instance.showAdEnd(tag)
        }
    }

    /**
     * @return 是否有展示开屏广告
     */
    fun showOpenAd(entrance: String): Boolean {
        // With nothing ready, the three networks each get an error reset and a reload. The
        // entrance is then reported as "default_open" and no ad is shown.
        if (!isAdReady()) {
            LogUtil.i(TAG, "showOpenAd: ------ don't have ready ad")

            val activity = NormalLibSdk.getActivity()
            // admob
            val admobOpenAdTool = AdMobAdUtil.getAdTool("open")
            admobOpenAdTool?.resetErrorAndLoad(activity)

            ApplovinAdUtil.resetErrorAndLoad("open", activity)

            BigoAdUtil.resetErrorAndLoad("open", activity)

            AdStatisticsReporter.reportOpenAdType(entrance, "default_open")
            return false
        }

        // 当前反激励视频、插屏、开屏是否有展示
        if (AdUtil.isShowingAd("open")
            || AdUtil.isShowingAd("reward")
            || AdUtil.isShowingAd("inter")
        ) {
            LogUtil.i(TAG, "showOpenAd: ------ isShowing now,  open ad can‘t show repeated")
            return false
        }

        val adShowType = getAdShowType()
        if (adShowType == "admob_open") {
            AdStatisticsReporter.reportOpenAdType(entrance, "admob_open")

            LogUtil.i(TAG, "showOpenAd: ------ admob")
            val admobOpenAdTool = AdMobAdUtil.getAdTool("open")
            admobOpenAdTool?.showAd(entrance, null, NormalLibSdk.getActivity())
            return true
        }

        // Whether an ad was shown is left to OtherOpenAdTool for non-AdMob types.
        return OtherOpenAdTool.instance.showOpenAd(entrance, adShowType)
    }

    fun showOpenAdResult(tag: String, isSuccess: Boolean) {
        // Only failure is handled here. After a successful show, readiness stays until closeOpenAd
        // runs.
        if (!isSuccess) {
            showAdEnd(tag, false)

            LogUtil.i(TAG, "closeOpenAd: ------------false")
            openAdListener?.onAdClose(false)
        }

        LogUtil.i(TAG, "showOpenAdResult: ---- isSuccess = $isSuccess")
    }

    fun startShowAdInLaunch() {
        // This is set before the show is attempted, so showAdAtMainPage stays suppressed even when
        // no ad is ready.
        hasShowAdAtLaunchPage = true

        LogUtil.i(TAG, "startShowAdInLaunch - showColdOpenAd")
        showColdOpenAd()
    }

}
