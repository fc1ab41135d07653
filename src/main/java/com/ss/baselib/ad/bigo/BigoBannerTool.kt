/*
 * Loads Bigo banner ads for one slot and puts the ad view into the container given at show time. A
 * new ad that loads while the old view is still on screen does not remove the old view. The old ad
 * is kept in replacedAd until showAd swaps the views, so the container stays filled during
 * reloads. Revenue is the bid price divided by 1000. The unit reloads after a close, and after a
 * show with auto refresh on it asks BigoAdUtil to load the other slot.
 */
package com.ss.baselib.ad.bigo

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.statistic.AdStatisticsReporter
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.BaseAdTool
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import sg.bigo.ads.api.AdBid
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.AdSize
import sg.bigo.ads.api.BannerAd
import sg.bigo.ads.api.BannerAdLoader
import sg.bigo.ads.api.BannerAdRequest

/**
 * Bigo banner, one of two alternating slots, built like the AdMob banner: "banner1" loads after
 * the configured delay, the other slot when BigoAdUtil.loadAnotherBanner picks it.
 */
class BigoBannerTool(private val slotId: String, private val type: String = "banner1") :
    BaseAdTool("Bigo", "banner", "bigo_banner"), BigoAdTool {

    /**
     * The latest loaded ad; showAd attaches this ad's view.
     */
    private var bannerAd: BannerAd? = null

    /**
     * The previous ad whose view was still in a container when a newer ad loaded. It is released
     * in showAd once the new view takes its place, or in destroy.
     */
    private var replacedAd: BannerAd? = null

    /**
     * Detaches the view from its parent first, then destroys the ad.
     */
    private fun releaseAd(ad: BannerAd) {
        (ad.adView().parent as? ViewGroup)?.removeView(ad.adView())
        ad.destroy()
    }

    override val adBid: AdBid?
        get() = bannerAd?.bid

    /**
     * Set on each ad as it loads, so impressions, clicks and closes of the current ad reach the
     * base hooks.
     */
    private val interactionListener = object : AdInteractionListener {
        override fun onAdImpression() {
            LogUtil.i(tag, "$type onAdImpression")
            onAdShow(null)
            BigoAdUtil.sendAdRevenue(getRevenue())
        }

        override fun onAdClicked() {
            onAdClick()
        }

        override fun onAdOpened() {
            LogUtil.i(tag, "$type onAdOpened")
        }

        override fun onAdClosed() {
            onAdClose()
            // A closed banner starts the next request at once.
            loadAd(NormalLibSdk.getActivity())
        }

        override fun onAdError(error: AdError) {
            onAdShowError(error.code.toString(), error.message)
        }
    }

    private val adLoader = BannerAdLoader.Builder().withAdLoadListener(object : AdLoadListener<BannerAd> {
        override fun onAdLoaded(ad: BannerAd) {
            ad.setAdInteractionListener(interactionListener)
            val oldAd = bannerAd
            // A replaced ad whose view is not attached is destroyed right away. An attached one
            // waits in replacedAd, and any ad already waiting there is released first, so at most
            // one ad waits.
            if (oldAd != null && oldAd != ad) {
                if (oldAd.adView().parent == null) {
                    oldAd.destroy()
                } else {
                    replacedAd?.let { releaseAd(it) }
                    replacedAd = oldAd
                }
            }
            bannerAd = ad
            adNetwork = BigoConst.NETWORK
            // Bid price per thousand impressions turned into revenue per impression; for example,
            // a price of 2.5 gives 0.0025, and a missing bid gives 0.0.
            curRevenue = (ad.bid?.price ?: 0.0) / 1000
            LogUtil.i("custom_banner", "$type Bigo Banner加载成功 revenue = $curRevenue")
            onAdLoaded()
        }

        override fun onError(error: AdError) {
            onAdLoadError(error.code.toString(), error.message)
            loadAdWhenError()
        }
    }).build()

    init {
        entrance = AdStatisticsReporter.getBannerEntrance()
        // Only "banner1" schedules a load at creation; the other slot loads when it is asked to.
        if (type == "banner1") {
            delayLoad()
        }
    }

    override fun delayLoad() {
        val mediationConfig = MediationConfigMgr.getMediationConfig(adPlatform, adType)
        if (!mediationConfig.isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        // lazyInitSecond is in seconds; for example, 3 becomes a delay of 3000 ms.
        TaskManager.execTaskOnUIThreadDelay({ loadAd(NormalLibSdk.getActivity()) }, mediationConfig.lazyInitSecond * 1000L)
    }

    override fun loadAd(context: Context?) {
        super.loadAd(context)
        if (!MediationConfigMgr.getMediationConfig(adPlatform, adType).isSwitchOn) {
            LogUtil.e(tag, "mediationConfig配置关闭，不请求")
            return
        }
        // Returns while isLoading is set, so a second call does not start another request.
        if (isLoading) {
            return
        }
        // The shown view stays in its container until the new ad replaces it.
        onAdRequest()
        adLoader.loadAd(BannerAdRequest.Builder().withSlotId(slotId).withAdSizes(AdSize.BANNER).build())
    }

    override fun checkIsAdReadyNoLoad(): Boolean {
        // A null bannerAd gives false, and an expired ad counts as not ready even if the base
        // check passes.
        return bannerAd?.isExpired == false && super.checkIsAdReadyNoLoad()
    }

    override fun destroy() {
        super.destroy()
        bannerAd?.let { ad ->
            (ad.adView().parent as? ViewGroup)?.removeView(ad.adView())
            ad.destroy()
        }
        bannerAd = null
        replacedAd?.let { releaseAd(it) }
        replacedAd = null
    }

    /**
     * destroy frees both the current and the waiting ad before a fresh request starts.
     */
    override fun resetErrorAndLoad(context: Context?) {
        destroy()
        loadAd(context)
    }

    override fun retrieveAdInfo() {
        // Same per-thousand conversion as on load, from the current ad's bid.
        curRevenue = (bannerAd?.bid?.price ?: 0.0) / 1000
    }

    override fun showAd(entrance: String, adCloseListener: RewardAdCloseListener?, activity: Activity?, container: ViewGroup?) {
        super.showAd(entrance, adCloseListener, activity, container)
        val bannerView = bannerAd?.adView()
        // With no container or no loaded view, nothing is shown. The refresh message is still sent
        // when auto refresh is on.
        if (container == null || bannerView == null) {
            LogUtil.e(tag, "$type adContainer = $container, bannerView = $bannerView")
            if (NormalLibSdk.getInitData().isBannerAutoRefreshEnabled) {
                AdUtil.sendRefreshBannerMsg(true, entrance)
            }
            return
        }
        onAdPreShow()
        (bannerView.parent as? ViewGroup)?.takeIf { it != container }?.removeView(bannerView)
        // If the view is already in this container, the container is left as it is, so repeated
        // shows keep the same view.
        if (container.indexOfChild(bannerView) == -1) {
            container.removeAllViews()
            container.addView(bannerView)
        }
        // The old view left the container with removeAllViews, so the waiting ad is released now
        // unless it is the ad just shown.
        replacedAd?.takeIf { it != bannerAd }?.let { releaseAd(it) }
        replacedAd = null
        if (NormalLibSdk.getInitData().isBannerAutoRefreshEnabled) {
            AdUtil.sendRefreshBannerMsg(true, entrance)
            // The other slot is loaded only while this slot still holds a ready, unexpired ad.
            if (checkIsAdReadyNoLoad()) {
                BigoAdUtil.loadAnotherBanner(this)
            }
        }
    }
}
