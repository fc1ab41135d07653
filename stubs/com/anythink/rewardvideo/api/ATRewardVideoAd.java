// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): a rewarded video. A load fills on the main thread; a show fires play
// start, reward, play end and closed on the main thread.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdSourceStatusListener;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoExListener listener;
    private ATAdInfo filled;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /**
     * The listener is dropped here, so no ad-source event ever fires, unlike the SDK.
     */
    public void setAdSourceStatusListener(ATAdSourceStatusListener listener) {
    }

    public void setAdListener(ATRewardVideoExListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(filled != null, filled);
    }

    public void load(Context context) {
        Log.i("ATSDK", "reward load " + placementId);
        ATSDK.post(() -> {
            if (ATSDK.fills()) {
                filled = ATSDK.fill(placementId);
                listener.onRewardedVideoAdLoaded();
            } else {
                listener.onRewardedVideoAdFailed(AdError.noFill());
            }
        });
    }

    /**
     * Unlike the SDK, nothing is displayed: start, reward, end and close fire back to back, with
     * no one watching.
     */
    public void show(Activity activity) {
        ATAdInfo shown = filled;
        filled = null;
        ATSDK.post(() -> {
            if (shown == null) {
                listener.onRewardedVideoAdPlayFailed(new AdError("4002", "no ad is loaded"), null);
                return;
            }
            listener.onRewardedVideoAdPlayStart(shown);
            listener.onReward(shown);
            listener.onRewardedVideoAdPlayEnd(shown);
            listener.onRewardedVideoAdClosed(shown);
        });
    }
}
