/*
 * Static getters for install attribution values, app version and device info, read mostly from
 * SharedPreferencesDataManager under fixed keys with an empty-string default. It also passes calls
 * through to statistics, Tenjin events, the remote bonus flag and the user media source. Time zone
 * handling is a pair: setTimeZone stores an ID that getTimeZone and getOffset later read, falling
 * back to the device's default zone.
 */
package com.ss.baselib.base.unity;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.base.netConfig.ShotConfigManager;
import com.ss.baselib.base.stat.StatisticsManager;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.Machine;
import com.ss.baselib.base.stat.util.StatAppUtil;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.LogUtil;
import com.ss.baselib.tenjin.TenjinTracker;

import java.util.TimeZone;

public class UnityBaseTool {

    public static String mediaSource() {
        return SharedPreferencesDataManager.getInstance().getString("shot_ms", "");
    }

    public static String adCampaign() {
        return SharedPreferencesDataManager.getInstance().getString("shot_adc", "");
    }

    /**
     * Unlike its neighbours, this getter reads no stored key and returns an empty string on every
     * call.
     */
    public static String adGroup() {
        return "";
    }

    public static String adSet() {
        return SharedPreferencesDataManager.getInstance().getString("shot_ad_set_id", "");
    }

    public static String adCreativeId() {
        return SharedPreferencesDataManager.getInstance().getString("shot_ad_creavive_id", "");
    }

    /**
     * Passes null for the second and fourth parameters of setStatWithInfo and forwards the other
     * four values in their order.
     */
    public static void statEvent(String eventType, String keyValue, String promKey, String dialogKey) {
        StatisticsManager.setStatWithInfo(eventType, null, keyValue, null, promKey, dialogKey);
    }

    public static int installDays() {
        return StatAppUtil.getInstallDays();
    }

    public static String appVersionName() {
        return StatAppUtil.getVersionName(AppUtils.getAppContext());
    }

    public static int appVersion() {
        return StatAppUtil.getVersionCode(AppUtils.getAppContext());
    }

    public static int appRawVersion() {
        return SharedPreferencesDataManager.getInstance().getKeyFirstVersionCode();
    }

    public static String mobileId() {
        return SharedPreferencesDataManager.getInstance().getUUID();
    }

    public static String country() {
        // The SIM country is looked up on every call, even when a stored country exists, because
        // it is evaluated as the default argument.
        return SharedPreferencesDataManager.getInstance().getString("key_user_country", StatAppUtil.getSimCountry(AppUtils.getAppContext()));
    }

    public static String gaid() {
        return SharedPreferencesDataManager.getInstance().getString("shot_gaid", "");
    }

    public static String lang() {
        return Machine.getLanguage(AppUtils.getAppContext());
    }

    public static void setTimeZone(String timeZone) {
        SharedPreferencesDataManager.getInstance().putString("key_timezone", timeZone);
    }

    /**
     * The device's current default zone ID is used until setTimeZone has stored one.
     */
    public static String getTimeZone() {
        return SharedPreferencesDataManager.getInstance().getString("key_timezone", TimeZone.getDefault().getID());
    }

    /**
     * Returns the stored zone's UTC offset in milliseconds at the given instant, including
     * daylight saving; for a zone at UTC+9 this is 9 × 3,600,000 = 32,400,000.
     * TimeZone.getTimeZone maps an unknown ID to GMT, giving 0.
     */
    public static int getOffset(long date) {
        return java.util.TimeZone.getTimeZone(getTimeZone()).getOffset(date);
    }

    @Keep
    public static boolean isBonusShow(){
        boolean isShow = ShotConfigManager.getInstance().isBonusShow();
        LogUtil.e("shot", "isBonusShow:" + isShow);
        return isShow;
    }

    /**
     * Serializes the statistics manager's mobile object with a fresh Gson on each call.
     */
    public static String getMobileJson() {
        Gson gson = new Gson();
        return gson.toJson(com.ss.baselib.base.stat.StatisticsManager.getInstance().getmMobile());
    }

    public static void uploadTenjinEvent(String key) {
        TenjinTracker.trackEvent(key);
    }

    @Keep
    public static void setUserMediaSource(@Nullable String source){
        NormalLibSdk.setUserMediaSource(source);
    }
}
