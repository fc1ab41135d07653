// Stand-in for the Unity build's launch helper UnityUtils (not served): logs the activity it was started from.
package com.unity.launch;

import android.app.Activity;
import android.util.Log;

public class UnityUtils {
    public static void init(Activity activity) {
        Log.d("UnityUtils", "init " + activity.getClass().getName());
    }
}
