package com.ss.baselib.base.stat.util;

import android.content.Context;
import android.text.TextUtils;

import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.GlobalUtil;

/**
 * Process and installed-package checks.
 */
public class PackageUtil {
    private static String sCurProcessName = "";

    /**
     * Reads this process's name and tells whether it is the app's main process (named after the
     * package). An unreadable name counts as the main process.
     */
    public static boolean checkAndInitProcessInfo(Context context) {
        String name = AppUtils.getCurrProcessName(context);
        sCurProcessName = name == null ? "" : name;
        return TextUtils.isEmpty(name) || name.equals(context.getPackageName());
    }

    public static String getCurProcessName() {
        return sCurProcessName;
    }

    public static boolean isExistGoogleMarket(Context context) {
        return GlobalUtil.isExistGoogleMarket(context);
    }
}
