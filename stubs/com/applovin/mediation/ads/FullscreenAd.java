// Stand-in for AppLovin MAX (an ad service, not rebuilt): the common part of the full-screen ads. A load fills (onAdLoaded on the main thread; a no-fill error instead after MaxAd.setFilling(false) on the main
// thread); a show of a filled ad fires displayed, revenue, a click (after MaxAd.setClicking(true)), the reward hook and hidden on the main thread, and
// uses the ad up; a show with nothing filled fires onAdDisplayFailed.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        Log.i("MAX", "loadAd " + adUnitId);
        post(() -> {
            if (!MaxAd.isFilling()) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
                }
                return;
            }
            loadedAd = new MaxAd(adUnitId, format, MaxAd.getFillRevenue(), null);
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void showAd() {
        showAd((String) null);
    }

    public void showAd(String placement) {
        MaxAd filled = loadedAd;
        loadedAd = null;
        post(() -> {
            if (filled == null) {
                if (listener != null) {
                    listener.onAdDisplayFailed(new MaxAd(adUnitId, format, 0.0, placement), new MaxError(-1, "No ad is loaded"));
                }
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, format, filled.getRevenue(), placement);
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (MaxAd.isClicking() && listener != null) {
                listener.onAdClicked(ad);
            }
            onWatched(ad);
            if (listener != null) {
                listener.onAdHidden(ad);
            }
        });
    }

    /** Between display and hide; the rewarded ad gives its reward here. */
    void onWatched(MaxAd ad) {
    }

    public void destroy() {
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }
}
