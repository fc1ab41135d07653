/*
 * Routes Bigo ad calls, keyed by the strings "reward", "inter", "banner" and "open", to one tool
 * per type held in shared fields of this singleton. The SDK is initialized with an app id from
 * init data, or from the constants when test ids are on. Its completion callback then creates the
 * tools, so until it runs every lookup returns null and show calls report adClose(false, 0). Two
 * banner tools share one slot id, and a flag picks which one is shown; loadAnotherBanner flips
 * that flag and hideBanner reads it. Revenue reports and bidding win or loss notices also pass
 * through here.
 */
package com.ss.baselib.ad.bigo

import android.app.Activity
import android.text.TextUtils
import android.view.ViewGroup
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IAdTool
import com.ss.baselib.base.ad.common.interf.IBidding
import com.ss.baselib.base.firebase.FirebaseRevenueManager
import com.ss.baselib.base.netConfig.ShotConfigManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.tenjin.TenjinTracker
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdConfig

/**
 * Tool fields are null until initBigoAdUnit fills them, and nothing in this object sets them back
 * to null.
 */
object BigoAdUtil {
    private const val TAG = "bigo_sdk"
    private const val APP_ID = "YOUR_BIGO_APP_ID"
    private const val OPEN_AD_ID = "YOUR_BIGO_OPEN_SLOT_ID"
    private const val REWARD_AD_ID = "YOUR_BIGO_REWARD_SLOT_ID"
    private const val INTER_AD_ID = "YOUR_BIGO_INTER_SLOT_ID"
    private const val BANNER_AD_ID = "YOUR_BIGO_BANNER_SLOT_ID"
    private var openAdTool: BigoOpenAd? = null
    private var interTool: BigoInterstitial? = null
    private var rewardTool: BigoRewardAd? = null
    private var bannerTool: BigoBannerTool? = null
    private var bannerTool2: BigoBannerTool? = null
    /**
     * True selects bannerTool and false selects bannerTool2, both for multi-banner lookup and for
     * which banner hideBanner keeps through loadAdByDestroy.
     */
    private var useBannerTool1 = true

    /**
     * An unknown type yields an empty string, which the isNotBlank checks in initBigoAdUnit treat
     * as no slot, so no tool is built for it.
     */
    private fun getAdId(adType: String): String {
        return when (adType) {
            "banner" -> if (!isUsingTestAdId) {
                NormalLibSdk.getInitData().bigoBannerAdId
            } else {
                BANNER_AD_ID
            }
            "reward" -> if (!isUsingTestAdId) {
                NormalLibSdk.getInitData().bigoRewardAdId
            } else {
                REWARD_AD_ID
            }
            "open" -> if (!isUsingTestAdId) {
                NormalLibSdk.getInitData().bigoOpenAdId
            } else {
                OPEN_AD_ID
            }
            "inter" -> if (!isUsingTestAdId) {
                NormalLibSdk.getInitData().bigoInterAdId
            } else {
                INTER_AD_ID
            }
            else -> ""
        }
    }

    fun initBigoAdSdk(isInitOnlyOpenType: Boolean = false) {
        // When the SDK is already running, only the tools are created, and tools that already
        // exist are left untouched.
        if (BigoAdSdk.isInitialized()) {
            LogUtil.i("bigo_sdk", "initBigoAdSdk: ---------0000")
            initBigoAdUnit(isInitOnlyOpenType)
            return
        }

        val appId = if (isUsingTestAdId) APP_ID else NormalLibSdk.getInitData().bigoAppId
        // Without an app id the SDK is never initialized, so no tool exists and every show of a
        // known type ends in adClose(false, 0).
        if (TextUtils.isEmpty(appId)) {
            LogUtil.e(TAG, "Bigo app id 为空")
            return
        }
        val builder = AdConfig.Builder()
        builder.setAppId(appId)
        builder.setDebug(NormalLibSdk.debug)
        // An empty result from remote config leaves the host_rules extra out of the config.
        val ruHost = ShotConfigManager.getInstance().getCompatStringData("bigo_host_ru",
            "bigo_host_ru",
            "")
        LogUtil.d(TAG, "initBigoAdSdk: ruHost: $ruHost")
        if (!TextUtils.isEmpty(ruHost)) {
            builder.addExtra("host_rules", ruHost)
        }
        val adConfig = builder.build()
        // Tools are created only inside this callback, so calls made before it fires see null
        // tools.
        BigoAdSdk.initialize(BaseLibApp.getAppContext(), adConfig) {
            LogUtil.e(TAG, "initBigoAdSdk succ")
            initBigoAdUnit(isInitOnlyOpenType)
        }
    }

