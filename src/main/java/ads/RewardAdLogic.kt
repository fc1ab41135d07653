/*
 * Wraps one AppLovin MAX rewarded ad unit as an AdLogic. createAd builds the ad once, from the
 * current activity, and registers this object for ad and revenue events. loadAd, isLoaded and
 * showAd then act on that ad, so a load before createAd has succeeded does nothing.
 */
package ads

import android.app.Activity
import android.view.ViewGroup
import app.util.AppStatusManager
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ez.commerce.ad.IAdShowCallback

/**
 * 激励视频广告
 */
class RewardAdLogic(adId: String) : AdLogic("reward", adId),
    MaxRewardedAdListener {
    /**
     * Stays null until createAd finds a current activity.
     */
    var rewardedAd: MaxRewardedAd? = null

    init {
        setEntrance("entrance_default_reward")
    }

    override fun createAd() {
        if (rewardedAd == null) {
            // Without a current activity nothing is created, so requestAd only logs.
            val activity = AppStatusManager.getCurrentActivity() ?: return
            rewardedAd = MaxRewardedAd.getInstance(getAdId(), activity).apply {

                setListener(this@RewardAdLogic)
                setRevenueListener(this@RewardAdLogic)
            }
        }
    }

    override fun loadAd() {
        rewardedAd?.loadAd()
    }

    override fun getMediaType(): String {
        return "mobpub_media_reward"
    }

    override fun isAdCreated(): Boolean = rewardedAd != null

    override fun isLoaded(): Boolean  = rewardedAd?.isReady ?: false

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        vg: ViewGroup?,
        tag: Activity?,
        bundle: Map<String, Any>?
    ) {
        // The base show step runs even when no ad is ready. Only a ready ad is marked as started
        // and shown.
        super.showAd(entrance, callback, vg, tag, bundle)

        if (isLoaded()) {
            markShowStart()
            rewardedAd?.showAd(tag)
        }
    }

    /**
     * Forwards MAX's reward event to the base handler without the reward's amount or label.
     */
    override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        onUserRewarded()
    }
}
