// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the ad source that served an ad (its id is the ad unit id here).
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adSourceId;

    AdapterResponseInfo(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public String getAdSourceId() {
        return adSourceId;
    }
}
