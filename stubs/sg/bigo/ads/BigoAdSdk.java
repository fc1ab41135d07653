// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the SDK entry. initialize answers at once on the main thread.
// setStandInPrice sets the bid price (eCPM) of each filled ad (0 by default); setStandInFill(false) makes every load
// fail with "no fill".
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {
    public interface InitListener {
        void onInitialized();
    }

    private static volatile Context appContext;
    private static volatile boolean initialized;
    private static volatile double price;
    private static volatile boolean fill = true;

    public static void setStandInPrice(double ecpm) {
        price = ecpm;
    }

    public static double getStandInPrice() {
        return price;
    }

    public static void setStandInFill(boolean fills) {
        fill = fills;
    }

    public static boolean fills() {
        return fill;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The context the SDK was started with (its ad views are made with it). */
    public static Context getContext() {
        return appContext;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        Log.i("BigoAdSdk", "initialize " + config.getAppId());
        appContext = context.getApplicationContext();
        post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onInitialized();
            }
        });
    }
}
