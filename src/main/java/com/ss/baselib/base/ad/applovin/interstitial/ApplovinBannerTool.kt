/*
 * Wraps one AppLovin MAX banner view. Construction builds the view and, for the "banner1" type,
 * schedules a delayed first load that only runs if the mediation config switch is on. loadAd sizes
 * the view to full width and adaptive banner height, then requests an ad. The shared listener
 * records the loaded ad, its network and its revenue, and reports load, display, click, close and
 * failures through the BaseAdTool hooks. showAd moves the view into the caller's container and
 * starts or stops auto-refresh from the init data. hideAd and destroy detach the view. The loaded
 * flag set by the listener is what delayLoad and showAd treat as readiness.
 */
package com.ss.baselib.base.ad.applovin.interstitial

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.stat.util.StatAppUtil
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * type defaults to "banner1"; only that type starts a delayed load from the constructor, so other
 * types load only when loadAd is called.
 */
class ApplovinBannerTool(private val adId: String, private val type: String = "banner1") :
    BaseAdTool("MAX", "banner", "applovin_banner") {

    private var bannerAdView: MaxAdView? = null
    /**
     * Built once and reused for every MaxAdView that init creates, so a recreated view reports to
     * the same callbacks.
     */
    private var adListener: MaxAdViewAdListener? = null
    /**
     * Set true in onAdLoaded and false only in onAdLoadFailed; a new request or a display does not
     * clear it.
     */
    private var isAdLoaded = false
    /**
     * Cleared at the start of each loadAd request and filled in onAdLoaded; retrieveAdInfo reads
     * its revenue.
     */
    private var mMaxAd: MaxAd? = null
    private var mEntrance = AdStatisticsReporter.getDefaultEntrance()

    init {
        // Runs with fromDestroy false, so construction may trigger delayLoad for "banner1".
        init(false)
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        return isAdLoaded
    }

    override fun delayLoad() {
        if (checkIsAdReadyNoLoad()) {
            LogUtil.e(tag, "$type 已缓存有广告，不重复请求")
            return
        }

        // Uses the same platform and type keys as loadAd, which checks the switch again when the
        // delayed task fires.
        val mediationConfig =
            MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (mediationConfig.isSwitchOn()) {
            val lazyTime = mediationConfig.lazyInitSecond
            LogUtil.e(tag, "$type 延迟 ${lazyTime} s加载广告")
            // The delay is given in seconds and converted to milliseconds, so lazyInitSecond 3
            // posts the load 3000 ms later on the UI thread.
            TaskManager.execTaskOnUIThreadDelay({
                loadAd()
            }, lazyTime * 1000L)
        } else {
            LogUtil.e(tag, "$type mediationConfig配置关闭，不请求")
        }
    }

    override fun destroy() {
        super.destroy()
        // Detaches the view from whatever parent holds it but keeps the reference, so a later
        // loadAd reuses this view instead of calling init again.
        bannerAdView?.apply {
            (parent as? ViewGroup)?.let { container ->
                if (container.indexOfChild(this) != -1) {
                    container.removeView(this)
                }
            }
        }
    }

    override fun loadAd(context: Context?) {
        super.loadAd(context)

        // isLoading comes from the base class and blocks overlapping requests on the same view.
        if (isLoading) {
            LogUtil.e(tag, "$type adLoading no request")
            return
        }

        if (!MediationConfigMgr.getMediationConfig2(adPlatform, adType).isSwitchOn()) {
            LogUtil.e(tag, "$type mediationConfig配置关闭，不请求")
            return
        }

        mMaxAd = null
        LogUtil.i(tag, "$type loadAd")

        mEntrance = entrance

        // Recreates the view with fromDestroy true, which skips the delayed auto-load inside init.
        if (bannerAdView == null) {
            init(true)
        }

        // init returns early when no activity is available, so the view can still be null here and
        // the request is dropped.
        val container = bannerAdView ?: return
        //设置广告宽高像素
        val adFormat = MaxAdFormat.BANNER
        val activity = NormalLibSdk.getAndroidActivity()
        // The adaptive height is in dp. For example, 50 dp on a density-3 screen becomes 150 px
        // after dpToPx.
        val height = adFormat.getAdaptiveSize(activity).getHeight()
        val heightPx: Int = AppLovinSdkUtils.dpToPx(BaseLibApp.getAppContext(), height)

        val pxWidth = ViewGroup.LayoutParams.MATCH_PARENT
        val params = FrameLayout.LayoutParams(pxWidth, heightPx)
        // The gravity only takes effect when the parent is a FrameLayout. It pins the banner to
        // the bottom center.
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        container.layoutParams = params

        // The request hook runs before loadAd on the view, so the request is reported before any
        // listener callback can arrive.
        onAdRequest()
        container.loadAd()
    }

    fun hideAd(){
        LogUtil.e(tag, "$type 关闭自动刷新")
        // Marks the banner as not showing before it is detached, and auto-refresh is stopped so it
        // does not keep loading while hidden.
        setShowing(false)
        removeAdFromAdContainer()
        stopAutoRefresh()
    }

    private fun init(fromDestroy: Boolean) {
        // Without an activity neither the listener nor the view is created, and bannerAdView keeps
        // its previous value.
        val activity = NormalLibSdk.getActivity() ?: return

        if (adListener == null) {
            adListener = object : MaxAdViewAdListener {
                override fun onAdExpanded(ad: MaxAd) {
                }

                override fun onAdCollapsed(ad: MaxAd) {
                }

                override fun onAdLoaded(ad: MaxAd) {
                    mMaxAd = ad
                    adNetwork = ApplovinAdUtil.getStatAdNetworkName(ad.networkName)
                    thirdPartyAdId = ApplovinAdUtil.getThirdPartyAdPlacementId(ad)
                    curRevenue = ad.revenue
                    LogUtil.d(tag, "$type onAdLoaded: adNetwork:$adNetwork; thirdPartyAdPlacementId:$thirdPartyAdId; revenue: $curRevenue")
                    LogUtil.d("custom_banner", "$type onAdLoaded: adNetwork:$adNetwork; thirdPartyAdPlacementId:$thirdPartyAdId; revenue: $curRevenue")
                    isAdLoaded = true
                    onAdLoaded()
                }

                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    LogUtil.e(tag, "$type onAdLoadFailed:errorCode:$error")
                    LogUtil.e("custom_banner", "$type onAdLoadFailed:errorCode:$error")
                    // Reports the failure before clearing the flag and triggering the base class
                    // retry path.
                    onAdLoadError(error.code.toString(), error.message)
                    isAdLoaded = false
                    loadAdWhenError()
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    LogUtil.e(tag, "$type onAdDisplayed bannerAdView isVisible = ${bannerAdView?.let { it.visibility == View.VISIBLE }}, container isVisible = ${(bannerAdView?.parent as? ViewGroup)?.let { it.visibility == View.VISIBLE }}")
                    onAdShow(thirdPartyAdId)
                    ApplovinAdUtil.addAdRevenue2Firebase(ad)
                }

                override fun onAdClicked(ad: MaxAd) {
                    LogUtil.e(tag, "$type onAdClicked")
                    onAdClick()
                }

                override fun onAdHidden(ad: MaxAd) {
                    //广告关闭
                    LogUtil.e(tag, "$type onAdHidden")
                    onAdClose()
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    //广告显示失败
                    onAdShowError(error.code.toString(), error.message)
                    // A display failure immediately issues a fresh load request.
                    loadAd()
                }
            }
        }
        bannerAdView =  MaxAdView(adId, activity).apply {
            setListener(adListener)
        }

        // Each new view starts with auto-refresh stopped; only showAd turns it back on.
        stopAutoRefresh()

        if(!fromDestroy && type == "banner1") {
            delayLoad()
        }
    }

    private fun isRealShow(): Boolean {
        val banner = bannerAdView ?: return false
        if (banner.visibility != View.VISIBLE) return false

        val container = banner.parent as? ViewGroup ?: return false
        return container.visibility == View.VISIBLE
    }

    private fun removeAdFromAdContainer() {
        val banner = bannerAdView ?: return
        val container = banner.parent as? ViewGroup ?: return
        if (container.indexOfChild(banner) != -1) {
            container.removeView(banner)
        }
    }

    private fun startAutoRefresh() {
        LogUtil.e(tag, "$type 开启自动刷新")
        val banner = bannerAdView ?: return
        banner.startAutoRefresh()
    }

    private fun stopAutoRefresh() {
        val banner = bannerAdView ?: return
        // This extra parameter is set on the view before every stop call.
        banner.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
        banner.stopAutoRefresh()
    }

    override fun retrieveAdInfo() {
        //修正价格，从对象里取一个价格
        val revenue = mMaxAd?.revenue ?: 0.0
        if (revenue.compareTo(curRevenue) != 0) {
            LogUtil.e(tag, "$type 修正广告价值为：$revenue")
            curRevenue = revenue
        }
    }

    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, adCloseListener, activity, container)

        val banner = bannerAdView
        // When the container or view is missing, no view is attached. If refresh is disabled, the
        // refresh message is still sent before returning.
        if (container == null || banner == null) {
            LogUtil.e(tag, "$type adContainer = $container, curAdView = $banner")
            if(NormalLibSdk.getInitData().isBannerRefreshDisabled()) {
                AdUtil.sendRefreshBannerMsg(true, entrance)
            }
            return
        }

        // A view can have only one parent, so it is removed from any other container before it is
        // added here.
        banner.parent?.let { currentContainer ->
            if (currentContainer is ViewGroup && currentContainer != container) {
                currentContainer.removeView(banner)
            }
        }

        mEntrance = entrance
        setShowing(true)
        onAdPreShow()

        if (container.indexOfChild(banner) == -1) {
            // Clears the container's other children so the banner is the only view in it, and sets
            // the placement to the install-day count as a string.
            container.removeAllViews()
            banner.setPlacement(StatAppUtil.getInstallDays().toString())
            container.addView(banner)
            LogUtil.i(tag, "$type BannerView成功添加到容器中")
        } else {
            LogUtil.i(tag, "$type BannerView已添加到容器中")
        }

        // Readiness is read before auto-refresh changes, and decides whether another banner is
        // preloaded below.
        val isAdReady = checkIsAdReadyNoLoad()
        //配置了不自动刷新则停止刷新，否则开启自动刷新
        if (NormalLibSdk.getInitData().isBannerRefreshDisabled()) {
            stopAutoRefresh()
        } else {
            startAutoRefresh()
        }

        // With refresh disabled, the refresh message is sent and, if an ad was already loaded,
        // ApplovinAdUtil is asked to load another banner for this tool.
        if(NormalLibSdk.getInitData().isBannerRefreshDisabled()) {
            AdUtil.sendRefreshBannerMsg(true, entrance)
            //有广告请求预加载
            if(isAdReady) {
                ApplovinAdUtil.loadAnotherBanner(this)
            }
        }
    }

    override fun resetErrorAndLoad(context: Context?) {

    }
}
