/*
 * Wraps a single MaxAdView banner in the shared ad-state base class. realLoadAd creates the view
 * on demand, sizes it to a full-width, bottom-centred adaptive height and requests an ad. showAd
 * attaches it to a caller's container and starts auto refresh, and hideAd detaches it and stops
 * refreshing. Because the base is built with type "banner", its onAdHidden does not reload a
 * hidden banner; new banners come from the view's own auto refresh.
 */
package com.ez.commerce.ad

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.data.DataMgr
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil

class BannerAdLogic(private val adId: String) : BaseAdLogic("banner"), MaxAdViewAdListener {

    private var bannerAdView: MaxAdView? = null

    init {
        entrance = ENTRANCE_DEFAULT_BANNER
    }


    /**
     * Creates the view only once, so repeat calls keep the existing instance. Both listeners point
     * back here, so the base class receives load, display and revenue events.
     */
    fun init() {
        if (bannerAdView == null) {
            val bannerAdView = MaxAdView(adId, ActivityMgr.curActivity)
            bannerAdView.setListener(this)
            bannerAdView.setRevenueListener(this)
            this.bannerAdView = bannerAdView
        }
    }

    /**
     * showing is cleared even when the view has no ViewGroup parent, but in that case the early
     * return skips stopAutoRefresh.
     */
    fun hideAd() {
        showing = false
        val parent = bannerAdView?.parent
        val leftAdContainer = if (parent is ViewGroup) parent else null
        val leftAdView = bannerAdView
        leftAdContainer ?: return
        if (leftAdContainer.indexOfChild(leftAdView) != -1) {
            leftAdContainer.removeView(leftAdView)
        }
        bannerAdView?.stopAutoRefresh()
    }

    override fun getRecordAdType(): String {
        return "mobpub_media_banner"
    }


    override fun realLoadAd(activity: Activity?) {
        if (bannerAdView == null) {
            init()
        }

        // Get the adaptive banner height.
        val heightDp = MaxAdFormat.BANNER.getAdaptiveSize(ActivityMgr.unityActivity).height
        // The adaptive height is measured in dp against the Unity activity and converted to
        // pixels. For example, 50 dp becomes 150 px on a screen with density 3.
        val heightPx: Int = AppLovinSdkUtils.dpToPx(EzCommerceSdk.context, heightDp)

        // Stretch to the width of the screen for banners to be fully functional
        bannerAdView?.let {
            val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            )
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            it.layoutParams = layoutParams
        }

        // Load the ad
        bannerAdView?.loadAd()


    }

    override fun showAd(
        entrance: String,
        callback: AdCloseCallback?,
        adContainer: ViewGroup?,
        activity: Activity?
    ) {
        super.showAd(entrance, callback, adContainer, activity)
        val leftAdContainer = adContainer
        val leftAdView = bannerAdView


        leftAdContainer ?: run {
            LogUtil.e(TAG, "adContainer = $leftAdContainer, curAdView = $leftAdView")
            return
        }

        if (leftAdView == null) {
            LogUtil.e(TAG, "adContainer = $leftAdContainer, curAdView = $leftAdView")
            return
        }

        showing = true

        // 判断leftAdView是有已经加入到adContainer中
        if (leftAdContainer.indexOfChild(leftAdView) == -1) {
            leftAdContainer.removeAllViews()
            leftAdView.setPlacement("${DataMgr.installDays}")
            leftAdContainer.addView(leftAdView)
            leftAdView.startAutoRefresh()
            LogUtil.i(TAG, "MaxAdView成功添加到 $adContainer 中")
        } else {
            LogUtil.i(TAG, "MaxAdView已添加到 $adContainer 中")
        }
    }

    override fun onAdExpanded(p0: MaxAd) {

    }

    override fun onAdCollapsed(p0: MaxAd) {

    }


}
