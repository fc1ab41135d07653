// Stand-in for the Tenjin attribution SDK (not served; plain): keeps and logs the events it is given. With no
// Tenjin server there is no attribution: getAttributionInfo hands out the map in `attribution`, empty unless
// a run puts data in it.
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TenjinSDK {
    private static final String TAG = "TenjinSDK";
    private static TenjinSDK instance;

    public static final Map<String, String> attribution = Collections.synchronizedMap(new HashMap<>());

    public final String apiKey;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean connected;
    private final String analyticsInstallationId = UUID.randomUUID().toString();

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null) {
            instance = new TenjinSDK(apiKey);
        }
        return instance;
    }

    /** No consent-management data is stored here, so the user is not opted in. */
    public boolean optInOutUsingCMP() {
        return false;
    }

    public void connect() {
        connected = true;
        Log.i(TAG, "connect");
    }

    public String getAnalyticsInstallationId() {
        return analyticsInstallationId;
    }

    public void getAttributionInfo(AttributionInfoCallback callback) {
        callback.onSuccess(new HashMap<>(attribution));
    }

    public void eventWithName(String name) {
        keep(name);
    }

    public void eventAdImpression(String network, JSONObject json) {
        keep("ad_impression " + network + " " + json);
    }

    public void eventAdImpressionAppLovin(MaxAd ad) {
        keep("ad_impression applovin " + ad);
    }

    public void eventAdImpressionAdMob(Object adValue, Object adView) {
        keep("ad_impression admob " + adValue);
    }

    public void eventAdImpressionTopOn(Object adInfo) {
        keep("ad_impression topon " + adInfo);
    }

    private void keep(String event) {
        events.add(event);
        Log.i(TAG, event);
    }
}
