// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): an interstitial. A load fills on the main thread; a show fires show and
// close on the main thread.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private ATAdInfo filled;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(filled != null, filled);
    }

    public void load() {
        Log.i("ATSDK", "interstitial load " + placementId);
        ATSDK.post(() -> {
            if (ATSDK.fills()) {
                filled = ATSDK.fill(placementId);
                listener.onInterstitialAdLoaded();
            } else {
                listener.onInterstitialAdLoadFail(AdError.noFill());
            }
        });
    }

    /**
     * Unlike the SDK, which opens a full-screen ad and reports close only when the user dismisses
     * it, this stub displays nothing and fires show then close back to back.
     */
    public void show(Activity activity) {
        ATAdInfo shown = filled;
        filled = null;
        ATSDK.post(() -> {
            if (shown == null) {
                listener.onInterstitialAdVideoError(new AdError("4002", "no ad is loaded"));
                return;
            }
            listener.onInterstitialAdShow(shown);
            listener.onInterstitialAdClose(shown);
        });
    }
}
