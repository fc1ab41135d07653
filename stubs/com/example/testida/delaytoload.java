// Stand-in for the Unity build's launch helper delaytoload (not served): remembers that startup was called.
package com.example.testida;

import android.util.Log;

public class delaytoload {
    public static boolean started;

    public static void startup(boolean delay) {
        started = true;
        Log.d("delaytoload", "startup delay=" + delay);
    }
}
