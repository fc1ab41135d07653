/*
 * Wraps the AppLovin MAX SDK in a process-wide singleton that starts the SDK, builds one tool per
 * ad format from the configured ad unit ids, and routes load, show and readiness calls to those
 * tools by a string key ("banner", "reward", "inter", "open"). Control flows initSdk →
 * onInitSuccess or initAdWithUUID → initAdUnit, and every tool field stays null until initAdUnit
 * runs, so earlier calls on a format are skipped. Banners alternate between two tools through the
 * shared useBannerTool1 flag, which loadAnotherBanner, getAdTool, showAdInContainer and
 * destroyBannerAds all read. Revenue helpers forward MaxAd revenue to Firebase and Tenjin and
 * normalise network names for statistics.
 */
package com.ss.baselib.base.ad.applovin

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup

import androidx.annotation.Keep

import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.ss.baselib.base.ad.applovin.interstitial.ApplovinBannerTool
import com.ss.baselib.base.ad.applovin.interstitial.ApplovinInterstitialAd
import com.ss.baselib.base.ad.applovin.interstitial.ApplovinOpenAd
import com.ss.baselib.base.ad.applovin.interstitial.ApplovinRewardTool
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IAdTool
import com.ss.baselib.base.ad.common.interf.IBidding
import com.ss.baselib.base.firebase.FirebaseRevenueManager
import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.tenjin.TenjinTracker

import java.util.Locale

object ApplovinAdUtil {

    /**
     * Tool fields are only assigned while null, so repeated init calls keep the first tools and
     * their ad unit ids.
     */
    private var openAdTool: ApplovinOpenAd? = null
    private var rewardTool: ApplovinRewardTool? = null
    private var interTool: ApplovinInterstitialAd? = null
    private var bannerTool: ApplovinBannerTool? = null
    /**
     * Second banner tool, built from the same ad unit id as bannerTool with the label "banner2",
     * so two banners can alternate.
     */
    private var bannerTool2: ApplovinBannerTool? = null


    /**
     * Unknown types and tools not yet created make this a no-op.
     */
    fun delayLoad(adType: String) {
        when (adType) {
            "banner" -> bannerTool?.delayLoad()
            "reward" -> rewardTool?.delayLoad()
            "inter" -> interTool?.delayLoad()
            "open" -> openAdTool?.delayLoad()
            else -> null
        }
    }

    /**
     * Selects the banner tool that is not the caller. If currentAdTool equals bannerTool, the flag
     * becomes false and bannerTool2 loads; for bannerTool2 or any other tool, bannerTool loads.
     */
    fun loadAnotherBanner(currentAdTool: IAdTool) {
        useBannerTool1 = currentAdTool != bannerTool

        LogUtil.i(
            "custom_banner",
            "loadAnotherApplovinBanner ${if (useBannerTool1) "banner1" else "banner2"}"
        )

        if (useBannerTool1) {
            bannerTool?.loadAd()
        } else {
            bannerTool2?.loadAd()
        }
    }

    /**
     * Returns true only for the GDPR geography; every other geography value gives false.
     */
    fun isGdprUser(context: Context): Boolean {
        val configuration = AppLovinSdk.getInstance(context).configuration
        val consentFlowUserGeography = configuration.consentFlowUserGeography
        val stringBuilder = StringBuilder().apply {
            append("当前用户国家：")
            append(configuration.countryCode)
            append(", 地域：")
            append(consentFlowUserGeography)
        }.toString()
        LogUtil.d("applovin_sdk", stringBuilder)
        if (consentFlowUserGeography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR) {
            return true
        }
        return false
    }

    /**
     * Starts true, so bannerTool is the current banner until loadAnotherBanner switches it.
     */
    private var useBannerTool1 = true


    /**
     * The current banner tool reloads with the reason "hide banner" while the other one is
     * destroyed, so only the current slot keeps an ad in flight.
     */
    private fun destroyBannerAds() {
        if (useBannerTool1) {
            bannerTool?.loadAdByDestroy("hide banner")
            bannerTool2?.destroy()
        } else {
            bannerTool?.destroy()
            bannerTool2?.loadAdByDestroy("hide banner")
        }
    }

    @Keep
    fun hideBannerAds() {
        // Destruction is handed to TaskManager's UI-thread runner instead of running on the
        // caller's thread.
        TaskManager.execTaskOnUIThread { destroyBannerAds() }
    }

    /**
     * An empty id means the format is not configured, so the tools stay null and getAdTool returns
     * null for "banner". Both banner tools share this one id.
     */
    private fun initBannerAd(adId: String) {
        if (TextUtils.isEmpty(adId)) {
            return
        }
        if (null == bannerTool) {
            bannerTool = ApplovinBannerTool(adId)
        }
        if (null == bannerTool2) {
            bannerTool2 = ApplovinBannerTool(adId, "banner2")
        }
    }

