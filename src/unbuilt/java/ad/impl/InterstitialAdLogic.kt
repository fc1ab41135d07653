/*
 * Drives a MAX interstitial on top of AdLogic, creating it against the current activity and
 * showing it in the activity passed to showAd.
 */
package ad.impl

import android.app.Activity
import android.view.ViewGroup
import app.consent.ActivityMgr
import app.consent.LogUtil
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ez.commerce.ad.IAdShowCallback

class InterstitialAdLogic(adId: String) : AdLogic("inter", adId) {

    private var interstitialAd: MaxInterstitialAd? = null

    init {
        mEntrance = "entrance_default_inter"
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        placementParams: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, placementParams)

        if (isLoaded()) {
            LogUtil.info(TAG, "调用广告展示接口")
            markShowStart()
            // Shows only when the SDK reports ready; otherwise showAd just stores the callback.
            interstitialAd?.showAd(activity)
        }
    }

    override fun isAdCreated() = interstitialAd != null
    override fun createAd() {
        if (interstitialAd == null) {
            // With no current activity nothing is created, and tryLoad then logs that the loader
            // is not initialized.
            val activity = ActivityMgr.getCurrentActivity()
            if (interstitialAd == null && activity != null) {
                interstitialAd = MaxInterstitialAd(adId, activity).also {
                    it.setListener(this)
                    it.setRevenueListener(this)
                }
            }
        }
    }

    override fun mediaType() = "mobpub_media_screen"
    override fun loadAd() { interstitialAd?.loadAd() }

    /**
     * Readiness comes from the SDK, so an ad that was never created counts as not loaded.
     */
    override fun isLoaded(): Boolean = interstitialAd?.isReady ?: false
}
