/*
 * A banner AdLogic built around one MaxAdView, which is created on the first loadAd and reused
 * after that. The view is created with auto refresh paused. Each loadAd call resizes the view to
 * the adaptive banner height and loads it again. show places the view in the caller's container
 * and starts refresh, and detachBanner removes it and pauses refresh. loadAd must have created the
 * view before show can attach anything.
 */
package ad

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
import com.ez.commerce.ad.AdCloseCallback
import tb.ActivityHolder
import tb.Logger
import u9.AdConfig

class BannerAd(private val adId: String) : AdLogic("banner"), MaxAdViewAdListener {

    private var adView: MaxAdView? = null

    init {
        // The default banner entrance is set at construction, before any show call supplies one.
        entrance = getDefaultBannerEntrance()
    }

    override fun show(
        entrance: String,
        callback: AdCloseCallback?,
        adContainer: ViewGroup?,
        activity: Activity?
    ) {
        // The base show runs before the null checks, so it runs even when nothing gets attached.
        super.show(entrance, callback, adContainer, activity)

        val curAdView = this.adView
        if (adContainer == null || curAdView == null) {
            Logger.warn(logTag, "adContainer = $adContainer, curAdView = $curAdView")
            return
        }

        // Only when the view is not already a child, the container's other children are cleared,
        // and the placement is set before the view is added.
        if (adContainer.indexOfChild(curAdView) == -1) {
            adContainer.removeAllViews()
            curAdView.placement = AdConfig.placementId().toString()
            adContainer.addView(curAdView)
            curAdView.startAutoRefresh()
            Logger.info(logTag, "MaxAdView成功添加到 $adContainer 中")
        } else {
            Logger.info(logTag, "MaxAdView已添加到 $adContainer 中")
        }
        adView?.startAutoRefresh()
    }

    override fun getMediaType(): String = "mobpub_media_banner"

    override fun loadAd() {
        if (this.adView == null) {
            // The top activity at the moment of the first load serves as the view's context.
            val view = MaxAdView(this.adId, ActivityHolder.topActivity() /* Activity context */)
            view.setListener(this)
            view.setRevenueListener(this)
            this.adView = view
            // 未显示时暂停自动刷新
            view.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
            this.adView?.stopAutoRefresh()
        }

        // The layout fills the width at the converted height and sits at the bottom center of a
        // FrameLayout parent.
        val heightPx: Int = MaxAdFormat.BANNER.getAdaptiveSize(ActivityHolder.currentContext()).height
        val heightDp = AppLovinSdkUtils.dpToPx(EzCommerceSdk.context, heightPx)
        this.adView?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            heightDp
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        this.adView?.loadAd()
    }

    fun detachBanner() {
        // Returns early when no view exists or the view has no parent; otherwise it removes the
        // view and then pauses refresh.
        val curAdView = this.adView ?: return
        val container = curAdView.parent as? ViewGroup ?: return
        if (container.indexOfChild(curAdView) != -1) {
            container.removeView(curAdView)
        }
        curAdView.stopAutoRefresh()
    }

    // MAX Listeners
    override fun onAdExpanded(ad: MaxAd) {}
    override fun onAdCollapsed(ad: MaxAd) {}
}
