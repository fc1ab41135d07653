/*
 * Wraps a single TopOn ATBannerView for one placement and turns its SDK callbacks into the
 * reporting hooks of BaseAdTool. Every load first checks the mediation config switch. The view is
 * created on the first load that gets past that check, then reused until destroy. The listener
 * copies network, third-party ID and revenue from ATAdInfo into shared fields before calling
 * onAdLoaded or onAdShow, so those hooks see current values. showAd moves the view into a caller's
 * container, and a close detaches it and starts a new load. Only the "banner1" instance schedules
 * its own delayed first load; others wait for an explicit loadAd call.
 */
package com.ss.baselib.ad.topon

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdSourceStatusListener
import com.anythink.core.api.AdError
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * TOPON横幅广告管理器
 */
class TopOnBannerAdTool(
    adId: String,
    private val type: String = "banner1" //标识banner1和banner2
) : BaseAdTool(
    "TOPON",
    "banner",
    "topon_banner"
) {
    private val placementId = adId //广告ID
    private var adView: ATBannerView? = null //横幅广告View

    /**
     * Lazy, so the listener is built the first time loadAd attaches it to a new view; its
     * callbacks read adView, which may already be null after destroy.
     */
    private val adListener: ATBannerListener by lazy {
        object : ATBannerListener {
            override fun onBannerLoaded() {
                // The loaded callback carries no ATAdInfo, so the top ad info is read from the
                // view's status; parsing happens before onAdLoaded so the fields are filled when
                // it runs.
                val adInfo = adView?.checkAdStatus()?.atTopAdInfo
                parseAdInfo(adInfo)
                LogUtil.i(
                    tag,
                    "$type onBannerLoaded adNetwork = $adNetwork, thirdPartyAdId = $thirdPartyAdId, revenue = $curRevenue, adInfo = $adInfo"
                )
                LogUtil.i(
                    "custom_banner",
                    "$type topon onBannerLoaded adNetwork = $adNetwork, thirdPartyAdId = $thirdPartyAdId, revenue = $curRevenue, adInfo = $adInfo"
                )
                onAdLoaded()
            }

            override fun onBannerFailed(error: AdError?) {
                LogUtil.e(tag, "$type onBannerFailed error = ${error?.fullErrorInfo}")
                LogUtil.e("custom_banner", "$type topon onBannerFailed error = ${error?.fullErrorInfo}")
                // Passes null code and desc when the SDK gives no error object.
                onAdLoadError(error?.code, error?.desc)
                loadAdWhenError() //加载失败，重新加一个广告
            }

            override fun onBannerClicked(adInfo: ATAdInfo?) {
                LogUtil.i(tag, "$type onRewardedVideoAdPlayClicked adInfo = $adInfo")
                onAdClick()
            }

            override fun onBannerShow(adInfo: ATAdInfo?) {
                LogUtil.i(tag, "$type onBannerShow adInfo = $adInfo")
                handleAdShow(adInfo)
            }

            override fun onBannerClose(adInfo: ATAdInfo?) {
                LogUtil.i(
                    tag,
                    "$type onRewardedVideoAdClosed adInfo = $adInfo, closeListener = $adCloseListener"
                )
                // Detaching here means the next showAd adds the view to its container again. The
                // reload below uses the current activity; if that is null, loadAd skips the
                // request after its switch check.
                if (adView?.parent is ViewGroup) {
                    adView?.parent?.let { (it as? ViewGroup)?.removeView(adView) }
                }
                onAdClose()
                loadAd(NormalLibSdk.getActivity())
            }

            override fun onBannerAutoRefreshed(adInfo: ATAdInfo?) {
                LogUtil.i(tag, "$type onBannerAutoRefreshed adInfo = $adInfo")
            }

            override fun onBannerAutoRefreshFail(error: AdError?) {
                LogUtil.e(tag, "$type onBannerAutoRefreshFail adInfo = $error");
            }
        }
    }

    /**
     * 处理广告显示逻辑
     */
    private fun handleAdShow(adInfo: ATAdInfo?) {
        parseAdInfo(adInfo)
        // Builds a placeholder ID from thirdPartyAdId when the SDK gives no showId, so onAdShow
        // always gets a non-null string.
        onAdShow(adInfo?.showId ?: ("null showId(thirdPartyAdId:$thirdPartyAdId)"))
        TopOnAdUtil.instance.sendAdRevenue(adInfo)
    }

    /**
     * 解析广告信息，赋值给对应变量，供后续上报使用
     */
    private fun parseAdInfo(adInfo: ATAdInfo?) {
        adNetwork = adInfo?.networkName //如Facebook
        thirdPartyAdId = adInfo?.networkPlacementId //第三方广告ID
        // All three fields are overwritten on each call, with null for the first two and 0.0
        // revenue when adInfo or its revenue is missing.
        curRevenue = adInfo?.publisherRevenue ?: 0.0 //广告收入
    }

    /**
     * Only logs per-source bidding and load events, tagged with the banner type.
     */
    private val adSourceStatusListener = object : ATAdSourceStatusListener {
        override fun onAdSourceBiddingAttempt(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "$type onAdSourceBiddingAttempt adInfo = $adInfo")
        }

        override fun onAdSourceBiddingFilled(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "$type onAdSourceBiddingFilled adInfo = $adInfo")
        }

        override fun onAdSourceBiddingFail(adInfo: ATAdInfo?, error: AdError?) {
            LogUtil.e(
                tag,
                "$type onAdSourceBiddingFail adInfo = $adInfo, error = ${error?.fullErrorInfo}"
            )
        }

        override fun onAdSourceAttempt(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "$type onAdSourceAttempt adInfo = $adInfo")
        }

        override fun onAdSourceLoadFilled(adInfo: ATAdInfo?) {
            LogUtil.i(tag, "$type onAdSourceLoadFilled adInfo = $adInfo")
        }

        override fun onAdSourceLoadFail(adInfo: ATAdInfo?, adError: AdError?) {
            LogUtil.e(
                tag,
                "$type onAdSourceLoadFail adInfo = $adInfo, error = ${adError?.fullErrorInfo}"
            )
        }
    }

    init {
        entrance = AdStatisticsReporter.instance.getBannerEntrance()
        // Other types are loaded later by an explicit loadAd call.
        if (type == "banner1") { //banner1创建后即按配置延迟加载
            delayLoad()
        }
    }

    /**
     * 根据云控配置，延迟加载广告
     */
    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (mediationConfig.isSwitchOn) {
            // The value is in seconds and is multiplied by 1000 for the delay, e.g. 3 gives 3000
            // ms. The app context is used when no activity is available.
            val lazyInitSecond = mediationConfig.lazyInitSecond_2
            LogUtil.e(tag, "延迟 $lazyInitSecond s加载广告")
            TaskManager.execTaskOnUIThreadDelay({
                loadAd(NormalLibSdk.getActivity() ?: BaseLibApp.getAppContext())
            }, lazyInitSecond * 1000L)
        } else {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
        }
    }

    /**
     * The view is removed only if it is really a child of its parent. It is then destroyed and
     * cleared, so the next loadAd builds a fresh view.
     */
    override fun destroy() {
        super.destroy()
        adView?.let {
            var parent = it.parent
            if (parent is ViewGroup && parent.indexOfChild(adView) != -1) {
                (parent as? ViewGroup)?.removeView(adView)
            }
            it.destroy()
        }
        adView = null
    }

    override fun loadAd(context: Context?) {
        val mediationConfig = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        // The switch check comes first, so a disabled config returns before super.loadAd,
        // onAdRequest or any view work.
        super.loadAd(context)
        val loading = isLoading
        LogUtil.i(tag, "$type loadAd isLoading = $loading")
        if (!loading && context != null) { //正在加载或者活动已销毁
            // Clears the flag that resetErrorAndLoad sets just before calling this method.
            forceLoad = false
            onAdRequest()
            // Placement, listener and size are fixed by the context given on the first creation;
            // later loads reuse this view.
            if (adView == null) {
                adView = ATBannerView(context).apply {
                    setPlacementId(placementId)
                    setBannerAdListener(adListener)

                    //传递自定义参数
                    val localParams = hashMapOf<String, Any>().apply {
                        val uuid = SharedPreferencesDataManager.getInstance().uuid
                        put("user_id", uuid) //设置用户ID
                        val packageName = BaseLibApp.getAppContext().packageName
                        put("user_custom_data", packageName) //设置自定义数据
                    }
                    //设置自适应宽高
                    val displayMetrics = context.resources.displayMetrics
                    val width = displayMetrics.widthPixels
                    // Height is width divided by 6.4, truncated; e.g. 1080 px wide gives 168.75,
                    // so 168 px.
                    val height = (width / 6.4f).toInt()
                    localParams["key_width"] = width
                    localParams["key_height"] = height
                    setLocalExtra(localParams)
                    //设置宽高
                    val layoutParams = FrameLayout.LayoutParams(width, height).apply {
                        // Pins the banner to the bottom center of its parent.
                        gravity = android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL
                    }
                    setLayoutParams(layoutParams)
                }
            }
            adView?.loadAd()
        }
    }

    /**
     * 加载失败后，重新加载广告
     */
    override fun resetErrorAndLoad(context: Context?) {
        LogUtil.i(tag, "$type resetErrorAndLoad")
        forceLoad = true
        loadAd(context)
    }

    /**
     * Refreshes the reporting fields from the view's current status without starting a load; all
     * become null or 0.0 when there is no view.
     */
    override fun retrieveAdInfo() {
        val adInfo = adView?.checkAdStatus()?.atTopAdInfo
        parseAdInfo(adInfo)
    }

    override fun showAd(
        entrance: String,
        adCloseListener: RewardAdCloseListener?,
        activity: Activity?,
        container: ViewGroup?
    ) {
        super.showAd(entrance, adCloseListener, activity, container)
        if (container != null && adView != null) {
            LogUtil.i(
                tag, "$type showAd container = $container, closeListener = $adCloseListener")
            onAdPreShow()
            adView?.apply {
                //把BannerView放置在容器中
                (parent as? ViewGroup)?.let { parentContainer ->
                    if (parentContainer != container) {
                        parentContainer.removeView(this)
                    }
                }

                // Clears any other children of the container before adding the banner. If the
                // banner is already there, the container is left unchanged.
                if (container.indexOfChild(this) == -1) {
                    container.removeAllViews()
                    container.addView(this)
                    LogUtil.i(this@TopOnBannerAdTool.tag, "$type BannerView成功添加到容器中")
                } else {
                    LogUtil.i(this@TopOnBannerAdTool.tag, "$type BannerView已添加到容器中")
                }

                // Readiness is checked without starting a load. When refresh is on, a refresh
                // message is sent, and the other banner is loaded only if this one is ready.
                val isLoad = checkIsAdReadyNoLoad()
                if (NormalLibSdk.getInitData().isBannerRefreshOn()) {
                    //刷新banner广告
                    AdUtil.sendRefreshBannerMsg(true, entrance)
                    if (isLoad) {
                        TopOnAdUtil.instance.loadAnotherBanner(this@TopOnBannerAdTool) //显示广告后加载另外一个banner
                    }
                }
            }
        } else {
            // With no container or no view nothing is shown, but the refresh message is still sent
            // when refresh is enabled.
            LogUtil.e(tag, "$type adContainer = $container, curAdView = $adView")
            if (NormalLibSdk.getInitData().isBannerRefreshOn()) {
                AdUtil.sendRefreshBannerMsg(true, entrance)
            }
        }
    }

}