    private fun initInterAd(adId: String) {
        if (TextUtils.isEmpty(adId)) {
            return
        }
        if (null == interTool) {
            interTool = ApplovinInterstitialAd(adId)
        }
    }

    private fun initOpenAd(adId: String) {
        if (TextUtils.isEmpty(adId)) {
            return
        }
        if (null == openAdTool) {
            openAdTool = ApplovinOpenAd(adId)
        }
    }

    private fun initRewardAd(adId: String) {
        if (TextUtils.isEmpty(adId)) {
            return
        }
        if (null == rewardTool) {
            rewardTool = ApplovinRewardTool(adId)
        }
    }

    @Keep
    fun initAdUnit(isOnlyOpen: Boolean = false) {
        LogUtil.e("applovin_sdk", "initAdUnit")

        val initData = NormalLibSdk.getInitData()

        val openId = initData.getOpenAdId()
        initOpenAd(openId)

        if (isOnlyOpen) {
            return
        }

        val rewardId = initData.getRewardAdId()
        initRewardAd(rewardId)

        val interId = initData.getInterAdId()
        initInterAd(interId)

        val bannerId = initData.getBannerAdId()

        initBannerAd(bannerId)
    }

    /**
     * @param listener 初始化成功后的回调
     */
    fun initSdk(
        activity: Activity, force: Boolean = false, isOnlyOpen: Boolean = false,
        listener: AppLovinSdk.SdkInitializationListener? = null
    ) {
        // 已经初始化成功过，也不强制，就直接返回
        if (AppLovinSdk.getInstance(activity).isInitialized && !force) {
            LogUtil.d("applovin_sdk", "Max SDK already initialized")
            // On this path the listener is called synchronously with the current configuration,
            // and ad units are then set up the same way as in the asynchronous onInitSuccess path.
            listener?.onSdkInitialized(AppLovinSdk.getInstance(activity).configuration)
            initAdWithUUID(activity, isOnlyOpen)
            return
        }

        // Mediation provider and verbose logging are set before initializeSdk is called. Verbose
        // logging follows NormalLibSdk.debug. With force true, initializeSdk runs again even on an
        // initialised SDK.
        AppLovinSdk.getInstance(activity).setMediationProvider(AppLovinMediationProvider.MAX)

        val settings: AppLovinSdkSettings = AppLovinSdk.getInstance(activity).settings
        settings.setVerboseLogging(NormalLibSdk.debug)
        AppLovinSdk.getInstance(activity).initializeSdk { configuration ->
            onInitSuccess(listener, activity, isOnlyOpen, configuration)
        }
    }

    private fun onInitSuccess(
        listener: AppLovinSdk.SdkInitializationListener?,
        activity: Activity,
        isOnlyOpen: Boolean,
        configuration: AppLovinSdkConfiguration
    ) {
        LogUtil.d(
            "applovin_sdk",
            "applovin init success countryCode = ${configuration.countryCode}, " +
                    "consentFlowUserGeography = ${configuration.consentFlowUserGeography}"
        )
        // The listener is notified before the ad units exist, so at that point isAdReady still
        // returns false for formats not created yet.
        listener?.onSdkInitialized(configuration)

        initAdWithUUID(activity, isOnlyOpen)
    }

    /**
     * 有 UUID 时设置为 AppLovin 的用户标识，然后初始化广告位
     */
    fun initAdWithUUID(activity: Activity, isOnlyOpen: Boolean = false) {
        // With an empty UUID, the user identifier is not set and a statistics event is recorded
        // instead. Ad units are initialised in both cases.
        if (!TextUtils.isEmpty(SharedPreferencesDataManager.getInstance().getUUID())) {
            AppLovinSdk.getInstance(activity)
                .setUserIdentifier(SharedPreferencesDataManager.getInstance().getUUID())
        } else {
            StatisticsManager.setStatWithInfo("applovin_inited_not_uuid")
        }

        initAdUnit(isOnlyOpen)
    }

