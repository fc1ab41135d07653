/*
 * Turns each ad impression's revenue into Firebase Analytics events through trackAdRevenue, the
 * only public method. Every call first adds the revenue to a running total persisted in
 * SharedPreferences under REVENUE_CACHE_KEY. Once that total reaches MIN_REVENUE_THRESHOLD, it
 * emits Total_Ads_Revenue_001, which is also passed to StatisticsManager, and resets the total to
 * zero. It then always logs Ad_Impression_Revenue, and logs the standard ad_impression event for
 * every platform except admob. All events declare USD as the currency.
 */
package com.ss.baselib.base.firebase;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ss.baselib.base.stat.StatisticsManager;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.LogUtil;

/**
 * 广告收益上报
 */
public class FirebaseRevenueManager {

    /**
     * Platform names matched against trackAdRevenue's platform argument with case-sensitive
     * equals; within this class only PLATFORM_ADMOB changes behaviour.
     */
    public static final String PLATFORM_ADMOB = "admob";
    public static final String PLATFORM_APPLOVIN = "applovin";
    public static final String PLATFORM_TOPON = "topon";
    public static final String PLATFORM_BIGO = "bigo";

    private static final String TAG = "FirebaseRevenueManager";
    // 累计收益缓存key
    public static final String REVENUE_CACHE_KEY = "TaichiTroasCache";
    // 累计收益上报阈值
    public static final float MIN_REVENUE_THRESHOLD = 0.01f;
    // 累计收益事件名
    private static final String TOTAL_ADS_REVENUE_EVENT = "Total_Ads_Revenue_001";
    // 单次展示收益事件名
    private static final String AD_IMPRESSION_REVENUE_EVENT = "Ad_Impression_Revenue";

    /**
     * 上报累计收益(Troas)
     *
     */
    private static void reportTotalAdsRevenue(float revenue) {
        // Receives the accumulated float total, not a single impression's revenue; it is widened
        // to double for the Bundle and sent as text to StatisticsManager under the same event
        // name.
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        FirebaseAnalytics.getInstance(AppUtils.getAppContext()).logEvent(TOTAL_ADS_REVENUE_EVENT, bundle);
        StatisticsManager.setStatWithInfo(TOTAL_ADS_REVENUE_EVENT, "" + revenue);
        LogUtil.d(TAG, "TOTAL_ADS_REVENUE_001 key:" + TOTAL_ADS_REVENUE_EVENT + " value:" + revenue);
    }

    /**
     * 统计广告收益
     *
     */
    public static void trackAdRevenue(String platform, String adNetwork, String adFormat, String adUnitId, @Nullable String precision, double revenue) {
        LogUtil.d(TAG, "adRevenue:" + revenue);
        // 累计收益缓存, 达到0.01$上报Troas
        accumulateRevenue(revenue);
        // Sent for every platform, admob included, after the running total has been updated.
        reportAdImpressionRevenue(adNetwork, adFormat, precision, revenue);
        if (!PLATFORM_ADMOB.equals(platform)) {
            // 排除admob平台的广告展示事件
            reportAdImpression(platform, adNetwork, adFormat, adUnitId, revenue);
        }
    }

    /**
     * 广告收益(多平台)
     *
     */
    private static void reportAdImpression(String platform, String adNetwork, String adFormat, String adUnitId, double revenue) {
        // Maps the impression onto Firebase's predefined ad_impression parameters, with adUnitId
        // filling AD_UNIT_NAME.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, platform);
        bundle.putString(FirebaseAnalytics.Param.AD_SOURCE, adNetwork);
        bundle.putString(FirebaseAnalytics.Param.AD_FORMAT, adFormat);
        bundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnitId);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        LogUtil.d(TAG, "statisticad_impression: revenue = " + revenue + ", platform = " + platform + ", adNetwork = " + adNetwork + ", adFormat = " + adFormat + ", adUnitId = " + adUnitId);
        FirebaseAnalytics.getInstance(AppUtils.getAppContext()).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, bundle);
    }

    /**
     * adFormat and precisionType are added only when non-null and non-empty, so a call with
     * neither yields a Bundle of just VALUE, CURRENCY and adNetwork.
     */
    private static void reportAdImpressionRevenue(String adNetwork, @Nullable String adFormat, @Nullable String precisionType, double revenue) {
        Bundle bundle = new Bundle();
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        bundle.putString("adNetwork", adNetwork);
        if (!TextUtils.isEmpty(adFormat)) {
            bundle.putString("adFormat", adFormat);
        }
        if (!TextUtils.isEmpty(precisionType)) {
            bundle.putString("precisionType", precisionType);
        }
        FirebaseAnalytics.getInstance(AppUtils.getAppContext()).logEvent(AD_IMPRESSION_REVENUE_EVENT, bundle);
        LogUtil.d(TAG, "statisticAd_Impression_Revenue: revenue = " + revenue + ", adNetwork = " + adNetwork + ", adFormat = " + adFormat);
    }

    /**
     * Read, add, then write back one persisted float. Example: stored 0.004 plus revenue 0.003
     * gives 0.007, below 0.01, so 0.007 is stored; a next revenue of 0.005 gives 0.012, which is
     * reported, and the store is reset to 0.
     */
    private static void accumulateRevenue(double revenue) {
        float currentRevenue = SharedPreferencesDataManager.getInstance().getFloat(REVENUE_CACHE_KEY, 0f);
        // The compound assignment narrows the double sum back to float.
        currentRevenue += revenue;
        if (currentRevenue >= MIN_REVENUE_THRESHOLD) {
            reportTotalAdsRevenue(currentRevenue);
            currentRevenue = 0;  // 重置收益值
            // Writing 0 after reporting keeps already-reported revenue out of the next total.
            SharedPreferencesDataManager.getInstance().putFloat(REVENUE_CACHE_KEY, currentRevenue);
        } else {
            SharedPreferencesDataManager.getInstance().putFloat(REVENUE_CACHE_KEY, currentRevenue);
        }
    }
}