    /**
     * Creates the ad tools; only the open ad tool when isInitOnlyOpenType is set.
     */
    fun initBigoAdUnit(isInitOnlyOpenType: Boolean = false) {
        LogUtil.d(TAG, "initBigoAdUnit")
        // The open tool is built before the early return, so it exists in both modes; a later call
        // with false still adds the remaining tools because each one is guarded by a null check.
        initBigoOpenAd()
        if (isInitOnlyOpenType) {
            return
        }
        val rewardAdId = getAdId("reward")
        if (rewardTool == null && rewardAdId.isNotBlank()) {
            rewardTool = BigoRewardAd(rewardAdId)
        }
        val interstitialAdId = getAdId("inter")
        if (interTool == null && interstitialAdId.isNotBlank()) {
            interTool = BigoInterstitial(interstitialAdId)
        }
        val bannerId = getAdId("banner")
        if (bannerTool == null && bannerId.isNotBlank()) {
            bannerTool = BigoBannerTool(bannerId)
        }
        // Both banner tools get the same slot id and differ only by the extra name argument.
        if (bannerTool2 == null && bannerId.isNotBlank()) {
            bannerTool2 = BigoBannerTool(bannerId, "banner2")
        }
    }

    private fun initBigoOpenAd() {
        val openAdId = getAdId("open")
        if (openAdTool == null && openAdId.isNotBlank()) {
            openAdTool = BigoOpenAd(openAdId)
        }
    }

    /**
     * Only bannerTool is delayed for "banner"; bannerTool2 is not touched here.
     */
    fun delayLoad(adType: String) {
        when (adType) {
            "reward" -> {
                rewardTool?.delayLoad()
            }
            "inter" -> {
                interTool?.delayLoad()
            }
            "banner" -> {
                bannerTool?.delayLoad()
            }
            "open" -> {
                openAdTool?.delayLoad()
            }
        }
    }

    fun showAd(
        adType: String,
        entrance: String,
        adCloseListener: RewardAdCloseListener?,
        activity: Activity?,
    ) {
        // Passes a null container, which only the banner and open paths hand on to their tools.
        showAd(adType, entrance, adCloseListener, activity, null)
    }

    fun showAd(
        adType: String,
        entrance: String,
        adCloseListener: RewardAdCloseListener?,
        activity: Activity?,
        container: ViewGroup?,
    ) {
        // Each branch that finds a tool returns after handing it the listener. A branch whose tool
        // is missing falls out of the when to the closing call below, so the caller still hears
        // that nothing was shown.
        when (adType) {
            "reward" -> {
                if (rewardTool != null) {
                    rewardTool!!.showAd(activity, entrance, adCloseListener)
                    return
                }
            }

            "inter" -> {
                if (interTool != null) {
                    interTool!!.showAd(activity, entrance, adCloseListener)
                    return
                }
            }

            "banner" -> {
                val bannerTool = getAdTool(adType)
                // The tool is looked up as IBidding and narrowed to IAdTool for the showAd
                // overload that takes a container; a tool that is not an IAdTool is treated as
                // missing.
                val baseAdTool: IAdTool? = if (bannerTool is IAdTool) {
                    bannerTool
                } else {
                    null
                }
                LogUtil.i("custom_banner",
                    "showBigoAd ${if (useBannerTool1) "banner1" else "banner2"}")
                if (baseAdTool != null) {
                    baseAdTool.showAd(entrance, adCloseListener, activity, container)
                    return
                }
            }
            "open" -> {
                // A missing open tool is created for the next call, but this call still reports
                // failure at once.
                if (openAdTool == null) {
                    initBigoOpenAd()
                    LogUtil.e("applovin_bigo_open", "sBigoOpenAd == null")
                    if (adCloseListener != null) {
                        adCloseListener.adClose(false, 0)
                    }
                    return
                }
                // An open ad is shown only if it is already loaded; this method starts no load
                // when it is not.
                if (openAdTool!!.isAdReady()) {
                    LogUtil.d("applovin_bigo_open", "showAdIfAReady")
                    openAdTool!!.showAd(entrance, adCloseListener, activity, container)
                    return
                } else {
                    LogUtil.e("applovin_bigo_open", "BigoOpenAd.is Not AdReady()")
                    if (adCloseListener != null) {
                        adCloseListener.adClose(false, 0)
                    }
                    return
                }
            }
            // Unknown ad types are ignored without notifying the listener
            else -> return
        }
        // Reached only when the reward, inter or banner branch found no usable tool.
        adCloseListener?.adClose(false, 0)
    }

    fun showAd(
        adType: String,
        entrance: String,
        adCloseListener: RewardAdCloseListener?,
    ) {
        // Uses the SDK's current activity, which may be null, and passes it on as is.
        showAd(adType, entrance, adCloseListener, NormalLibSdk.getActivity())
    }

