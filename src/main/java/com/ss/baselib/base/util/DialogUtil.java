/*
 * Decides whether a dialog may still be shown for an Activity: a null, finishing or destroyed
 * Activity returns false.
 */
package com.ss.baselib.base.util;

import android.app.Activity;

public class DialogUtil {

    /**
     * 根据当前Activity的状态判断是否应该显示弹窗
     * 比如有些弹窗显示时，Activity已经destroy了，此时弹窗也不用显示了，不然会crash
     *
     * @param activity
     * @return true:应该显示 false:不用显示了
     */
    public static boolean isShouldShow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (activity.isDestroyed()) {
            return false;
        }
        return true;
    }

    
}
