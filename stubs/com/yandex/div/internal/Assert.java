// Stand-in for DivKit's assertion helper (outside code no registry serves): serialization/MapSerializer calls fail.
package com.yandex.div.internal;

import android.util.Log;

public final class Assert {
    public static void fail(String message) {
        Log.e("Assert", message);
    }
}
