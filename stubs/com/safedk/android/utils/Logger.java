// Stand-in for SafeDK's Logger (SafeDK's build-time injected hooks are not served): writes the line to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
