// Stand-in for SafeDK's DetectTouchUtils (injected hook, not served): counts the touches it is told of.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static int touchCount;

    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        touchCount++;
    }
}
