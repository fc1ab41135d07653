/*
 * Drives one MaxInterstitialAd through the shared base class. The ad object is created on the
 * first load, with this class as its listeners. Readiness comes from the SDK's isReady rather than
 * the base flag, and showAd only asks the SDK to show when that reports ready.
 */
package com.ez.commerce.ad

import android.app.Activity
import android.view.ViewGroup

import com.applovin.mediation.ads.MaxInterstitialAd
import com.ez.commerce.utils.ActivityMgr

class InterAdLogic(private val adId: String) : BaseAdLogic("inter") {

    private var interAd: MaxInterstitialAd? = null

    init {
        entrance = ENTRANCE_DEFAULT_INTER
    }

    fun init() {
        if (interAd == null) {
            interAd = MaxInterstitialAd(adId, ActivityMgr.curActivity).apply {
                setListener(this@InterAdLogic)
                setRevenueListener(this@InterAdLogic)
            }
        }
    }

    override fun getRecordAdType(): String {
        return "mobpub_media_screen"
    }


    override fun realLoadAd(activity: Activity?) {
        if (interAd == null) {
            init()
        }
        interAd?.loadAd()
    }


    override fun isAdReady(): Boolean {
        return interAd?.isReady == true
    }

    override fun showAd(
        entrance: String,
        callback: AdCloseCallback?,
        adContainer: ViewGroup?,
        activity: Activity?
    ) {

        super.showAd(entrance, callback, adContainer, activity)

        // If the ad is not ready, nothing is shown, and the callback stored by super.showAd stays
        // pending until a later hide or failure event.
        if (isAdReady()) {
            interAd?.showAd();
        }
    }

}
