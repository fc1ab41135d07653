// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): a rewarded video (see Ad); a show earns the reward before it closes.
package sg.bigo.ads.api;

import android.app.Activity;

public class RewardVideoAd extends Ad<RewardAdInteractionListener> {
    RewardVideoAd(RewardVideoAdRequest request) {
    }

    public void show(Activity activity) {
        fireShow(() -> listener.onAdRewarded());
    }
}
