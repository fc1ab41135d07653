/*
 * Routes AdMob ad work by a type string ("reward", "open", "inter", "banner") to per-type IAdTool
 * instances. initSdk starts MobileAds, and only its completion callback sets the open-only flag
 * and has logInitStatus build the tools. Until that callback runs, getAdTool returns null, so
 * readiness checks report false and showAd reports the ad closed at once. When double banner is
 * enabled, two banner tools take turns under useBannerTool1: loadAnotherBanner switches the active
 * one, and hideBanner reloads it while destroying the other. The object also parses mediation
 * network names and forwards paid-event revenue to Firebase and Tenjin.
 */
package com.ss.baselib.ad.admob

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IAdTool
import com.ss.baselib.base.ad.common.interf.IAdUtil
import com.ss.baselib.base.firebase.FirebaseRevenueManager
import com.ss.baselib.tenjin.TenjinTracker
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import java.util.Locale

object AdMobAdUtil: IAdUtil {

    private const val TAG = "admob"

    /**
     * getAdId returns these unit ids in place of the configured ones whenever NormalLibSdk.debug
     * is true.
     */
    private const val TEST_INTER_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"

    private const val TEST_OPEN_AD_UNIT_ID = "ca-app-pub-3940256099942544/9257395921"

    private const val TEST_REWARD_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"

    private const val TEST_BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/9214589741"

    /**
     * Each tool stays null until logInitStatus creates it from a non-blank id. Creation is guarded
     * by a null check, so an existing tool is never replaced.
     */
    private var interAdTool: IAdTool? = null

    private var openAdTool: IAdTool? = null

    private var rewardAdTool: IAdTool? = null

    private var bannerAdTool: IAdTool? = null
    /**
     * A second banner built from the same unit id, with the extra "banner2" argument, used in turn
     * with bannerAdTool.
     */
    private var bannerAdTool2: IAdTool? = null

    /**
     * getStatAdNetworkName reduces any short adapter class name containing this substring to this
     * single label.
     */
    private const val ANYMIND = "anymind"

    /**
     * 获取广告ID，调试模式下使用测试ID
     */
    private fun getAdId(adType: String): String {
        // Any type other than the four listed yields an empty string, and logInitStatus then skips
        // creating a tool for it.
        return when (adType) {
            "reward" -> {
                if (NormalLibSdk.debug) {
                    TEST_REWARD_AD_UNIT_ID
                } else {
                    NormalLibSdk.getInitData().getAdmobRewardAdId()
                }
            }
            "open" -> {
                if (NormalLibSdk.debug) {
                    TEST_OPEN_AD_UNIT_ID
                } else {
                    NormalLibSdk.getInitData().getAdmobOpenAdId()
                }
            }
            "inter" -> {
                if (NormalLibSdk.debug) {
                    TEST_INTER_AD_UNIT_ID
                } else {
                    NormalLibSdk.getInitData().getAdmobInterAdId()
                }
            }
            "banner" -> {
                if (NormalLibSdk.debug) {
                    TEST_BANNER_AD_UNIT_ID
                } else {
                    NormalLibSdk.getInitData().getAdmobBannerAdId()
                }
            }
            else -> ""
        }
    }

    /**
     * 隐藏横幅：当前使用的横幅调用loadAdByDestroy，另一个直接销毁
     */
    private fun destroyBanners() {
        // The active slot comes from useBannerTool1 as last set by loadAnotherBanner.
        if (useBannerTool1) {
            bannerAdTool?.loadAdByDestroy("hide banner")
            bannerAdTool2?.destroy()
        } else {
            bannerAdTool?.destroy()
            bannerAdTool2?.loadAdByDestroy("hide banner")
        }
    }

