/*
 * Keeps the TopOn ad units and routes show, load and status calls to them by ad type. initSdk
 * starts the SDK once and creates a unit for each non-blank id. getAdTool maps "open", "reward",
 * "inter" and "banner" to those units; for "banner" it picks between two units by useBannerTool1
 * when double banner is on. A show with no unit closes the caller's listener with (false, 0).
 * sendAdRevenue sends each shown ad's revenue to Firebase and Tenjin.
 */
package com.ss.baselib.ad.topon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATSDK
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IAdTool
import com.ss.baselib.base.ad.common.interf.IAdUtil
import com.ss.baselib.base.ad.topon.TopOnOpenAdTool
import com.ss.baselib.base.firebase.FirebaseRevenueManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.tenjin.TenjinTracker

/**
 * TopOn (AnyThink): starts the SDK with the app id and key of BaseLibInitData and builds the
 * open, reward, inter and two banner units from its TopOn ad ids.
 */
object TopOnAdUtil : IAdUtil {
    /**
     * Log tag for this object's messages.
     */
    private const val TAG = "topon"

    @JvmStatic
    val instance: TopOnAdUtil get() = this

    private var openAdTool: IAdTool? = null
    private var rewardAdTool: IAdTool? = null
    private var interAdTool: IAdTool? = null
    private var bannerAdTool: IAdTool? = null
    private var bannerAdTool2: IAdTool? = null
    /**
     * Which banner unit getAdTool returns when double banner is on. It starts true and only
     * loadAnotherBanner changes it.
     */
    private var useBannerTool1 = true

    override fun initSdk(context: Context, onlyInitOpenAd: Boolean) {
        val initData = NormalLibSdk.getInitData()
        val appId = initData.topOnAppId
        // With a blank app id nothing is created, so every getAdTool call returns null and every
        // showAd closes its listener at once.
        if (appId.isNullOrBlank()) {
            LogUtil.e(TAG, "TopOn app id 为空")
            return
        }
        // ATSDK.init runs only while the SDK is not yet started, so a repeated initSdk does not
        // start it twice.
        if (!ATSDK.isInited()) {
            ATSDK.setNetworkLogDebug(NormalLibSdk.debug)
            ATSDK.init(context.applicationContext, appId, initData.topOnAppKey)
        }
        // Existing units are kept, so a repeated init only adds the missing ones.
        val openAdId = initData.topOnOpenAdId
        if (openAdTool == null && !openAdId.isNullOrBlank()) {
            openAdTool = TopOnOpenAdTool(openAdId)
        }
        // With onlyInitOpenAd set, only the open unit is created; a later call with false adds the
        // reward, inter and banner units.
        if (onlyInitOpenAd) {
            return
        }
        val rewardAdId = initData.topOnRewardAdId
        if (rewardAdTool == null && !rewardAdId.isNullOrBlank()) {
            rewardAdTool = TopOnRewardAdTool(rewardAdId)
        }
        val interAdId = initData.topOnInterAdId
        if (interAdTool == null && !interAdId.isNullOrBlank()) {
            interAdTool = TopOnInterAdTool(interAdId)
        }
        val bannerAdId = initData.topOnBannerAdId
        if (bannerAdTool == null && !bannerAdId.isNullOrBlank()) {
            bannerAdTool = TopOnBannerAdTool(bannerAdId)
        }
        // Both banner units use the same TopOn id, and the second one is created with the type
        // "banner2".
        if (bannerAdTool2 == null && !bannerAdId.isNullOrBlank()) {
            bannerAdTool2 = TopOnBannerAdTool(bannerAdId, "banner2")
        }
    }

    override fun getAdTool(adType: String): IAdTool? {
        return when (adType) {
            "open" -> openAdTool
            "reward" -> rewardAdTool
            "inter" -> interAdTool
            "banner" -> if (NormalLibSdk.getInitData().isDoubleBannerEnabled() && !useBannerTool1) bannerAdTool2 else bannerAdTool
            else -> null
        }
    }

    override fun delayLoad(adType: String) {
        getAdTool(adType)?.delayLoad()
    }

    override fun resetErrorAndLoad(adType: String, context: Context?) {
        getAdTool(adType)?.resetErrorAndLoad(context)
    }

    override fun isAdReady(adType: String): Boolean {
        // A missing unit counts as not ready.
        return getAdTool(adType)?.isAdReady() ?: false
    }

    override fun isShowingAd(adType: String): Boolean {
        return getAdTool(adType)?.isShowing() ?: false
    }

    override fun showDebugger(activity: Activity?) {
        if (activity == null) {
            LogUtil.e(TAG, "showDebugger error, activity is null")
            return
        }
        ATSDK.showDebuggerUI(activity)
    }

    override fun showAd(adType: String, entrance: String, listener: RewardAdCloseListener?) {
        showAd(adType, entrance, listener, NormalLibSdk.getActivity())
    }

    override fun showAd(adType: String, entrance: String, listener: RewardAdCloseListener?, activity: Activity?) {
        showAd(adType, entrance, listener, activity, null)
    }

    override fun showAd(adType: String, entrance: String, listener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        val adTool = getAdTool(adType)
        // With no unit for this type the caller is told at once that nothing was shown.
        if (adTool == null) {
            // The listener is closed with false and a reward count of 0.
            listener?.adClose(false, 0)
            return
        }
        adTool.showAd(entrance, listener, activity, container)
    }

    fun sendAdRevenue(adInfo: ATAdInfo?) {
        if (adInfo == null) {
            return
        }
        FirebaseRevenueManager.trackAdRevenue(
            "topon",
            adInfo.networkName,
            "",
            adInfo.networkPlacementId,
            "",
            adInfo.publisherRevenue ?: 0.0
        )
        // Tenjin gets the whole ATAdInfo, not only the revenue.
        TenjinTracker.sendToponRevenue(adInfo)
    }

    /**
     * The banner in use reloads through loadAdByDestroy, the idle one is destroyed, as for the
     * other platforms.
     */
    fun hideBannerOnUiThread() {
        // Banner views are touched, so the work is posted to the UI thread.
        TaskManager.execTaskOnUIThread {
            if (useBannerTool1) {
                bannerAdTool?.loadAdByDestroy("hide banner")
                bannerAdTool2?.destroy()
            } else {
                bannerAdTool?.destroy()
                bannerAdTool2?.loadAdByDestroy("hide banner")
            }
        }
    }

    /** Switches to the banner unit that is not the given one and loads it. */
    fun loadAnotherBanner(currentAdTool: IAdTool) {
        // Passing bannerAdTool sets the flag false, so banner2 loads; passing any other tool, such
        // as bannerAdTool2, sets it true, so banner1 loads.
        useBannerTool1 = currentAdTool != bannerAdTool
        LogUtil.i("custom_banner", "loadAnotherTopOnBanner ${if (useBannerTool1) "banner1" else "banner2"}")
        val activity = NormalLibSdk.getActivity()
        if (useBannerTool1) {
            bannerAdTool?.loadAd(activity)
        } else {
            bannerAdTool2?.loadAd(activity)
        }
    }
}
