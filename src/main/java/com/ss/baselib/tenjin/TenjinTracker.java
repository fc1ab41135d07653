/*
 * Connects the Tenjin SDK, gathers install attribution from two sources and forwards ad revenue
 * and named events. init starts the SDK and polls getAttributionInfo. A non-empty result may go to
 * CampaignManager and be kept in static fields with the time since init. requestAttribution polls
 * the stats server every five seconds for about a minute, then hands its result to CampaignManager
 * and calls uploadAttribution, which reports the stored attribution once. All state is static and
 * shared by these paths, and the revenue and event senders send nothing until init has created the
 * SDK.
 */
package com.ss.baselib.tenjin;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.ad.bigo.BigoConst;
import com.ss.baselib.auth.MobileEncryptor;
import com.ss.baselib.base.netConfig.ShotConfigManager;
import com.ss.baselib.base.stat.StatisticsManager;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.ResponseUtil;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.LogUtil;
import com.ss.baselib.base.util.TaskManager;
import com.ss.baselib.feature.tenjin.api.TenjinApi;
import com.ss.baselib.feature.tenjin.api.TenjinInstallDTO;
import com.tenjin.android.AttributionInfoCallback;
import com.tenjin.android.TenjinSDK;

import java.util.Map;

import json.codec.core.JsonCodec;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TenjinTracker {

    /**
     * Stays null when init found no app key, which turns every SDK send and trackEvent call into a
     * no-op.
     */
    private static TenjinSDK tenjinSdk;
    /**
     * One object reused across Bigo calls; each call overwrites publisher_revenue.
     */
    private static JSONObject revenueJson;

    /**
     * Counts getAttributionInfo attempts across calls; with maxRetryCount 5, counts 1 to 4 make a
     * request, and count 5 logs a timeout stat and stops.
     */
    private static int retryCount = 0;
    private static int maxRetryCount = 5;

    private static long lastInitTime;
    /**
     * Meaningful only after init has set lastInitTime; before that it returns the whole clock
     * value.
     */
    private static long getElapsedSinceInit() {
        return System.currentTimeMillis() - lastInitTime;
    }

    private static long lastRequestTime;
    /**
     * Fixed on the first call and never moved, so retries cannot extend the one-minute window.
     */
    private static long requestDeadline;
    /**
     * These two are set only by the SDK callback path; if the server path reaches
     * uploadAttribution first they may still be 0 and null.
     */
    private static long attributionTime;
    private static Map<String, String> attributionData;


    private static void handleInstallResult(TenjinInstallDTO tenjinInstallDTO) {
        // A missing or unparsable server result is retried like a failed request.
        if (tenjinInstallDTO == null) {
            scheduleRetry();
            return;
        }
        LogUtil.e("tenjin", tenjinInstallDTO.toString());

        CampaignManager.INSTANCE.getServerCampaign(tenjinInstallDTO);
        uploadAttribution();
    }

    // 多次请求归因数据接口，超过一分钟后不再请求
    public static void requestAttribution() {
        // Once this flag is stored, polling stops for good, including retries already scheduled.
        if (SharedPreferencesDataManager.getInstance().getBoolean("is_get_server_campaign", false)) {
            return;
        }

        // The first call fixes the window: a first call at time T gives a deadline of T + 60,000
        // ms.
        if (lastRequestTime == 0L) {
            lastRequestTime = System.currentTimeMillis();
            requestDeadline = lastRequestTime + 60000L;
        }

        lastRequestTime = System.currentTimeMillis();

        // After the deadline the server is not asked again; whatever the SDK path stored is
        // uploaded instead.
        if (lastRequestTime >= requestDeadline) {
            uploadAttribution();
            return;
        }

        TenjinApi tenjinApi = BaseRetrofit.getStatisticsRetrofit().create(TenjinApi.class);
        // An empty string is sent when no advertising id has been stored.
        String gaid = SharedPreferencesDataManager.getInstance().getString("shot_gaid", "");
        tenjinApi.requestInstallAttribution(MobileEncryptor.getEncryptedMobileWithCampaign(), gaid).enqueue(new Callback<ResponseDTO>() {
            @Override
            public void onFailure(Call<ResponseDTO> call, Throwable t) {
                LogUtil.e("attribution_collection", "fail");
                scheduleRetry();
            }

            @Override
            public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                // Any non-200 status retries; a 200 with an empty body stops without retrying.
                if (response.code() != 200) {
                    LogUtil.e("tenjin", "onResponse fail");
                    scheduleRetry();
                    return;
                }
                LogUtil.e("tenjin", "onResponse success");
                ResponseDTO responseDTO = response.body();
                if (responseDTO == null) {
                    return;
                }
                if (responseDTO.isSuccess()) {
                    LogUtil.e("tenjin", "onResponse phare success :20000");
                    LogUtil.e("tenjin", responseDTO.getContent());
                    handleInstallResult(ResponseUtil.getTenjinConfig(responseDTO.getContent()));
                } else {
                    scheduleRetry();
                    LogUtil.e("tenjin", "onResponse phare failure:" + responseDTO.getCode());
                }
            }
        });
    }

    public static void scheduleRetry() {
        // Each retry runs 5,000 ms later on the pool; with quick responses that allows about a
        // dozen attempts before the deadline.
        TaskManager.execThreadPoolTaskDelay(new Runnable() {
            @Override
            public void run() {
                requestAttribution();
            }
        }, 5000L);
    }

    private static void fetchAttributionCallback(TenjinSDK tenjinSDK) {
        // The flag is persisted, so once a non-empty result has arrived the SDK is not queried
        // again on later launches.
        boolean isGetCallback = SharedPreferencesDataManager.getInstance().getBoolean("is_get_tenjin_callback", false);
        if (isGetCallback) {
            return;
        }
        if (tenjinSDK == null) {
            return;
        }
        // Incremented before the request, so reaching count 5 ends polling without a fifth query.
        int count = retryCount + 1;
        retryCount = count;
        if (count >= maxRetryCount) {
            StatisticsManager.setStatWithInfo("tenjin_get_attribution_fail_timeout", String.valueOf(count));
            return;
        }
        try {
            tenjinSDK.getAttributionInfo(new AttributionInfoCallback() {
                @Override
                public void onSuccess(Map<String, String> data) {
                    LogUtil.d("tenjin", "getDeeplink succ:" + data.size());
                    boolean isEmpty = data.isEmpty();
                    // An empty map means attribution is not ready; it asks again after 8,000 ms,
                    // and that retry also uses up one count.
                    if (isEmpty) {
                        TaskManager.execThreadPoolTaskDelay(new Runnable() {
                            @Override
                            public void run() {
                                fetchAttributionCallback(tenjinSDK);
                            }
                        }, 8000L);
                        return;
                    }
                    // Marked done before the shot_adc check, so even data that is not used below
                    // stops later polling.
                    SharedPreferencesDataManager.getInstance().putBoolean("is_get_tenjin_callback", true);

                    String shotAdc = SharedPreferencesDataManager.getInstance().getString("shot_adc", "");
                    StatisticsManager.setStatWithInfo("tenjin_get_attribution_success", null, String.valueOf(SharedPreferencesDataManager.getInstance().getAppOpenTime()), String.valueOf(retryCount));
                    // shotAdc为空的情况下，才能上传数据
                    if (!TextUtils.isEmpty(shotAdc)) {
                        return;
                    }

                    CampaignManager.INSTANCE.getCampaign(data);
                    // Milliseconds from init to a usable result, later sent by uploadAttribution.
                    attributionTime = getElapsedSinceInit();
                    attributionData = data;

                    // Logged 100 ms later on the pool rather than inside the SDK callback.
                    TaskManager.execThreadPoolTaskDelay(
                        () -> StatisticsManager.setStatWithInfo("tenjin_get_deeplink_success", "  data:" + JsonCodec.toJsonString(data)),
                        100);
                }
            });
        } catch (Exception e) {
            // An exception thrown while starting the query is reported as a stat and not retried.
            StatisticsManager.setStatWithInfo("tenjin_get_error", e.toString());
            e.printStackTrace();
        }
    }

    public static void init() {
        String eventToken = NormalLibSdk.INSTANCE.getInitData().getTenjinAppKey();
        // Without an app key init returns before setting lastInitTime or tenjinSdk.
        if (TextUtils.isEmpty(eventToken)) {
            return;
        }
        lastInitTime = System.currentTimeMillis() ;
        tenjinSdk = TenjinSDK.getInstance(AppUtils.getAppContext(), eventToken);
        LogUtil.d("tenjin", "connect isOptIn = " + tenjinSdk.optInOutUsingCMP());
        tenjinSdk.connect();

        String installationId = tenjinSdk.getAnalyticsInstallationId();
        StatisticsManager.getInstance().updateTenjinAnalyticsId(installationId);

        StatisticsManager.setStatWithInfo("tenjin_init");

        // Makes the first of the SDK attribution attempts.
        fetchAttributionCallback(tenjinSdk);
    }

    private static boolean isRevenueEnabled() {
        // Defaults to true, so revenue is sent unless the remote config turns it off.
        boolean isEnabled = ShotConfigManager.getInstance()
            .getCompatBooleanData("tj_revenue_sw", "tj_revenue_sw", true);
        return isEnabled;
    }

    public static void sendAdmobRevenue(Object adValue, Object adView) {
        if(!isRevenueEnabled()) return;
        LogUtil.d("tenjin", "sendRevenuePaidByAdmob:" + adValue);
        if(tenjinSdk != null) {
            StatisticsManager.setStatWithInfo("tenjin_revenue", "admob");
            tenjinSdk.eventAdImpressionAdMob(adValue, adView);
        }
    }

    public static void sendBigoRevenue(double adValue) {
        if(!isRevenueEnabled()) return;
        LogUtil.d("tenjin", "sendRevenuePaidByBigo:" + adValue);
        try {
            if(revenueJson == null) revenueJson = new JSONObject();
            revenueJson.put("publisher_revenue", adValue);
            LogUtil.d("tenjin", "sendRevenuePaidByBigo adValue:" + revenueJson.getDouble("publisher_revenue"));
        } catch (JSONException e) {
            // JSONObject rejects NaN or infinite doubles with JSONException, which reaches the
            // caller here as an unchecked exception.
            throw new RuntimeException(e);
        }
        if(tenjinSdk != null) {
            StatisticsManager.setStatWithInfo("tenjin_revenue", "bigo");
            tenjinSdk.eventAdImpression(BigoConst.INSTANCE.getNETWORK(), revenueJson);
        }
    }

    public static void sendMaxRevenue(MaxAd adView) {
        if(!isRevenueEnabled()) return;
        LogUtil.d("tenjin", "sendRevenuePaidByMax");
        if(tenjinSdk != null) {
            // A null ad skips only the stat; the SDK call is still made with it.
            if(adView != null) {
                StatisticsManager.setStatWithInfo("tenjin_revenue", adView.getNetworkName(), "max");
            }
            tenjinSdk.eventAdImpressionAppLovin(adView);
        }
    }

    public static void sendToponRevenue(Object atAdInfo) {
        if(!isRevenueEnabled()) return;
        LogUtil.d("tenjin", "sendRevenuePaidByTopon:" + atAdInfo);
        if(tenjinSdk != null) {
            tenjinSdk.eventAdImpressionTopOn(atAdInfo);
        }
    }

    /**
     * Synchronized because both attribution paths may call it from different threads. The
     * persisted flag defaults to true and is cleared before sending, so the report goes out at
     * most once per install.
     */
    private static synchronized void uploadAttribution() {
        if (CampaignManager.INSTANCE.isBuyChannelUser(attributionData)
            && SharedPreferencesDataManager.getInstance()
            .getBoolean("key_is_upload_attribution", true)) {
            SharedPreferencesDataManager.getInstance()
                .putBoolean("key_is_upload_attribution", false);
            StatisticsManager.setStatWithInfo("attribution_collection", "tenjin", null, JsonCodec.toJsonString(attributionData), "" + attributionTime, null);
        }
    }

    public static void trackEvent(String event) {
        if(TextUtils.isEmpty(event)) return;
        if(tenjinSdk != null) {
            tenjinSdk.eventWithName(event);
            LogUtil.d("tenjin", "eventWithName:" + event);
            // Tenjin的事件也要发到Firebase中
            try {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppUtils.getAppContext());
                firebaseAnalytics.logEvent(event, null);
            } catch (Exception e) {
                // Any Firebase failure reaches the caller after the Tenjin event has already been
                // sent.
                throw e;
            }

        }
    }
}
