package com.ss.baselib.support.notch

import android.app.Activity
import android.graphics.Rect

/**
 * The display cutout (notch) of an activity's window.
 */
object NotchHelper {
    /** The first cutout rectangle, or null without a cutout or before the window is attached. */
    @JvmStatic
    fun getNotchRect(activity: Activity): Rect? {
        val cutout = activity.window.decorView.rootWindowInsets?.displayCutout ?: return null
        return cutout.boundingRects.firstOrNull()
    }
}
