/*
 * Chooses the ad mediation platform from a server setting. adPlatformSelect sends the package name
 * and version code to the statistics server and persists the returned content under
 * KEY_AD_PLATFORM. isSelectMax, a static read, compares the stored value with MAX. The stored
 * value outlives the process, so later launches use the last successful answer even before a new
 * response arrives.
 */
package com.ss.baselib.base.netConfig;

import com.ss.baselib.BaseLibApp;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.retrofit.service.StatService;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.util.AppUtils;
import com.ss.baselib.base.util.LogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 广告平台选择
 */
public class AdManager {

    /**
     * Stored codes for the two platforms; only MAX is compared in this class.
     */
    private static final String MAX = "A";
    private static final String TOPON = "T";
    public static final String KEY_AD_PLATFORM = "key_a_p";

    private static Retrofit mStatRetrofit;
    private static AdManager mInstance;

    private AdManager() {
        mStatRetrofit = BaseRetrofit.getStatisticsRetrofit();
    }

    public static AdManager getInstance() {
        if (mInstance == null) {
            synchronized (AdManager.class) {
                if (mInstance == null) {
                    mInstance = new AdManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * True when the stored value is "A" in any case, or when nothing is stored yet, since MAX is
     * also the default; any other stored value, "T" included, gives false.
     */
    public static boolean isSelectMax() {
        SharedPreferencesDataManager instance = SharedPreferencesDataManager.getInstance();
        if (MAX.equalsIgnoreCase(instance.getString(KEY_AD_PLATFORM, MAX))) {
            return true;
        }
        return false;
    }

    /**
     * Asynchronous: the stored platform changes only when the HTTP status is 200 and the body
     * reports success. Exceptions while creating or enqueueing the call are caught.
     */
    public void adPlatformSelect() {
        try {
            mStatRetrofit.create(StatService.class).adPlatConfig(BaseLibApp.getAppContext().getPackageName(), AppUtils.getVersionCode(AppUtils.getAppContext()))
                    .enqueue(new Callback<ResponseDTO>() {
                        @Override
                        public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                            if (response.code() != 200) {
                                LogUtil.d("adPlatform", "onResponse success");
                                return;
                            }
                            ResponseDTO responseDTO = response.body();
                            if (responseDTO.isSuccess()) {
                                String adPlat = responseDTO.getContent();
                                // Stored as received, so a value other than the two codes also
                                // makes isSelectMax return false.
                                SharedPreferencesDataManager.getInstance().putString(KEY_AD_PLATFORM, adPlat);
                                LogUtil.d("adPlatform", "onResponse phare success :20000 adPlat:" + adPlat);
                            } else { //其他错误码
                                LogUtil.d("adPlatform", "onResponse phare failure:" + responseDTO.getCode());
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseDTO> call, Throwable t) {
                            LogUtil.d("adPlatform", "onResponse phare failure:");
                        }
                    });
        } catch (Exception e) {
        }
    }
}