    fun isShowingAd(adType: String): Boolean {
        // A missing tool counts as not showing and not ready, so this can be polled before
        // initialization finishes.
        return getAdTool(adType)?.isShowing() ?: false
    }

    fun isAdReady(adType: String): Boolean {
        return getAdTool(adType)?.isAdReady() ?: false
    }

    /**
     * Only the banner load takes the activity, and as in delayLoad, "banner" reaches bannerTool
     * alone.
     */
    fun resetErrorAndLoad(adType: String, activity: Activity?) {
        when (adType) {
            "reward" -> rewardTool?.loadAd()
            "inter" -> interTool?.loadAd()
            "banner" -> bannerTool?.loadAd(activity)
            "open" -> openAdTool?.loadAd()
        }
    }

    fun getAdTool(adType: String): IBidding? {
        return when (adType) {
            "reward" -> rewardTool
            "inter" -> interTool
            "banner" -> {
                // With multi-banner off, bannerTool is always returned, so bannerTool2 is never
                // handed out by this lookup.
                if (NormalLibSdk.getInitData().useMultiBanner) {
                    LogUtil.i(TAG, "useBannerTool1 = $useBannerTool1")
                    return if (useBannerTool1) bannerTool else bannerTool2
                } else {
                    return bannerTool
                }
            }
            "open" -> openAdTool
            else -> null
        }
    }

    // Test ad ids are only used in debug builds with test ads enabled
    private val isUsingTestAdId: Boolean get() = NormalLibSdk.debug && NormalLibSdk.getInitData().isTestAdEnabled


    // Switches to the banner tool other than the given one and loads it
    fun loadAnotherBanner(currentAdTool: IAdTool) {
        // Passing bannerTool sets the flag to false and loads bannerTool2; passing bannerTool2, or
        // any other tool, sets it to true and loads bannerTool.
        useBannerTool1 = currentAdTool != bannerTool
        LogUtil.i("custom_banner",
            "loadAnotherBigoBanner ${if (useBannerTool1) "banner1" else "banner2"}")
        if (useBannerTool1) {
            bannerTool?.loadAd()
        } else {
            bannerTool2?.loadAd()
        }
    }

    private fun destroyBanners() {
        // The selected banner goes through loadAdByDestroy with a reason text, while the
        // unselected one is only destroyed.
        if (useBannerTool1) {
            bannerTool?.loadAdByDestroy("hide banner")
            bannerTool2?.destroy()
        } else {
            bannerTool?.destroy()
            bannerTool2?.loadAdByDestroy("hide banner")
        }
    }

    fun hideBanner() {
        // The teardown is posted to the UI thread, where Android view work has to run, so
        // hideBanner can be called from any thread.
        TaskManager.execTaskOnUIThread {
            destroyBanners()
        }
    }

    fun sendAdRevenue(revenue: Double) {
        // Network and source are both "bigo" and the three text fields are empty; the same revenue
        // is then sent to Tenjin.
        FirebaseRevenueManager.trackAdRevenue(
            "bigo",
            "bigo",
            "",
            "",
            "",
            revenue
        )
        TenjinTracker.sendBigoRevenue(revenue)
    }

    fun notifyLoss(bigoAdTool: BigoAdTool?, iBidding: IBidding?) {
        if (iBidding == null) {
            return
        }
        // Returns early when the Bigo tool has no bid or the competing revenue is zero, negative
        // or NaN; the negated > test is what sends NaN to the return.
        if (bigoAdTool?.adBid == null || !(iBidding.getRevenue() > 0.0)) {
            return
        }

        LogUtil.d("applovin_sdk",
            "bogo notifyLoss ${iBidding.getStatisticAdType()} network:${iBidding.getNetwork()}, revenueEcpm:${iBidding.getRevenue()}")
        // Revenue is multiplied by 1000, so 0.0025 is reported as 2.5, along with the competing
        // network name and a fixed 100.
        bigoAdTool?.adBid?.notifyLoss(iBidding.getRevenue() * 1000,
            iBidding.getNetwork(),
            100)
    }

    fun notifyWin(bigoAdTool: BigoAdTool?, iBidding: IBidding?) {
        if (iBidding == null) {
            return
        }
        // Same guards as notifyLoss: no bid, or revenue that is not above zero, means nothing is
        // sent.
        if (bigoAdTool?.adBid == null || !(iBidding.getRevenue() > 0.0)) {
            return
        }

        LogUtil.d("applovin_sdk",
            "bogo notifyWin ${iBidding.getStatisticAdType()} network:${iBidding.getNetwork()}, revenueEcpm:${iBidding.getRevenue()}")
        // Same 1000 scaling as notifyLoss, without the third argument.
        bigoAdTool?.adBid?.notifyWin(iBidding.getRevenue() * 1000, iBidding.getNetwork())
    }
}