    private fun logInitStatus(initializationStatus: InitializationStatus) {
        LogUtil.i(TAG, "Admob初始化完毕")
        // Per-adapter name, description and latency are logged only in debug mode.
        if (NormalLibSdk.debug) {
            val statusMap = initializationStatus.adapterStatusMap
            for (adapterClass in statusMap.keys) {
                val status = statusMap[adapterClass]
                val values = String.format(
                    "Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass,
                    status?.description,
                    status?.latency
                )
                LogUtil.d(TAG, values)
            }
        }
        // 创建Admob各广告类型
        val openAdId = getAdId("open")
        if (openAdId.isNotBlank() && openAdTool == null) {
            openAdTool = AdmobOpenAdTool(openAdId)
        }
        // In open-only mode the reward, inter and banner tools are not created, so getAdTool keeps
        // returning null for them.
        if (initOnlyOpenAd) {
            return
        }
        val rewardAdId = getAdId("reward")
        if (rewardAdId.isNotBlank() && rewardAdTool == null) {
            rewardAdTool = AdmobRewardAdTool(rewardAdId)
        }
        val interAdId = getAdId("inter")
        if (interAdId.isNotBlank() && interAdTool == null) {
            interAdTool = AdmobInterAdTool(interAdId)
        }
        val bannerAdId = getAdId("banner")
        LogUtil.i(TAG, "banner ad id: $bannerAdId")
        if (bannerAdId.isNotBlank() && bannerAdTool == null) {
            bannerAdTool = AdmobBannerAd(bannerAdId)
        }
        // Both banner tools share one unit id and differ only by the second constructor argument.
        if (bannerAdId.isNotBlank() && bannerAdTool2 == null) {
            bannerAdTool2 = AdmobBannerAd(bannerAdId, "banner2")
        }
    }

    /**
     * Selects the active banner tool. It starts on the first and changes only in
     * loadAnotherBanner.
     */
    private var useBannerTool1 = true

    /**
     * Written in the initialization callback just before logInitStatus reads it.
     */
    private var initOnlyOpenAd = false

    /**
     * 根据广告类型获取对应的广告工具
     * @param adType 广告类型
     */
    override fun getAdTool(adType: String): IAdTool? {

        return when (adType) {
            "reward" -> {
                rewardAdTool
            }
            "open" -> {
                openAdTool
            }
            "inter" -> {
                interAdTool
            }
            "banner" -> {
                // With double banner disabled, the first tool is returned whatever useBannerTool1
                // holds.
                if (NormalLibSdk.getInitData().isDoubleBannerEnabled()) {
                    if (useBannerTool1) {
                        bannerAdTool
                    } else {
                        bannerAdTool2
                    }
                } else {
                    bannerAdTool
                }
            }
            else -> null
        }
    }

    private fun logDebuggerResult(result: AdInspectorError?) {
        if (result != null) {
            LogUtil.e(TAG, "showDebugger error, error = $result")
        } else {
            LogUtil.i(TAG, "showDebugger success")
        }
    }


    /**
     * 初始化SDK
     * @param context 上下文
     * @param onlyInitOpenAd 是否只初始化开屏广告
     */
    override fun initSdk(context: Context, onlyInitOpenAd: Boolean) {
        LogUtil.i(TAG, "Admob 开始初始化")
        // Initializes with the application context from BaseLibApp. The flag is stored inside the
        // callback, so it holds this call's value when logInitStatus runs.
        MobileAds.initialize(BaseLibApp.getAppContext()) { initializationStatus ->
            initOnlyOpenAd = onlyInitOpenAd
            logInitStatus(initializationStatus)
        }
    }

    override fun delayLoad(adType: String) {
        val adTool = getAdTool(adType)
        // Does nothing if the tool for this type does not exist yet.
        adTool?.delayLoad()
    }

    override fun resetErrorAndLoad(adType: String, context: Context?) {
        val adTool = getAdTool(adType)
        adTool?.resetErrorAndLoad(context)
    }

    /**
     * False for unknown types and for any tool not created yet, including before initialization
     * completes.
     */
    override fun isAdReady(adType: String): Boolean {
        val adTool = getAdTool(adType)
        return adTool?.isAdReady() ?: false
    }

    override fun isShowingAd(adType: String): Boolean {
        val adTool = getAdTool(adType)
        return adTool?.isShowing() ?: false
    }

    override fun showDebugger(activity: Activity?) {
        if (activity != null) {
            MobileAds.openAdInspector(activity) { error ->
                logDebuggerResult(error)
            }
        } else {
            LogUtil.e(TAG, "showDebugger error, activity is null")
        }
    }

    override fun showAd(
        adType: String,
        entrance: String,
        listener: RewardAdCloseListener?
    ) {
        // Falls back to the activity NormalLibSdk currently reports. The next overload adds a null
        // container.
        showAd(adType, entrance, listener, NormalLibSdk.getActivity())
    }

    override fun showAd(
        adType: String,
        entrance: String,
        listener: RewardAdCloseListener?,
        activity: Activity?
    ) {
        showAd(
            adType,
            entrance,
            listener,
            activity,
            null
        )
    }

