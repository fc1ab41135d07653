/*
 * Static entry points for native features: rate dialogs, vibration, banner, interstitial and
 * reward ads, ad debuggers, time stamps, sharing, remote config values, analytics events, billing
 * and consent reset. Most methods forward to singletons such as AdUtil.INSTANCE,
 * ShotConfigManager, SharedPreferencesDataManager and NormalLibSdk. The only state kept here is
 * the isLoadingFinish flag. Methods that need an activity either receive one, take the last
 * tracked activity, or fetch the current one from NormalLibSdk. UI work such as the rate dialog
 * and the launch open ad is posted through TaskManager.execTaskOnUIThread.
 */
package com.ss.baselib.base.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;
import com.ss.baselib.BaseLibApp;
import com.ss.baselib.ConsentManager;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.ad.AdUtil;
import com.ss.baselib.appconfig.ActivityTracker;
import com.ss.baselib.base.ad.common.adListener.AdCloseListener;
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener;
import com.ss.baselib.base.ad.common.interf.IShowAdCallback;
import com.ss.baselib.base.ad.openad.OpenAdManager;
import com.ss.baselib.base.firebase.FirebaseEventReporter;
import com.ss.baselib.base.listener.RateDialogListener;
import com.ss.baselib.base.netConfig.EmailManager;
import com.ss.baselib.base.netConfig.FeedbackManager;
import com.ss.baselib.base.netConfig.ShotConfigManager;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.DisplayUtils;
import com.ss.baselib.base.util.LogUtil;
import com.ss.baselib.base.util.TaskManager;
import com.ss.baselib.support.fbevent.FbEventTracker;
import com.ss.baselib.support.notch.NotchHelper;
import com.ss.baselib.rating.RateDialogHelper;

import java.util.Locale;

public class UnityTool {

    /**
     * Runs on the caller's thread with the given activity and uses the loose variant of the rate
     * dialog.
     */
    @Keep
    public static void showRateDialog(Activity activity, final RateDialogListener rateDialogListener) {
        RateDialogHelper.tryShowRateDialogLoose(activity, rateDialogListener);
    }

