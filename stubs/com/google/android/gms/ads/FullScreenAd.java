// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the common part of the interstitial, rewarded and app-open ads. A load
// fills (or fails with "no fill" when told so) on the main thread; a show fires showed, paid, impression, the reward
// and dismissed on the main thread.
package com.google.android.gms.ads;

import android.app.Activity;
import android.util.Log;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.responseInfo = new ResponseInfo(adUnitId);
    }

    protected static <T extends FullScreenAd> void load(String adUnitId, T ad, AdLoadCallback<T> callback) {
        Log.i("MobileAds", "load " + adUnitId);
        MobileAds.post(() -> {
            if (MobileAds.fills()) {
                callback.onAdLoaded(ad);
            } else {
                callback.onAdFailedToLoad(LoadAdError.noFill());
            }
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    protected void showAd(Activity activity, Runnable onWatched) {
        MobileAds.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(MobileAds.revenueMicros()));
            }
            if (callback != null) {
                callback.onAdImpression();
            }
            if (onWatched != null) {
                onWatched.run();
            }
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
