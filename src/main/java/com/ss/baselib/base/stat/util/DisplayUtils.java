package com.ss.baselib.base.stat.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts sent with each statistics event.
 */
public class DisplayUtils {

    public static int dip2px(Context context, int dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The screen diagonal in inches, one decimal. */
    public static double getScreenInch(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double w = dm.widthPixels / (double) dm.xdpi;
        double h = dm.heightPixels / (double) dm.ydpi;
        return Math.round(Math.sqrt(w * w + h * h) * 10) / 10.0;
    }

    /** Width and height in pixels, e.g. "1080*1920". */
    public static String screenWH(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static int dpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