    fun showDebugger(activity: Activity?) {
        if (activity == null) {
            LogUtil.e("applovin_sdk", "showDebugger error, activity is null")
            return
        }
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * 打点展示广告
     * @param adType 广告类型 banner、reward、open、inter
     * @param entrance 广告展示的入口
     * @param listener 广告关闭后的回调
     */
    fun showAd(adType: String, entrance: String, listener: RewardAdCloseListener?) {
        showAdOnActivity(adType, entrance, listener, NormalLibSdk.getActivity())
    }

    /**
     * 打点展示广告
     * @param adType 广告类型 banner、reward、open、inter
     * @param entrance 广告展示的入口
     * @param listener 广告关闭后的回调
     */
    fun showAdOnActivity(
        adType: String,
        entrance: String,
        listener: RewardAdCloseListener?,
        activity: Activity?
    ) {
        showAdInContainer(adType, entrance, listener, activity, null)
    }

    /**
     * 打点展示广告
     * @param adType 广告类型 banner、reward、open、inter
     * @param entrance 广告展示的入口
     * @param listener 广告关闭后的回调
     */
    fun showAdInContainer(
        adType: String,
        entrance: String,
        listener: RewardAdCloseListener?,
        activity: Activity?,
        group: ViewGroup?
    ) {
        // Each branch returns once it hands off to a tool. An unknown type or a missing tool falls
        // through to the close callback at the end, so a caller waiting on the listener still
        // hears back when nothing was shown.
        when (adType) {
            "banner" -> {
                LogUtil.i(
                    "custom_banner",
                    "showApplovinAd ${if (useBannerTool1) "banner1" else "banner2"}"
                )
                (getAdTool(adType) as? IAdTool)?.run {
                    showAd(entrance, listener, activity, group)
                    return
                }
            }
            "reward" -> {
                rewardTool?.run {
                    showAd(activity, entrance, listener)
                    return
                }
            }
            "open" -> {
                openAdTool?.run {
                    // Open ads use only the entrance; the listener, activity and container are not
                    // passed on.
                    showAdIfReady(entrance)
                    return
                }
            }
            "inter" -> {
                interTool?.run {
                    showAd(entrance, listener)
                    return
                }
            }
            else -> {

            }
        }

        listener?.adClose(false, 0)
    }

    /**
     * 获取对应类型的广告工具类，如果未配置对应类型的广告 id，则会返回 null
     */
    fun getAdTool(adType: String): IBidding? {
        return when (adType) {
            "banner" -> {
                // With double banners disabled, bannerTool is returned whatever useBannerTool1
                // holds, while loadAnotherBanner may still load bannerTool2.
                if (NormalLibSdk.getInitData().isBannerDoubleEnabled()) {
                    LogUtil.i("applovin_sdk", "useBannerTool1 = $useBannerTool1")

                    if (useBannerTool1) {
                        bannerTool
                    } else {
                        bannerTool2
                    }
                } else {
                    bannerTool
                }
            }
            "reward" -> rewardTool
            "inter" -> interTool
            "open" -> openAdTool
            else -> null
        }
    }

    fun isAdReady(adType: String): Boolean {
        // Returns false when the type is unknown or its tool has not been created.
        return getAdTool(adType)?.isAdReady() ?: false
    }

    fun isShowingAd(adType: String): Boolean {
        return getAdTool(adType)?.isShowing() ?: false
    }

    fun resetErrorAndLoad(adType: String, context: Context?) {
        // Banner and open ads reset their error state and reload, while reward and inter reload
        // through loadAdByDestroy with an empty reason. Only the banner path uses context.
        when (adType) {
            "banner" -> bannerTool?.resetErrorAndLoad(context)
            "reward" -> rewardTool?.loadAdByDestroy("")
            "inter" -> interTool?.loadAdByDestroy("")
            "open" -> openAdTool?.resetErrorAndLoad()
            else -> null
        }
    }

    /**
     * 增加广告收益值，上报到 Firebase 后台
     */
    fun addAdRevenue2Firebase(ad: MaxAd?) {
        if (ad == null) {
            return
        }

        // Sends platform "applovin", the network, the format label, the ad unit id, an empty
        // string and the revenue. The same ad is then also reported to Tenjin.
        FirebaseRevenueManager.trackAdRevenue(
            "applovin",
            ad.networkName,
            ad.format.label,
            ad.adUnitId,
            "",
            ad.revenue
        )
        TenjinTracker.sendMaxRevenue(ad)
    }

    /**
     * 转成小写后再返回，部分平台名字会换成统计用的名字
     */
    fun getStatAdNetworkName(originalNetworkName: String?): String {
        // Null gives "network_name_null". A name matching no branch is returned lowercased, e.g.
        // "AppLovin" gives "applovin". The branches match the lowercased name, so "DT Exchange"
        // gives "fyber".
        return originalNetworkName?.lowercase(Locale.getDefault())?.apply {
            // Each branch confirms the name by string equality before returning the mapped name.
            // Otherwise control falls through and apply yields the lowercased name itself.
            // Lowercasing uses the device's default locale.
            when (hashCode()) {
                -450782843 -> {
                    if (this == "unity ads") {
                        return "unity"
                    }
                }
                -641432653 -> {
                    if (this == "dt exchange") {
                        return "fyber"
                    }
                }
                -1989488427 -> {
                    if (this == "liftoff monetize") {
                        return "vungle"
                    }
                }
            }
        } ?: "network_name_null"
    }

    /**
     * 从 MaxAd 的字符串中截取 thirdPartyAdPlacementId 的值
     */
    fun getThirdPartyAdPlacementId(maxAd: MaxAd): String {
        // Parses MaxAd.toString(). For "...thirdPartyAdPlacementId=abc, x=1" this gives "abc". A
        // missing key gives "", and if no comma follows, the rest of the string is returned.
        return maxAd.toString().substringAfter("thirdPartyAdPlacementId=", "")
            .substringBefore(',')
    }

}
