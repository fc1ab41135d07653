// Stand-in for Google Mobile Ads (an ad service, not rebuilt): which adapter served an ad; here always AdMob's own network.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    ResponseInfo(String adUnitId) {
        loadedAdapterResponseInfo = new AdapterResponseInfo(adUnitId);
    }

    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }
}
