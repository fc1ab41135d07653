// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): a banner ad; its view fires the impression once it is on screen.
package sg.bigo.ads.api;

import android.view.View;
import android.widget.FrameLayout;

import sg.bigo.ads.BigoAdSdk;

public class BannerAd extends Ad<AdInteractionListener> {
    private View adView;
    private boolean impressionDue = true;

    BannerAd(BannerAdRequest request) {
    }

    public View adView() {
        if (adView == null) {
            adView = new FrameLayout(BigoAdSdk.getContext()) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    BigoAdSdk.post(BannerAd.this::impression);
                }
            };
        }
        return adView;
    }

    private void impression() {
        if (impressionDue && adView != null && adView.isAttachedToWindow() && listener != null) {
            impressionDue = false;
            listener.onAdImpression();
        }
    }
}
