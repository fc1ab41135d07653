// Stand-in for Google Mobile Ads (an ad service, not rebuilt): the SDK entry. initialize answers at once on the main thread with no
// adapters; the ad inspector only answers. setStandInRevenueMicros sets what each shown ad pays (0 by default) and
// setStandInFill(false) makes every load fail with "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private static volatile long revenueMicros;
    private static volatile boolean fill = true;

    public static void setStandInRevenueMicros(long micros) {
        revenueMicros = micros;
    }

    public static void setStandInFill(boolean fills) {
        fill = fills;
    }

    static long revenueMicros() {
        return revenueMicros;
    }

    static boolean fills() {
        return fill;
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("MobileAds", "initialize");
        post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        Log.i("MobileAds", "openAdInspector");
        post(() -> listener.onAdInspectorClosed(null));
    }
}
