/*
 * Binds the shared AdLogic flow to a MAX interstitial. createAd builds the ad object lazily from
 * the current activity and registers this object for load, display and revenue callbacks.
 * Readiness comes from the SDK rather than from the base loaded flag, and showAd reaches the SDK
 * only when an ad is ready.
 */
package ads

import android.app.Activity
import android.view.ViewGroup
import app.util.AppStatusManager
import app.util.LogUtil
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ez.commerce.ad.IAdShowCallback

class InterstitialAdLogic(adId: String) : AdLogic("inter", adId) {

    private var interstitialAd: MaxInterstitialAd? = null

    init {
        setEntrance("entrance_default_inter")
    }

    override fun getMediaType(): String = "mobpub_media_screen"

    override fun loadAd() {
        interstitialAd?.loadAd()
    }

    override fun createAd() {
        if (interstitialAd == null) {
            val activity = AppStatusManager.getCurrentActivity()
            // Without a current activity nothing is created, so isAdCreated stays false and
            // requestAd only logs.
            if (interstitialAd == null && activity != null) {
                interstitialAd = MaxInterstitialAd(getAdId(), activity).also {
                    it.setListener(this)
                    it.setRevenueListener(this)
                }
            }
        }
    }

    override fun isLoaded(): Boolean {
        return interstitialAd?.isReady == true
    }

    override fun isAdCreated(): Boolean = interstitialAd != null

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        vg: ViewGroup?,
        tag: Activity?,
        bundle: Map<String, Any>?
    ) {
        super.showAd(entrance, callback, vg, tag, bundle)
        // If no ad is ready nothing is shown here; the stored callback waits for a later
        // notifyAdClose.
        if (isLoaded()) {
            LogUtil.info(getLogTag(), "调用广告展示接口")
            markShowStart()
            interstitialAd?.showAd(tag)
        }
    }

}