    override fun showAd(
        adType: String,
        entrance: String,
        listener: RewardAdCloseListener?,
        activity: Activity?,
        container: ViewGroup?
    ) {
        LogUtil.i(
            TAG,
            "showAd adType = $adType, entrance = $entrance, adCloseListener = $listener, activity = $activity, container = $container"
        )
        val adTool = getAdTool(adType)
        // Without a tool, the listener is told at once that the ad closed unshown, with 0 as the
        // second argument, so callers are not left waiting.
        if (adTool == null) {
            listener?.adClose(false, 0)
        } else {
            // Logs the current banner slot for every ad type, not just banners.
            LogUtil.i(
                "custom_banner",
                "showAdmobAd ${if (useBannerTool1) "banner1" else "banner2"}"
            )
            adTool.showAd(entrance, listener, activity, container)
        }
    }

    /**
     * 从广告响应信息中解析广告网络名称
     */

    fun getStatAdNetworkName(responseInfo: ResponseInfo?): String {
        val className = responseInfo?.mediationAdapterClassName

        // A null or blank adapter class name gives an empty string.
        return when {
            className.isNullOrBlank() -> ""
            else -> {
                val normalizedClassName = className.lowercase(Locale.ROOT)
                // For example, "com.google.ads.mediation.facebook.FacebookAdapter" lowercases and
                // splits into 6 parts, and groups[4] gives "facebook". Names with fewer than five
                // parts are returned whole, or as "anymind" if they contain it.
                val groups = normalizedClassName.split(".")

                val result = when {
                    groups.size < 5 -> {
                        when {
                            normalizedClassName.contains(ANYMIND) -> ANYMIND
                            else -> normalizedClassName
                        }
                    }

                    else -> {
                        when {
                            4 <= groups.lastIndex -> groups[4]
                            else -> ""
                        }
                    }
                }

                result
            }
        }
    }

    fun getThirdPartyAdId(responseInfo: ResponseInfo?): String? {
        // Null when the response or its loaded adapter info is absent.
        return responseInfo?.loadedAdapterResponseInfo?.adSourceId
    }

    fun sendAdRevenue(adValue: AdValue, ad: Any?) {
        // The adapter class name identifies the ad source. NativeAd and AdView responses are
        // nullable and fall back to "unknown", as does any other object.
        val adSourceData = when (ad) {
            is AppOpenAd -> ad.responseInfo.mediationAdapterClassName
            is NativeAd -> ad.responseInfo?.mediationAdapterClassName ?: "unknown"
            is InterstitialAd -> ad.responseInfo.mediationAdapterClassName
            is RewardedAd -> ad.responseInfo.mediationAdapterClassName
            is AdView -> ad.responseInfo?.mediationAdapterClassName ?: "unknown"
            else -> "unknown"
        }
        FirebaseRevenueManager.trackAdRevenue(
            "admob",
            adSourceData,
            "",
            "",
            adValue.precisionType.toString(),
            adValue.valueMicros / 1_000_000.0
        )
        // The raw AdValue and ad object are also passed to Tenjin unchanged.
        TenjinTracker.sendAdmobRevenue(adValue, ad)
    }

    fun hideBanner() {
        // Banner teardown is dispatched through TaskManager.execTaskOnUIThread rather than run on
        // the calling thread.
        TaskManager.execTaskOnUIThread {
            destroyBanners()
        }
    }

    /**
     * 加载另外一个横幅广告
     * @param currentAdTool 当前的横幅广告工具
     */
    fun loadAnotherBanner(currentAdTool: IAdTool) {
        // Passing the first tool makes the second active; any other tool selects the first. For
        // example, calling with bannerAdTool sets useBannerTool1 to false, and bannerAdTool2 is
        // then loaded.
        useBannerTool1 = currentAdTool != bannerAdTool
        LogUtil.i(
            "custom_banner",
            "loadAnotherAdmobBanner ${if (useBannerTool1) "banner1" else "banner2"}"
        )
        // The newly active banner loads into whatever activity NormalLibSdk currently reports.
        val activity = NormalLibSdk.getActivity()
        if (useBannerTool1) {
            bannerAdTool?.loadAd(activity)
        } else {
            bannerAdTool2?.loadAd(activity)
        }
    }
}
