package com.ss.baselib.base.stat.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.TimeUtils;

import java.util.Date;
import java.util.Locale;

/**
 * App facts sent with each statistics event.
 */
public class StatAppUtil {

    private static long getFirstOpenTime() {
        return SharedPreferencesDataManager.getInstance().getLong("key_first_open_time", System.currentTimeMillis());
    }

    /** Calendar days since the first open: 0 on the day of install. */
    public static int getInstallDays() {
        return (int) TimeUtils.getTimeDistance(new Date(getFirstOpenTime()), new Date());
    }

    /** Whole 24-hour periods since the first open. */
    public static int getInstallRawDay() {
        return (int) ((System.currentTimeMillis() - getFirstOpenTime()) / TimeUtils.ONE_DAY);
    }

    public static int getVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return AppUtils.getVersionName(context);
    }

    /** The SIM's country code in lower case, or "" without one. */
    public static String getSimCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        return country == null ? "" : country.toLowerCase(Locale.ROOT);
    }

    public static String getProcessName(Context context) {
        return AppUtils.getCurrProcessName(context);
    }

    /** The install source's package name, or "" when unknown. */
    public static String getAppChannel(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer == null ? "" : installer;
    }
}
