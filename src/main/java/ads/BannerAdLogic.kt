package ads

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import adconfig.ABTestReporter
import app.commerce.EzCommercePrefs
import app.config.ConfigManager
import app.util.AppStatusManager
import app.util.LogUtil
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives one MaxAdView banner. createAd builds the view with auto refresh stopped, and loadAd
 * sizes and loads it. showAd attaches it to a container and starts refreshing, while hideBanner
 * detaches it and stops refreshing. The remote banner config decides which entrances may show and
 * sets the refresh interval.
 */
class BannerAdLogic(adId: String) : AdLogic("banner", adId), MaxAdViewAdListener,
    ConfigManager.ConfigListener {

    companion object {
        /**
         * Stores the config even when it is null, which makes canShow refuse every entrance. A
         * load that logBlocked deferred is retried only when preload is enabled for banner and the
         * config has needLoadAd. pendingRefresh is cleared before reloading, so a second update
         * does not reload again.
         */
        private fun BannerAdLogic.onBannerConfig(newConfig: PushInitializer.BannerConfig?) {
            config = newConfig
            LogUtil.info(getLogTag(), "handleBannerConfigUpdate: bannerConfig = $newConfig")

            if (!ABTestReporter.isPreloadEnabled("banner")) return
            if (newConfig != null) {
                if (newConfig.needLoadAd && pendingRefresh.get()) {
                    pendingRefresh.set(false)
                    reloadIfNotReady()
                }
            }
        }
    }

    /**
     * Null until the first fetch finishes; until then canShow returns false and skipIfShowing
     * returns true.
     */
    private var config: PushInitializer.BannerConfig? = null
    /**
     * Set by triggerAd and cleared by showAd, so only loads that finish between those two calls
     * send the Unity message.
     */
    private var notifyUnity: Boolean = false

    private var adView: MaxAdView? = null

    /**
     * Main-thread scope: config work is fetched on IO, then applied back here on the main thread.
     */
    private val scope: CoroutineScope = MainScope()

    private val pendingRefresh = AtomicBoolean(false) // 是否等待配置完成后刷新

    init {
        setEntrance("entrance_default_banner")
        // The listener is registered only after the first config is applied, so onConfigParsed
        // reaches this object only after that point.
        scope.launch {
            val newConfig = withContext(Dispatchers.IO) {
                PushInitializer.getBannerConfig()
            }
            this@BannerAdLogic.onBannerConfig(newConfig)
            // 注册监听器，等待配置更新
            ConfigManager.addConfigListener(this@BannerAdLogic)
        }
    }

    fun hideBanner() {
        setShowing(false)
        val adViewLocal = adView
        // Returns early when there is no view or it has no parent, so stopAutoRefresh and
        // notifyAdClose run only for an attached banner; setShowing(false) happens in every case.
        val parent = adViewLocal?.parent as? ViewGroup ?: return
        if (parent.indexOfChild(adViewLocal) != -1) {
            parent.removeView(adViewLocal)
        }
        adViewLocal?.stopAutoRefresh()
        notifyAdClose(true, 0)
    }


    override fun onConfigParsed() {
        LogUtil.info(getLogTag(), "onConfigUpdated")
        scope.launch {
            val newConfig = withContext(Dispatchers.IO) {
                PushInitializer.getBannerConfig()
            }
            onBannerConfig(newConfig)
        }
    }

    override fun triggerAd(entrance: String) {
        super.triggerAd(entrance)
        notifyUnity = true
    }

    override fun showAd(
        entrance: String, callback: IAdShowCallback?,
        adContainer: ViewGroup?, activity: Activity?, extParams: Map<String, Any>?
    ) {
        super.showAd(entrance, callback, adContainer, activity, extParams)

        // Needs both a container and a view from createAd; otherwise it logs and returns after the
        // base showAd, and the showing state is left unchanged.
        if (adContainer == null || adView == null) {
            LogUtil.error(getLogTag(), "adContainer = $adContainer, curAdView = $adView")
            return
        }

        setShowing(true)
        // Cleared so onAdLoaded from later refreshes does not message Unity; only triggerAd
        // turns it back on.
        notifyUnity = false

        // Re-applies the configured interval before refresh starts, e.g. refreshCdSecond 30 is
        // passed as the text "30".
        val refresh = config?.refreshCdSecond
        if (refresh != null) {
            adView?.let {
                it.setExtraParameter("ad_refresh_seconds", refresh.toString())
                LogUtil.info(getLogTag(), "已修改BannerAutoRefresh时间：${refresh} s")
            }
        }

        // 添加 adView 到容器
        val adViewIndex = adContainer.indexOfChild(adView)
        // When the view is not yet a child, the container is emptied first so the banner ends up
        // as its only child. The placement is set to the days-since-first-open count as text.
        if (adViewIndex == -1) {
            adContainer.removeAllViews()
            adView!!.setPlacement(EzCommercePrefs.getDaysSinceFirstOpen().toString())
            adContainer.addView(adView)
            LogUtil.info(getLogTag(), "MaxAdView成功添加到 $adContainer 中")
        } else {
            LogUtil.info(getLogTag(), "MaxAdView已添加到 $adContainer 中")
        }

        adView?.startAutoRefresh()
    }

    /**
     * Needs a current activity; without one no view is made, isAdCreated stays false and a later
     * call can retry. Auto refresh is stopped at creation so it runs only after showAd starts it.
     */
    override fun createAd() {
        if (adView == null) {
            val currAct = AppStatusManager.getCurrentActivity()
            if (adView == null && currAct != null) {
                val newAdView = MaxAdView(getAdId(), currAct)
                newAdView.setListener(this)
                newAdView.setRevenueListener(this)
                adView = newAdView

                // banner 自动刷新间隔时间由代码动态控制
                newAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                newAdView.stopAutoRefresh()
            }
        }
    }

    override fun canShow(entrance: String): Boolean {
        val bannerConfig = config ?: return false
        val ret = bannerConfig.isEntranceSwitchOn(entrance)
        LogUtil.info(getLogTag(), "entrance[$entrance] canShowAd $ret")
        return ret
    }

    override fun onAdCollapsed(p0: MaxAd) {

    }

    override fun onAdExpanded(p0: MaxAd) {

    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        LogUtil.info(getLogTag(), "当前是否需要通知Unity： $notifyUnity")
        if (notifyUnity) {
            BridgeManager.sendMessageToUnity("122")
        }
    }

    override fun getMediaType(): String {
        return "mobpub_media_banner"
    }

    override fun isAdCreated(): Boolean {
        return adView != null
    }

    /**
     * Without a config, needLoadAd counts as false, so this returns true.
     */
    override fun skipIfShowing(): Boolean {
        val b = config?.needLoadAd ?: false
        return !b
    }

    /**
     * Marks the load as deferred so onBannerConfig can retry it once a config with needLoadAd
     * arrives.
     */
    override fun logBlocked() {
        super.logBlocked()
        pendingRefresh.set(true)
    }

    /**
     * Clears any deferred reload because a load is happening now. Height is 90 dp on tablets and
     * 50 dp otherwise, converted to pixels; width -1 fills the parent, anchored bottom centre.
     */
    override fun loadAd() {
        pendingRefresh.set(false)
        val curAdView = adView ?: return
        val ctx = EzCommerceSdk.context

        val height: Int =
            if (AppLovinSdkUtils.isTablet(ctx)) 90 else 50
        val heightPx: Int = AppLovinSdkUtils.dpToPx(ctx, height)

        curAdView.layoutParams = FrameLayout.LayoutParams(-1, heightPx).apply {
            this.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }
        val refresh = config?.refreshCdSecond
        if (refresh != null) {
            adView?.let {
                it.setExtraParameter("ad_refresh_seconds", refresh.toString())
                LogUtil.info(getLogTag(), "已修改BannerAutoRefresh时间：${refresh} s")
            }
        }
        curAdView.loadAd()
    }
}
