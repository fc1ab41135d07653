/*
 * Wraps an AppLovin MAX rewarded ad in the BaseAdLogic flow. The MaxRewardedAd is created lazily
 * by init(), bound to ActivityMgr.curActivity, with this object as its ad and revenue listener.
 * realLoadAd creates it on demand before loading. showAd lets the base class handle the entrance
 * and callback, then shows the ad only if it is ready.
 */
package com.ez.commerce.ad

import android.app.Activity
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ez.commerce.utils.ActivityMgr

class RewardAdLogic(private val adId: String) : BaseAdLogic("reward"), MaxRewardedAdListener{
    private var rewardedAd: MaxRewardedAd? = null

    // region lifeCycle
    init {
        this.entrance = ENTRANCE_DEFAULT_REWARD
    }

    override fun getRecordAdType(): String {
        return "mobpub_media_reward"
    }

    fun init() {
        if (rewardedAd == null) {
            // Created once; while it is non-null, later init() calls keep the existing instance
            // and listeners.
            rewardedAd =
                MaxRewardedAd.getInstance(adId, ActivityMgr.curActivity).apply {
                    setListener(this@RewardAdLogic)
                    setRevenueListener(this@RewardAdLogic)
                }
        }
    }

    override fun isAdReady(): Boolean {
        return if (rewardedAd != null) rewardedAd!!.isReady else false
    }

    override fun realLoadAd(activity: Activity?) {
        if (rewardedAd == null) {
            init()
        }
        rewardedAd?.loadAd()
    }

    override fun showAd(
        entrance: String,
        callback: AdCloseCallback?,
        group: ViewGroup?,
        activity: Activity?
    ) {
        super.showAd(entrance, callback, group, activity)
        // super.showAd still runs when the ad is not ready, but nothing is shown.
        if (isAdReady()) {
            rewardedAd?.showAd(activity)
        }
    }

    // endregion

    // region listener
    override fun onRewardedVideoStarted(p0: MaxAd) {
        super.onRewardedVideoStarted(p0)
    }

    override fun onUserRewarded(p0: MaxAd, p1: MaxReward) {
        // Forwards to the base no-argument onUserRewarded, dropping the MaxReward details.
        onUserRewarded()
    }
    // endregion
}
