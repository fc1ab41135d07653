// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): a splash ad. A load fills on the main thread; a show puts a plain view in
// the container and fires show and dismiss on the main thread.
package com.anythink.splashad.api;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATSplashAd {
    private final String placementId;
    private final ATSplashAdListener listener;
    private ATAdInfo filled;

    public ATSplashAd(android.content.Context context, String placementId, ATSplashAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setAdSourceStatusListener(ATAdSourceStatusListener listener) {
    }

    public void setLocalExtra(Map<String, Object> extra) {
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(filled != null, filled);
    }

    public void loadAd() {
        Log.i("ATSDK", "splash loadAd " + placementId);
        ATSDK.post(() -> {
            if (ATSDK.fills()) {
                filled = ATSDK.fill(placementId);
                listener.onAdLoaded(false);
            } else {
                listener.onNoAdError(AdError.noFill());
            }
        });
    }

    public void show(Activity activity, ViewGroup container) {
        ATAdInfo shown = filled;
        filled = null;
        if (shown == null) {
            return;
        }
        if (container != null) {
            container.addView(new View(container.getContext()));
        }
        ATSDK.post(() -> {
            listener.onAdShow(shown);
            listener.onAdDismiss(shown, new ATSplashAdExtraInfo());
        });
    }
}
