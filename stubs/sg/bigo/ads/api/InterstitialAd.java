// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): an interstitial ad (see Ad for what a show does).
package sg.bigo.ads.api;

import android.app.Activity;

public class InterstitialAd extends Ad<AdInteractionListener> {
    InterstitialAd(InterstitialAdRequest request) {
    }

    public void show(Activity activity) {
        fireShow(null);
    }
}
