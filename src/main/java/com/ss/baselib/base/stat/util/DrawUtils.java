package com.ss.baselib.base.stat.util;

import android.content.res.Resources;

/**
 * Size conversion for code that has no context at hand.
 */
public class DrawUtils {

    public static int dip2px(float dip) {
        return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
