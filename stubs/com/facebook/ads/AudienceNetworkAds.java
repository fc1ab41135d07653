// Stand-in for Facebook Audience Network (an ad service, not rebuilt): initialize only notes that it was called.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {
    public static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
        Log.i("AudienceNetworkAds", "initialize");
    }
}
