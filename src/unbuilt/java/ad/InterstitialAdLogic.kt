/*
 * Interstitial form of AdLogic, backed by a MAX interstitial object for one ad unit. The object is
 * created on the first load and reused, and readiness and showing are delegated to it.
 */
package ad

import android.app.Activity
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ez.commerce.ad.AdCloseCallback
import tb.ActivityHolder

/**
 * 插屏广告
 */
class InterstitialAdLogic(val adId: String) : AdLogic("inter") {
    var interstitialAd: MaxInterstitialAd? = null

    init {
        this.entrance = defaultInterEntryPoint
    }

    override fun loadAd() {
        if (interstitialAd == null) {
            // Created once, with the activity that is current at that moment, and registered as
            // both listeners.
            interstitialAd = MaxInterstitialAd(adId, ActivityHolder.currentActivity()).apply {
                setListener(this@InterstitialAdLogic)
                setRevenueListener(this@InterstitialAdLogic)
            }
        }
        interstitialAd?.loadAd()
    }

    override fun getMediaType(): String {
        return "mobpub_media_screen"
    }

    /**
     * Readiness comes from the SDK object rather than the loaded flag, and is false before the
     * first load.
     */
    override fun isReady(): Boolean = interstitialAd?.isReady ?: false

    override fun show(
        entrance: String,
        callback: AdCloseCallback?,
        viewGroup: ViewGroup?,
        activity: Activity?
    ) {
        super.show(entrance, callback, viewGroup, activity)

        // If no ad is ready, nothing is shown and the stored callback is not called here.
        if (isReady()) {
            interstitialAd?.showAd()
        }
    }
}
