package ad

import android.app.Activity
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.ez.commerce.ad.AdCloseCallback
import tb.ActivityHolder

/**
 * 激励视频广告
 */
class RewardedAdLogic(val adId: String) : AdLogic("reward"),
    MaxRewardedAdListener {
    /**
     * Obtained through getInstance on the first load, with listeners attached once.
     */
    var rewardedAd: MaxRewardedAd? = null

    init {
        this.entrance = defaultRewardEntryPoint
    }
    override fun loadAd() {
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance( adId, ActivityHolder.currentActivity()).apply {

                setListener(this@RewardedAdLogic)
                setRevenueListener(this@RewardedAdLogic)
            }
        }
        rewardedAd?.loadAd()
    }

    override fun getMediaType(): String {
        return "mobpub_media_reward"
    }

    override fun isReady(): Boolean  = rewardedAd?.isReady ?: false

    override fun show(
        entrance: String,
        callback: AdCloseCallback?,
        viewGroup: ViewGroup?,
        activity: Activity?
    ) {
        super.show(entrance, callback, viewGroup, activity)

        if (isReady()) {
            // The activity argument is passed through as given, and may be null.
            rewardedAd?.showAd(activity)
        }
    }

    /**
     * Marks the reward so that onAdHidden reports rewardCount 1 when the ad closes.
     */
    override fun onUserRewarded(maxAd: MaxAd, reward: MaxReward) {
        markRewarded()
    }
}
