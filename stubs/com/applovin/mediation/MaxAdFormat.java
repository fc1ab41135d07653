// Stand-in for AppLovin MAX (an ad service, not rebuilt): the ad formats; a banner's adaptive height is 50 dp, 90 dp on a tablet.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", "Banner");
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", "Interstitial");
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", "Rewarded");
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APPOPEN", "App Open");

    private final String label;
    private final String displayName;

    private MaxAdFormat(String label, String displayName) {
        this.label = label;
        this.displayName = displayName;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Any format gets a fixed height, 50 or 90 dp, and width -1 here; MAX computes adaptive sizes.
     */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        boolean tablet = context != null && AppLovinSdkUtils.isTablet(context);
        return new AppLovinSdkUtils.Size(-1, tablet ? 90 : 50);
    }

    @Override
    public String toString() {
        return label;
    }
}
