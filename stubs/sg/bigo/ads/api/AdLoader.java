// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the common part of the loaders: a load fills on the main thread, or fails
// with "no fill" when told so.
package sg.bigo.ads.api;

import android.util.Log;

import sg.bigo.ads.BigoAdSdk;

public abstract class AdLoader<A, R extends AdRequest> {
    private final AdLoadListener<A> listener;

    protected AdLoader(AdLoadListener<A> listener) {
        this.listener = listener;
    }

    protected abstract A create(R request);

    public void loadAd(R request) {
        Log.i("BigoAdSdk", "loadAd " + (request == null ? null : request.getSlotId()));
        BigoAdSdk.post(() -> {
            if (listener == null) {
                return;
            }
            if (BigoAdSdk.fills() && request != null) {
                listener.onAdLoaded(create(request));
            } else {
                listener.onError(new AdError(AdError.ERROR_CODE_NO_FILL, "no fill"));
            }
        });
    }
}
