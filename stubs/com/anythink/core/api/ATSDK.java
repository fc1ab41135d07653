// Stand-in for the TopOn (AnyThink) SDK (an ad service, not rebuilt): the SDK entry. init only records the app; the debugger only answers.
// Each filled ad pays 0; setStandInFill(false) makes every load fail with "no fill".
package com.anythink.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ATSDK {
    private static volatile boolean inited;
    private static volatile boolean fill = true;

    public static void setStandInFill(boolean fills) {
        fill = fills;
    }

    public static boolean fills() {
        return fill;
    }

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** A filled ad of the placement, paying 0. */
    public static ATAdInfo fill(String placementId) {
        return new ATAdInfo("TopOn", placementId, 0.0);
    }

    public static void init(Context context, String appId, String appKey) {
        Log.i("ATSDK", "init " + appId);
        inited = true;
    }

    public static boolean isInited() {
        return inited;
    }

    public static void setNetworkLogDebug(boolean debug) {
        Log.i("ATSDK", "log debug " + debug);
    }

    public static void showDebuggerUI(Context context) {
        Log.i("ATSDK", "showDebuggerUI");
    }
}
