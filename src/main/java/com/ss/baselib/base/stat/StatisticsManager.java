/*
 * Collects device and event data into two long-lived objects, a Mobile describing the device and
 * user and a Stat describing one event, and sends each event to a stats server through Retrofit
 * and to Firebase Analytics. getInstance fills the static fields once; every setStatWithInfo
 * overload funnels into the 11-argument version. That version refreshes the shared Stat, writes
 * the event fields, and then either queues a copy while canStat is false or sends it with up to
 * three attempts before caching it. All writes to the shared Stat happen under the class lock.
 * uploadDelayedEvent replays the queue, and uploadStatMulti sends cached rows as one batch.
 */
package com.ss.baselib.base.stat;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.base.firebase.FirebaseEventReporter;
import com.ss.baselib.base.stat.bean.Mobile;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.bean.Stat;
import com.ss.baselib.base.stat.cache.CacheStat;
import com.ss.baselib.base.stat.cache.StatBatch;
import com.ss.baselib.base.stat.cache.StatCacheHelper;
import com.ss.baselib.base.stat.cache.StatDbHelper;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.retrofit.service.StatService;
import com.ss.baselib.base.stat.retrofit.ss.DESUtils;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.DisplayUtils;
import com.ss.baselib.base.stat.util.Machine;
import com.ss.baselib.base.stat.util.StatAppUtil;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.LogUtil;
import com.ss.baselib.base.util.TimeUtils;
import com.ss.baselib.auth.MobileEncryptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StatisticsManager {

    /**
     * Published only after every static field below is filled, so volatile plus the double check
     * in getInstance means a caller that sees it non-null also sees those fields.
     */
    private static volatile StatisticsManager mInstance;
    private static StatService mStatService;
    private static Retrofit mStatRetrofit;
    private static Context mContext;
    /**
     * While false, events are queued in delayUploadStatList instead of being sent, and Firebase is
     * not called for them.
     */
    public static AtomicBoolean canStat = new AtomicBoolean(true);
    /**
     * Vector, because the list is shared across threads; setStatWithInfo adds and
     * uploadDelayedEvent copies and clears it under the class lock.
     */
    private static final List<Stat> delayUploadStatList = new Vector<>();

    /**
     * Single shared Mobile and Stat reused for every event: each call overwrites their fields
     * rather than building new objects.
     */
    private static Mobile mMobile;
    private static Stat mStat;
    private static FirebaseAnalytics mFirebaseAnalytics;

    private StatisticsManager() {

    }

    /**
     * Built once per process from the mobile id followed by the current millis, for example id
     * "abc" at 12345 gives "abc12345". It is then written into every sent Stat's plan field.
     */
    private static String mobileIdPlusTimeMills;

    /**
     * Re-reads the attribution, install-day and network fields from preferences on every call, so
     * the returned Mobile reflects values stored since startup.
     */
    public Mobile getmMobile() {
        getOtherMobileInfo();
        return mMobile;
    }

    /**
     * Refreshes the install-time fields and then clears the per-event fields, so the caller starts
     * from a Stat with no event data. Callers must hold the class lock, because the Stat is
     * shared.
     */
    public Stat getmStat(boolean isRetry) {
        getOtherStatInfo(isRetry);
        /** clear the data as it takes place */
        clearRubbishData();
        return mStat;
    }

    /**
     * Without this reset, an event that passes null for entrance or remark would carry the
     * previous event's values. Revenue returns to 0.
     */
    private void clearRubbishData() {
        mStat.setEvent(null);
        mStat.setEntrance(null);
        mStat.setLocation(null);
        mStat.setRemark(null);
        mStat.setRemark2(null);
        mStat.setPlan(null);
        mStat.setAdNetwork(null);
        mStat.setRevenue(0);
    }

    /**
     * Order matters here: Mobile and Stat must exist before initFirstTimeLaunch, initUserInfo and
     * initStatInfo write into them, and mContext must be set before those read display and network
     * data.
     */
    public static StatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (StatisticsManager.class) {
                if (mInstance == null) {
                    mContext = AppUtils.getAppContext();

                    mMobile = new Mobile();
                    mStat = new Stat();

                    mStatRetrofit = BaseRetrofit.getStatisticsRetrofit();
                    mStatService = mStatRetrofit.create(StatService.class);

                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppUtils.getAppContext());

                    initFirstTimeLaunch();
                    initUserInfo();
                    initStatInfo();
                    mInstance = new StatisticsManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Sets the mobile id user property on each call, then logs the event with every argument as a
     * bundle entry. This receives the caller's plan argument, while the server copy carries
     * mobileIdPlusTimeMills.
     */
    private static void firebaseStat(final String event,final String entrance, final String location, final String plan, final String network, final double revenue,final String remark, final String remark2) {
        mFirebaseAnalytics.setUserProperty("step_mobile_id", SharedPreferencesDataManager.getInstance().getUUID());
        Bundle params = new Bundle();
        params.putString("entrance", entrance);
        params.putString("location", location);
        params.putString("plan", plan);
        params.putString("network", network);
        params.putDouble("revenue", revenue);
        params.putString("remark", remark);
        params.putString("remark2", remark2);
        mFirebaseAnalytics.logEvent(event, params);
    }

    public void init(Context context) {
        StatAppUtil.getProcessName(context);
        StatAppUtil.getAppChannel(context);
    }

    /**
     * getmStat(false) clears the per-event fields as a side effect. The ids and token are then
     * re-read from preferences, so changes stored after startup reach both objects.
     */
    public static void setMobileId() {
        StatisticsManager instance = StatisticsManager.getInstance();
        mStat = instance.getmStat(false);
        mStat.setFirstInstall(SharedPreferencesDataManager.getInstance().getBoolean("shot_ad_is_first_install", true));

        mMobile = instance.getmMobile();
        mMobile.setMobileId(SharedPreferencesDataManager.getInstance().getUUID());
        mMobile.setUserToken(SharedPreferencesDataManager.getInstance().getUserToken());
        mMobile.setUserId(SharedPreferencesDataManager.getInstance().getUserId());

    }

    /**
     * The "" + prefix turns the network type from Machine into its string form.
     */
    private static void getOtherMobileInfo() {
        mMobile.setAdCampaign(SharedPreferencesDataManager.getInstance().getString("shot_adc", ""));
        mMobile.setMediaSource(SharedPreferencesDataManager.getInstance().getString("shot_ms", ""));
        mMobile.setAdCampaignId(SharedPreferencesDataManager.getInstance().getString("shot_ad_campaign_id", ""));
        mMobile.setAdCreativeId(SharedPreferencesDataManager.getInstance().getString("shot_ad_creavive_id", ""));
        mMobile.setAdSet(SharedPreferencesDataManager.getInstance().getString("shot_ad_set_id", ""));
        mMobile.setAdSiteId(SharedPreferencesDataManager.getInstance().getString("shot_ad_site_id", ""));

        mMobile.setInstallDays(StatAppUtil.getInstallDays());

        mMobile.setNetType("" + Machine.getNetworkType(mContext));
    }

    /**
     * The agent code falls back to "1" when nothing is stored. All other attribution strings fall
     * back to empty.
     */
    private static void getOtherStatInfo(boolean isRetry) {
        mStat.setAdCampaign(SharedPreferencesDataManager.getInstance().getString("shot_adc", ""));
        mStat.setAgentCode(SharedPreferencesDataManager.getInstance().getString("shot_agent_code","1"));
        mStat.setMediaSource(SharedPreferencesDataManager.getInstance().getString("shot_ms", ""));
        mStat.setAdCampaignId(SharedPreferencesDataManager.getInstance().getString("shot_ad_campaign_id", ""));
        mStat.setAdCreativeId(SharedPreferencesDataManager.getInstance().getString("shot_ad_creavive_id", ""));
        mStat.setAdSet(SharedPreferencesDataManager.getInstance().getString("shot_ad_set_id", ""));
        mStat.setAdSiteId(SharedPreferencesDataManager.getInstance().getString("shot_ad_site_id", ""));

        mStat.setFirstInstall(SharedPreferencesDataManager.getInstance().getBoolean("shot_ad_is_first_install", true));
        mStat.setInstallDays(StatAppUtil.getInstallDays());
        mStat.setNetType("" + Machine.getNetworkType(mContext));
        mStat.setInstallDaysNature(StatAppUtil.getInstallRawDay());
    }


    /**
     * A stored value of -1, the default when the key is missing, marks the first launch. That run
     * saves the current time and sets the Firebase first_date property, so later launches reuse
     * the saved time.
     */
    private static void initFirstTimeLaunch() {
        long firstOpenTime = SharedPreferencesDataManager.getInstance().getLong("key_first_open_time",-1);
        if(firstOpenTime < 0){
            firstOpenTime = System.currentTimeMillis();
            SharedPreferencesDataManager.getInstance().putLong("key_first_open_time",firstOpenTime);
            FirebaseEventReporter.FirebaseTracker.setUserProperty("first_date",TimeUtils.getCurrentDay());
        }
        mStat.setFirstDate(firstOpenTime);
        mMobile.setFirstDate(firstOpenTime);
    }

    /**
     * The country comes from the saved key_user_country value, with the SIM country as the default
     * when none has been saved.
     */
    private static void initStatInfo() {
        mStat.setAppVersion(StatAppUtil.getVersionCode(mContext));
        mStat.setAppRawVersion(SharedPreferencesDataManager.getInstance().getKeyFirstVersionCode());
        mStat.setAppVersionName(StatAppUtil.getVersionName(mContext));
        mStat.setPackageName(NormalLibSdk.getPackageName());
        mStat.setMobileId(SharedPreferencesDataManager.getInstance().getUUID());
        mStat.setOsVersion(Build.VERSION.RELEASE);
        mStat.setPhoneModel(Build.MODEL);
        String tenjinId = SharedPreferencesDataManager.getInstance().getString("tenjin_analytic_id", "");
        if(!TextUtils.isEmpty(tenjinId)){
            mStat.setTenjinAnalyticsId(tenjinId);
        }
        mStat.setScreenInch(DisplayUtils.getScreenInch(mContext));
        mStat.setScreenWH(DisplayUtils.screenWH(mContext));
        mStat.setDpi(DisplayUtils.dpi(mContext));
        mStat.setUpgradeUser(SharedPreferencesDataManager.getInstance().isUpdateUser());
        mStat.setCountry(SharedPreferencesDataManager.getInstance().getString("key_user_country", StatAppUtil.getSimCountry(mContext)));
        mStat.setLang(Machine.getLanguage(mContext));
    }

    private static void initUserInfo() {
        mMobile.setAppVersion(StatAppUtil.getVersionCode(mContext));
        mMobile.setAppRawVersion(SharedPreferencesDataManager.getInstance().getKeyFirstVersionCode());
        mMobile.setAppVersionName(StatAppUtil.getVersionName(mContext));
        mMobile.setPackageName(NormalLibSdk.getPackageName());

        mMobile.setMobileId(SharedPreferencesDataManager.getInstance().getUUID());
        mMobile.setMacMd5(SharedPreferencesDataManager.getInstance().getMacMd5());
        mMobile.setImeiMd5(SharedPreferencesDataManager.getInstance().getImeiMd5());
        mMobile.setGaid(SharedPreferencesDataManager.getInstance().getString("shot_gaid", ""));
        String tenjinId = SharedPreferencesDataManager.getInstance().getString("tenjin_analytic_id", "");
        if(!TextUtils.isEmpty(tenjinId)){
            mMobile.setTenjinAnalyticsId(tenjinId);
        }

        mMobile.setOsVersion(Build.VERSION.RELEASE);
        mMobile.setPhoneModel(Build.MODEL);
        mMobile.setScreenInch(DisplayUtils.getScreenInch(mContext));
        mMobile.setScreenWH(DisplayUtils.screenWH(mContext));
        mMobile.setDpi(DisplayUtils.dpi(mContext));
        mMobile.setUpgradeUser(SharedPreferencesDataManager.getInstance().isUpdateUser());
        mMobile.setCountry(SharedPreferencesDataManager.getInstance().getString("key_user_country", StatAppUtil.getSimCountry(mContext)));
        mMobile.setLang(Machine.getLanguage(mContext));

        mMobile.setUserToken(SharedPreferencesDataManager.getInstance().getUserToken());
        mMobile.setUserId(SharedPreferencesDataManager.getInstance().getUserId());
    }

    /**
     * Only two-character codes are accepted, for example "US". It is always saved as "us", even
     * when nothing else changes. The in-memory objects are left alone if either one already
     * matches, ignoring case.
     */
    public void updateCountry(String country) {
        LogUtil.d("statistics", "sim country:" + mStat.getCountry() + "  new country:" + country);
        if (country != null && country.length() == 2) {
            SharedPreferencesDataManager.getInstance().putString("key_user_country", country.toLowerCase());
            if (mStat.getCountry().equalsIgnoreCase(country) || mMobile.getCountry().equalsIgnoreCase(country)) {
                return;
            }
            LogUtil.d("statistics", "update country");
            mStat.setCountry(country.toLowerCase());
            mMobile.setCountry(country.toLowerCase());
        }
    }

    /**
     * 更新Tenjin Analytics Id
     */
    public void updateTenjinAnalyticsId(String tenjinAnalyticsId) {
        LogUtil.d("statistics", "updateTenjinAnalyticsId:" + tenjinAnalyticsId);
        if (!TextUtils.isEmpty(tenjinAnalyticsId)) {
            SharedPreferencesDataManager.getInstance().putString("tenjin_analytic_id", tenjinAnalyticsId);
            mMobile.setTenjinAnalyticsId(tenjinAnalyticsId);
            mStat.setTenjinAnalyticsId(tenjinAnalyticsId);
        }
    }

    /**
     * Updates only the in-memory objects and Crashlytics. Nothing is written to preferences here,
     * so a new process restarts from the stored UUID.
     */
    public void updateUserId(String gaid, String id) {
        LogUtil.d("statistics", "updateGaid:" + gaid);
        mMobile.setGaid(gaid);
        mMobile.setMobileId(id);
        mStat.setMobileId(id);

        FirebaseCrashlytics.getInstance().setUserId(id);
    }


    public static void setStatWithInfoForAdSource(String event, String entrance, String location, String network, String remark, String remark2) {
        setStatWithInfoForAdSource(event, entrance, location, network, remark, remark2, 0);
    }


    public static void setStatWithInfo(String event) {
        setStatWithInfo(event, (String) null);
    }


    public static void setStatWithInfo(String event, String remark) {
        setStatWithInfo(event, null, remark, null);
    }

    public static void setStatWithInfoForAdSource(String event, String entrance, String location, String network, String remark, String remark2,double revenue) {
        setStatWithInfo(event, entrance, location, null, network, revenue, remark, remark2);
    }


    /**
     * The batch header is built from the current shared Stat, and the cached rows are its details.
     * The rows are deleted from the database whenever any response arrives. After a network
     * failure they stay stored.
     */
    public static void uploadStatMulti(final List<CacheStat> cacheStatList) {
        synchronized (StatisticsManager.class) {
            StatBatch statBatch = StatDbHelper.INSTANCE.getStatBatchFromStat(mStat);
            statBatch.setLogDetailList(cacheStatList);
            mStatService.statisticMulti(MobileEncryptor.getEncryptedMobile(), statBatch).enqueue(new Callback<ResponseDTO>() {
                @Override
                public void onFailure(Call<ResponseDTO> call, Throwable t) {
                    LogUtil.i("statistics", "onError:  ---- ");
                }

                @Override
                public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                    LogUtil.i("statistics", "uploadStatMulti:  ------  onResponse");
                    StatDbHelper.deleteMulti(cacheStatList);
                }
            });
        }
    }


    public static void setStatWithInfo(String event, String entrance, String remark) {
        setStatWithInfo(event, entrance, null, null, remark, null);
    }


    public static void setStatWithInfo(String event, String entrance, String remark, String remark2) {
        setStatWithInfo(event, entrance, null, null, remark, remark2);
    }







    public static void setStatWithInfo(String event, String entrance, String location, String plan, String remark, String remark2) {
        setStatWithInfo(event, entrance, location, plan, null,0, remark, remark2);
    }

    private static void setStatWithInfo(final String event, final String entrance,final String location,final String plan, final String network, final double revenue, final String remark, final String remark2) {
        setStatWithInfo(event,entrance,location,plan,network,revenue,remark,remark2, false,3,System.currentTimeMillis());
    }


    /**
     * isRetry suppresses the second Firebase log and is passed to getmStat. logTime stays fixed
     * across retries, so a retried event keeps its first timestamp.
     */
    private static void setStatWithInfo(final String event,
                                        final String entrance,
                                        final String location,
                                        final String plan,
                                        final String network,
                                        final double revenue,
                                        final String remark,
                                        final String remark2,
                                        Boolean isRetry,
                                        final int retryRemainTimes,
                                        final long logTime) {

        synchronized (StatisticsManager.class) {
            StatisticsManager instance = StatisticsManager.getInstance();
            // Reassigning mStat is a no-op in effect: getmStat returns the same shared object
            // after resetting it.
            mStat = instance.getmStat(isRetry);

            mStat.setEvent(event);
            mStat.setEntrance(entrance);
            mStat.setLocation(location);
            mStat.setRemark(remark);
            mStat.setRemark2(remark2);
            // The Mobile check guards the one-time build of the plan identifier. Once it is set,
            // the identifier is never rebuilt in this process.
            if(TextUtils.isEmpty(mobileIdPlusTimeMills)){
                Mobile mobile = instance.getmMobile();
                if(mobile != null){
                    mobileIdPlusTimeMills = mobile.getMobileId()+System.currentTimeMillis();
                }
            }
            mStat.setPlan(mobileIdPlusTimeMills);
            mStat.setAdNetwork(network);
            mStat.setRevenue(revenue);


            mStat.setLogTime(logTime);

            if (!canStat.get()) {
                // The Gson round trip makes a separate copy. Queuing mStat itself would store a
                // reference that the next event overwrites.
                delayUploadStatList.add(new Gson().fromJson(new Gson().toJson(mStat), mStat.getClass()));
                return;
            }
            Gson gson = new Gson();
            Mobile mobile = instance.getmMobile();
            LogUtil.d("statistics", mobile.toString());
            String encryptedMobile = DESUtils.encrypt(gson.toJson(mobile));
            LogUtil.d("statistics", mStat.toString());
            // Cloned before the debug prefix is added, so the cached copy and the logs keep the
            // unprefixed event name.
            final Stat statBackup = mStat.clone();
            // The "test_" prefix stays on the shared Stat only until the next getmStat clears the
            // event.
            if (NormalLibSdk.getDebug()) {
                mStat.setEvent("test_" + mStat.getEvent());
            }
            mStatService.statistic(encryptedMobile, mStat).enqueue(new Callback<ResponseDTO>() {
                @Override
                public void onResponse(@NonNull Call<ResponseDTO> call, @NonNull Response<ResponseDTO> response) {
                    LogUtil.d("statistics", "statistics succ " + String.valueOf(statBackup));
                }

                @Override
                public void onFailure(@NonNull Call<ResponseDTO> call, @NonNull Throwable t) {
                    // retryRemainTimes starts at 3. The first failure gives 2 and a retry, the
                    // second gives 1 and another retry, and the third gives 0 and a cache. That
                    // makes three requests in total before the Stat is stored through
                    // StatCacheHelper.
                    int nextRetryTimes = retryRemainTimes -1;
                    if(nextRetryTimes > 0){
                        StatisticsManager.setStatWithInfo(event,entrance,location,plan,network,revenue,remark,remark2,true,nextRetryTimes,logTime);
                    }else{
                        StatCacheHelper.addCache(statBackup);
                    }
                    LogUtil.e("statistics", "statistics fail " + String.valueOf(statBackup));
                }
            });
            if(!isRetry) {
                firebaseStat(event, entrance, location, plan, network, revenue, remark, remark2);
            }
        }
    }


    /**
     * The synchronized block waits for any setStatWithInfo already in progress, so its queued
     * copy is taken before the loop runs; events queued later stay in the list.
     */
    public static void uploadDelayedEvent() {
        List<Stat> pending;
        synchronized (StatisticsManager.class) {
            pending = new ArrayList<>(delayUploadStatList);
            delayUploadStatList.clear();
        }
        // Replays go through the 8-argument overload, so each event is sent with the replay time
        // as logTime. Firebase logs it now, because it was skipped when queued.
        for (Stat stat : pending) {
            setStatWithInfo(stat.getEvent(), stat.getEntrance(), stat.getLocation(), stat.getPlan(), stat.getAdNetwork(), stat.getRevenue(), stat.getRemark(), stat.getRemark2());
        }
    }
}
