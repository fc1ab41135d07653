// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): a banner view. A load fills on the main thread; a filled view that is on
// screen fires onBannerShow once.
package com.anythink.banner.api;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;

import java.util.Map;

public class ATBannerView extends FrameLayout {
    private String placementId;
    private ATBannerListener listener;
    private ATAdInfo filled;
    private boolean showDue;

    public ATBannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerAdListener(ATBannerListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {
    }

    public ATAdStatusInfo checkAdStatus() {
        return new ATAdStatusInfo(filled != null, filled);
    }

    /**
     * Unlike the SDK, which requests an ad from its networks, this stub fills the placement on the
     * next main-thread turn with no network request, and never fires an auto refresh.
     */
    public void loadAd() {
        Log.i("ATSDK", "banner loadAd " + placementId);
        ATSDK.post(() -> {
            if (!ATSDK.fills()) {
                if (listener != null) {
                    listener.onBannerFailed(AdError.noFill());
                }
                return;
            }
            filled = ATSDK.fill(placementId);
            showDue = true;
            if (listener != null) {
                listener.onBannerLoaded();
            }
            show();
        });
    }

    public void destroy() {
        listener = null;
        filled = null;
        showDue = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ATSDK.post(this::show);
    }

    private void show() {
        if (showDue && isAttachedToWindow() && listener != null) {
            showDue = false;
            listener.onBannerShow(filled);
        }
    }
}