    /**
     * Posts to the UI thread and uses the most recently tracked activity instead of taking one as
     * a parameter.
     */
    public static void showRateDialog(final RateDialogListener rateDialogListener) {
        TaskManager.execTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity lastActivity = ActivityTracker.getInstance().getLastActivity();
                // With no activity, the listener still gets finish(false), so a caller waiting on
                // it is always answered.
                if (lastActivity == null) {
                    if (null != rateDialogListener) {
                        rateDialogListener.finish(false);
                    }
                    return;
                }
                RateDialogHelper.showRateDialog(lastActivity, rateDialogListener);
            }
        });
    }

    public static String getKeyConfiguredValue(String upKey) {
        return ShotConfigManager.getInstance().getKeyConfiguredValue(upKey);
    }

    /**
     * Vibrates for 25 ms, and only on devices whose vibrator service exists and reports hardware;
     * a NullPointerException from vibrate is caught and dropped.
     */
    public static void vibrate() {
        Vibrator v = (Vibrator) BaseLibApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (null != v && v.hasVibrator()) {
            try {
                v.vibrate(25);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * A fixed 50 dp banner height, converted to pixels for the app context's display.
     */
    public static int getBannerHeight() {
        return DisplayUtils.dip2px(BaseLibApp.getAppContext(), 50);
    }

    /**
     * Returns the notch's vertical size in pixels, e.g. a rect with top 0 and bottom 80 gives 80.
     * It returns 0 when there is no current activity or NotchHelper returns no rect.
     */
    public static int getNotchHeight() {
        final Activity androidActivity = NormalLibSdk.getAndroidActivity();
        if (androidActivity != null) {
            final Rect rect = NotchHelper.getNotchRect(androidActivity);
            if (rect == null) {
                return 0;
            }
            return rect.bottom - rect.top;
        }
        return 0;

    }

    @Keep
    public static void showBannerAds(boolean isFromUnity, String sceneInfo) {
        LogUtil.e("applovin_banner","showBannerAds");
        AdUtil.INSTANCE.showBannerAds(isFromUnity,sceneInfo);
    }

    /**
     * Convenience overload that forwards isFromUnity as false.
     */
    @Keep
    public static void showBannerAds(String sceneInfo) {
        showBannerAds(false, sceneInfo);
    }

    @Keep
    public static void hideBannerAds() {
        LogUtil.e("adPlatform", "hideBannerAds");
        AdUtil.INSTANCE.hideBanner();
    }

    /**
     * Maps a case-insensitive network name to the debugger ID NormalLibSdk expects, e.g.
     * "AppLovin" becomes "applovin" and then "MAX". Null, empty or unknown names do nothing.
     */
    @Keep
    public static void showAdDebugger(@Nullable String lowerName) {
        if (lowerName == null || lowerName.isEmpty()) return;
        // Locale.ENGLISH keeps lowercasing independent of the device locale, so "TOPON" still
        // matches "topon" under locales with special casing rules.
        lowerName = lowerName.toLowerCase(Locale.ENGLISH);
        switch (lowerName) {
            case "applovin":
                NormalLibSdk.showAdDebugger("MAX");
                break;
            case "topon":
                NormalLibSdk.showAdDebugger("TOPON");
                break;
            case "admob":
                NormalLibSdk.showAdDebugger("Admob");
                break;
            default:
                break;
        }
    }

    /**
     * Delegates with no show-ad callback.
     */
    @Keep
    public static void showFullVideoAD(boolean isFromUnity, String sceneInfo, final AdCloseListener listener) {
        showFullVideoAD(isFromUnity,sceneInfo,listener,null);
    }

    public static void showFullVideoAD(boolean isFromUnity, String sceneInfo, final AdCloseListener listener, @Nullable IShowAdCallback showAdCallback) {
        LogUtil.e("adPlatform", "showFullVideoAD");
        LogUtil.e("applovin_inter", "showInterAD: " + sceneInfo);
        // Adapts AdUtil's two-argument close callback to AdCloseListener by dropping the ad unit
        // ID and passing only whether an ad was shown; a null listener is skipped.
        AdUtil.INSTANCE.showFullVideoAD(sceneInfo, (isAdShow, adUnitId) -> {
            if(null!=listener){
                listener.adClose(isAdShow);
            }
        },showAdCallback);
    }

    /**
     * Supplies a default callback that always allows the ad, waits for it to load, and shows a
     * loading dialog.
     */
    @Keep
    public static void showRewardAD(boolean isFromUnity, @Nullable String sceneInfo,  @Nullable RewardAdCloseListener listener) {
        showRewardAD(isFromUnity,sceneInfo,listener,new IShowAdCallback(){
            @Override
            public boolean needWaitAdLoad() {
                return true;
            }

            @Override
            public boolean shouldShowAd() {
                return true;
            }

            @Override
            public boolean shouldShowLoadingDlg() {
                return true;
            }

            // 5 × 1000 = 5000 is the wait time reported to AdUtil.
            @Override
            public long getWaitTime() {
                return 5*1000;
            }
        });
    }

    /**
     * Passes all four arguments to AdUtil unchanged, including a null callback.
     */
    public static void showRewardAD(boolean isFromUnity, @Nullable String sceneInfo,  @Nullable RewardAdCloseListener listener, @Nullable IShowAdCallback showAdCallback) {
        AdUtil.INSTANCE.showRewardAD(isFromUnity,sceneInfo,listener,showAdCallback);
    }


    @Keep
    public static void startBannerAutoRefresh(String sceneInfo){
        AdUtil.INSTANCE.startBannerAutoRefresh(sceneInfo);
    }

    @Keep
    public static void stopBannerAutoRefresh(){
        AdUtil.INSTANCE.stopBannerAutoRefresh();
    }

    /**
     * Set to true by isLoadingFinish() and never reset here, so it only moves from false to true.
     */
    public static boolean isLoadingFinish = false;
    /**
     * Besides setting the flag, it asks OpenAdManager on the UI thread to start showing the launch
     * open ad; each call repeats that request.
     */
    public static void isLoadingFinish() {
        isLoadingFinish = true;
        TaskManager.execTaskOnUIThread(new Runnable() {
            @Override
            public void run() {
                OpenAdManager.getINSTANCE().startShowAdInLaunch();
            }
        });
    }

    /**
     * Estimates network time as the last saved network timestamp plus the local time elapsed since
     * it was saved. For example, saved net 1,000,000, saved local 900,000 and now 900,500 give
     * 1,000,500. With both keys missing, the -1 defaults cancel and the result equals the local
     * clock. In debug mode the local clock is returned.
     */
    public static long getNetTimeStamp() {
        long currNetTIme = SharedPreferencesDataManager.getInstance().getLong("key_net_timestamp", -1);
        long lastLocalTime = SharedPreferencesDataManager.getInstance().getLong("key_local_timestamp", -1);
        long interSysTime = System.currentTimeMillis() - lastLocalTime;
        currNetTIme += (interSysTime);
        LogUtil.e("cqw", "interSysTime:" + interSysTime + " currNetTIme:" + currNetTIme);
        if (NormalLibSdk.getDebug()) {
            currNetTIme = System.currentTimeMillis();
        }
        return currNetTIme;
    }

    /**
     * Shifts a UTC millisecond time by the stored zone's offset at that instant; with a +1 h zone,
     * 0 becomes 3,600,000.
     */
    public static long getLocalTimeStamp(long gmtTime) {
        return gmtTime + java.util.TimeZone.getTimeZone(UnityBaseTool.getTimeZone()).getOffset(gmtTime);
    }

    /**
     * Stores the four values under separate keys exactly as given, overwriting earlier ones.
     */
    public static void setUserCost(String fbAdValue, String fbExchangerate, int afc, int ofc) {
        LogUtil.d("FirebaseRevenueManager", "cost:" + fbAdValue);
        SharedPreferencesDataManager.getInstance().putString("key_user_cost", fbAdValue);
        SharedPreferencesDataManager.getInstance().putString("key_user_exchange_rate", fbExchangerate);
        SharedPreferencesDataManager.getInstance().putInt("key_user_afc", afc);
        SharedPreferencesDataManager.getInstance().putInt("key_user_ofc", ofc);
    }

    /**
     * Opens a system share chooser with the message as plain text and no chooser title; without a
     * current activity nothing is shown.
     */
    public static void shareApp(String message) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        Activity androidActivity = NormalLibSdk.getAndroidActivity();
        if (androidActivity != null) {
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(androidActivity,shareIntent);
        }
    }

    @Keep
    public static String getShareLink() {
        String shareLink = ShotConfigManager.getInstance().getShareLink();
        LogUtil.e("shot", "shareLink:" + shareLink);
        return shareLink;
    }

    /**
     * Reads a string through ShotConfigManager's compat lookup with the keys ads_probability and
     * shot_ad_prob_config; a null or empty result is returned as "", so callers never get null.
     */
    public static String AdProbConfig() {
        String adProbConfig = ShotConfigManager.getInstance().getCompatStringData("ads_probability", "shot_ad_prob_config", "");
        if (TextUtils.isEmpty(adProbConfig)) {
            return "";
        }
        return adProbConfig;
    }

    /**
     * Same compat lookup and null-to-empty rule as AdProbConfig, for the level_config and
     * shot_level_config keys.
     */
    public static String levelConfig() {
        String levelConfig = ShotConfigManager.getInstance().getCompatStringData("level_config", "shot_level_config", "");
        if (TextUtils.isEmpty(levelConfig)) {
            return "";
        }
        return levelConfig;
    }

    /**
     * Reads a flag through the compat lookup with the keys cashout_tips_switch and
     * shot_cashout_tips, defaulting to false.
     */
    public static boolean cashoutTipsSwitch() {
        return ShotConfigManager.getInstance().getCompatBooleanData("cashout_tips_switch", "shot_cashout_tips", false);
    }

    @Keep
    public static void email(String title, EmailManager.EmailResponseListener emailResponseListener) {
        EmailManager.getInstance().email(title, emailResponseListener);
    }

    public static void feedback(String title, FeedbackManager.FeedbackListener listener) {
        FeedbackManager.getInstance().feedback(title, listener);
    }

    /**
     * A null or empty key logs the event name alone; otherwise one key/value parameter is
     * attached.
     */
    public static void fbEvent(String name, String key, String value) {
        if (TextUtils.isEmpty(key)) {
            FbEventTracker.INSTANCE.getEventLogger().logEvent(name);
        } else {
            FbEventTracker.INSTANCE.getEventLogger().logEventWithParam(name, key, value);
        }
    }

    public static void arriveLevel(int level) {
        FirebaseEventReporter.FirebaseTracker.onArriveLevel(level);
    }

    public static boolean isSkuOwn(String sku) {
        return NormalLibSdk.getProductTool().isSkuOwn(sku);
    }

    /**
     * Uses whatever activity NormalLibSdk reports as current at call time.
     */
    public static void launchBillingFlow(String sku) {
        NormalLibSdk.getProductTool().launchBillingFlow(NormalLibSdk.getAndroidActivity(), sku);
    }

    @Keep
    public static void resetUmpStatus(){
        ConsentManager.INSTANCE.resetUmpStatus();
    }

    /**
     * Logs the call, returns on a null intent, and otherwise starts it from the given activity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity,Intent intent){
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        activity.startActivity(intent);
    }
}
