/*
 * Wraps one AdMob banner AdView behind the BaseAdTool interface. Construction builds the view and
 * sets an hourly refresh parameter; only the "banner1" type also schedules a delayed first load,
 * and that load is gated by the mediation switch. The AdListener callbacks feed state back:
 * success sets the loaded flag and reads the network and third-party id from the response, failure
 * clears the flag and calls loadAdWhenError, and close starts a new load. showAd moves the view
 * into the caller's container and, when ads are switched on, sends a refresh message. destroy
 * detaches and releases the view, and loadAd recreates it on demand.
 */
package com.ss.baselib.ad.admob

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/*
构造方法启动一次自动刷新
 */
class AdmobBannerAd(private val adId: String, private val type: String = "banner1") : BaseAdTool("Admob", "banner", "admob_banner") {
    private var adView: AdView? = null
    private var paidEventListener: OnPaidEventListener? = null
    /**
     * Set only in onAdLoaded and cleared on load failure or destroy; checkIsAdReadyNoLoad reads
     * it.
     */
    private var loaded = false
    private val adListener = object : AdListener() {
        override fun onAdLoaded() {
            super.onAdLoaded()
            LogUtil.i(tag, "$type 广告加载成功")
            LogUtil.i("custom_banner", "${type} Admob Banner加载成功")
            loaded = true
            // Runs before the base onAdLoaded, so adNetwork and thirdPartyAdId are already filled
            // in when that method runs.
            retrieveAdInfo()
            this@AdmobBannerAd.onAdLoaded()
        }

        override fun onAdImpression() {
            super.onAdImpression()
            LogUtil.i(tag, "${type} onAdImpression")
            onAdShow(thirdPartyAdId)
        }

        override fun onAdOpened() {
            super.onAdOpened()
            LogUtil.i(tag, "${type} onAdOpened")
        }

        override fun onAdClicked() {
            super.onAdClicked()
            LogUtil.i(tag, "${type} onAdClicked")
            onAdClick()
        }

        override fun onAdClosed() {
            super.onAdClosed()
            LogUtil.i(tag, "${type} onAdClosed")
            onAdClose()
            // Each close leads to a new request against the current activity; loadAd returns early
            // if that activity is null.
            loadAd(NormalLibSdk.getActivity())
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            super.onAdFailedToLoad(adError)
            LogUtil.e(tag, "${type} Ad failed to load : $adError")
            onAdLoadError(adError.code.toString(), adError.message)
            loaded = false
            loadAdWhenError()
        }
    }
    init {
        entrance = AdStatisticsReporter.getCurrentEntrance()
        initAndLoad()
    }

    private fun initAndLoad() {
        createAdView()
        setAdRefreshParam(true, 3600 * 1000L)
        if (type == "banner1"){
            //只有banner1在创建时加载
            delayLoad()
        }
    }

    private fun createAdView() {
        val context = NormalLibSdk.getContext()?: return
        // Returning early keeps an existing view, so its listeners and settings are not set up
        // twice.
        if (adView != null) {
            return
        }
        adView = AdView(context)
        adView?.setAdSize(AdSize.BANNER)//横幅
        adView?.setAdUnitId(adId)
        adView?.adListener = adListener
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                .WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        adView?.layoutParams = layoutParams
        if (paidEventListener == null) {
            // The listener is created once and reused for every rebuilt view. It reads the adView
            // field when an event fires, so it always refers to the current view.
            paidEventListener = OnPaidEventListener { adValue ->
                curRevenue =
                    adValue.valueMicros / 1_000_000.0
                LogUtil.i(
                    "admob_open", type
                            + " onPaidEvent:" + curRevenue + ", currencyCode:" + adValue.currencyCode
                            + ", precisionType:" + adValue.precisionType + ", thirdPartyAdId:"
                            + thirdPartyAdId
                )
                onUploadRevenue(curRevenue)
                AdMobAdUtil.sendAdRevenue(adValue, adView)
            }
        }
        adView?.onPaidEventListener = paidEventListener
    }



