// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): a splash ad. Shown in a container, it puts a plain view there and fires
// impression, finished and closed on the main thread.
package sg.bigo.ads.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import sg.bigo.ads.BigoAdSdk;

public class SplashAd extends Ad<SplashAdInteractionListener> {
    SplashAd(SplashAdRequest request) {
    }

    public void show(Activity activity) {
        fireShow(() -> listener.onAdFinished());
    }

    public void showInAdContainer(ViewGroup container) {
        if (!isExpired()) {
            container.addView(new View(container.getContext()));
            destroy();
            BigoAdSdk.post(() -> {
                SplashAdInteractionListener l = listener;
                if (l != null) {
                    l.onAdImpression();
                    l.onAdFinished();
                    l.onAdClosed();
                }
            });
        } else {
            fireShow(null);
        }
    }
}
