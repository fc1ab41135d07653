// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a banner view. A load fills (onAdLoaded on the main thread, or a "no fill"
// error when told so); a filled view that is on screen pays and fires onAdImpression once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private boolean loading;
    private boolean impressionDue;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * No check here that the ad size and ad unit id are set, unlike Google Mobile Ads, which
     * throws IllegalStateException when either is missing at loadAd.
     */
    public void loadAd(AdRequest request) {
        Log.i("MobileAds", "load banner " + adUnitId);
        loading = true;
        MobileAds.post(() -> {
            loading = false;
            if (!MobileAds.fills()) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(LoadAdError.noFill());
                }
                return;
            }
            responseInfo = new ResponseInfo(adUnitId);
            impressionDue = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            if (isAttachedToWindow()) {
                impression();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MobileAds.post(this::impression);
    }

    private void impression() {
        if (!impressionDue || !isAttachedToWindow()) {
            return;
        }
        impressionDue = false;
        if (onPaidEventListener != null) {
            // The paid amount is the fixed value set through MobileAds.setStandInRevenueMicros,
            // not a price reported by the ad network.
            onPaidEventListener.onPaidEvent(new AdValue(MobileAds.revenueMicros()));
        }
        if (adListener != null) {
            adListener.onAdImpression();
        }
    }

    public void destroy() {
        responseInfo = null;
        impressionDue = false;
        adListener = null;
    }
}