    override fun checkIsAdReadyNoLoad(): Boolean {
        // A null view, for example after destroy, counts as not ready whatever the flag says.
        return (adView?.run {
            loaded
        } ?: false)
    }

    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        // lazyInitSecond is in seconds; a value of 5 becomes a 5000 ms delay on the UI thread.
        val delaySecond = mediationConfig.lazyInitSecond
        LogUtil.i(tag, "延迟 $delaySecond s加载广告")
        TaskManager.execTaskOnUIThreadDelay({
            loadAd(NormalLibSdk.getActivity())
        }, delaySecond * 1000L)
    }

    override fun destroy() {
        mHadReward = false
        setShowing(false)
        var parent = adView?.parent
        val container = parent as? ViewGroup
        // Removal is skipped when the view has no parent or is not a direct child of it.
        if (container != null && container.indexOfChild(adView) != -1) {
            container.removeView(adView)
        }
        adView?.destroy()
        // Clearing the reference makes the next loadAd build a fresh view through createAdView.
        adView = null
        loaded = false
    }

    override fun isLoading(): Boolean {
        return adView?.isLoading ?: false
    }

    override fun loadAd(context: Context?) {
        // The base loadAd always runs first, even when the context is null or the switch is off.
        super.loadAd(context)
        if (context == null) {
            return
        }
        val mediationConfig = MediationConfigMgr.getMediationConfig2(adPlatform, adType)
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        if (adView == null) {
            createAdView()
        }
        // Reported just before every request, so retries after errors and reloads after close are
        // counted too.
        onAdRequest()
        adView?.loadAd(AdRequest.Builder().build())
    }

    override fun resetErrorAndLoad(context: Context?) {
        destroy()
        loadAd()
    }

    override fun retrieveAdInfo() {
        adView?.let {
            // Both values come from the latest responseInfo, so they describe the most recently
            // loaded ad.
            adNetwork = AdMobAdUtil.getStatAdNetworkName(it.responseInfo)
            thirdPartyAdId = AdMobAdUtil.getThirdPartyAdId(it.responseInfo)
        }

    }


    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, adCloseListener, activity, container)
        val bannerContainer = container
        val bannerView = adView
        // Without a container or a view nothing is shown, but a refresh message is still sent when
        // ads are switched on.
        if (bannerContainer == null || bannerView == null) {
            LogUtil.e(tag, "$type adContainer = $bannerContainer, curAdView = $bannerView")
            if (NormalLibSdk.getInitData().isAdSwitchOn) {
                AdUtil.sendRefreshBannerMsg(true, entrance)
            }
            return
        }

        //开始展示
        onAdPreShow()
        run {
            //先解除原有的所在容器关系
            val bannerParent = (bannerView.parent as? ViewGroup)
            // A view can have only one parent, and addView throws IllegalStateException otherwise,
            // so the view is first removed from any other container.
            if (bannerParent != null && bannerParent != bannerContainer) {
                bannerParent.removeView(bannerView)
            }
            //两者没有容器关系,需要添加到容器中
            val hadAdded = bannerContainer.indexOfChild(bannerView) != -1
            if (!hadAdded) {
                // Emptying the container first leaves this banner as its only child.
                bannerContainer.removeAllViews()
                bannerContainer.addView(bannerView)
                LogUtil.i(tag, "$type BannerView成功添加到容器中")
            } else {
                LogUtil.i(tag, "$type BannerView已添加到容器中")
            }
        }
        // The view stays placed even when ads are off; only the refresh message and the follow-up
        // load are skipped.
        if (!NormalLibSdk.getInitData().isAdSwitchOn){
            return
        }
        AdUtil.sendRefreshBannerMsg(true, entrance)
        // Only a banner whose last load succeeded is passed to loadAnotherBanner; an unloaded one
        // shown here is not.
        if (checkIsAdReadyNoLoad()) {
            AdMobAdUtil.loadAnotherBanner(this)
        }
    }
}
