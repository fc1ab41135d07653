// Stand-in for AppLovin MAX (an ad service, not rebuilt): a banner view. A load fills (onAdLoaded, then the revenue callback, on the main
// thread); auto refresh and extra parameters are only kept.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private String placement;
    public final Map<String, String> extraParameters = new HashMap<>();
    public boolean autoRefresh = true;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    /**
     * Unlike MAX, this load never fails (MaxAd.setFilling is not consulted), makes no network
     * request, and ignores the auto-refresh flag and extra parameters, so it fills once per call.
     */
    public void loadAd() {
        Log.i("MAX", "loadAd " + adUnitId);
        FullscreenAd.post(() -> {
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, MaxAd.getFillRevenue(), placement);
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
    }
}
