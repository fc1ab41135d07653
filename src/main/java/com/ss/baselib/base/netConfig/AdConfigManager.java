/*
 * Fetches per-entrance ad switches from the statistics server and answers whether an ad entrance
 * may show for this install's stored medium. adConfig() sends the request, and its callback
 * replaces mAdConfigs with the parsed map that isConfigOpen reads. Until a successful response
 * arrives, mAdConfigs is the empty map built in the constructor, so isConfigOpen returns true for
 * every entrance. A failed or non-success response leaves the previous map in place.
 */
package com.ss.baselib.base.netConfig;

import android.text.TextUtils;

import com.ss.baselib.auth.MobileEncryptor;
import com.ss.baselib.base.stat.bean.ResponseDTO;
import com.ss.baselib.base.stat.retrofit.BaseRetrofit;
import com.ss.baselib.base.stat.retrofit.service.StatService;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;
import com.ss.baselib.base.stat.util.ResponseUtil;
import com.ss.baselib.base.util.LogUtil;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 广告入口配置管理类
 */
public class AdConfigManager {

    /**
     * Assigned by the private constructor and used by adConfig to build the request.
     */
    private static Retrofit mStatRetrofit;
    private static volatile AdConfigManager mInstance;
    /**
     * Maps an ad entrance name to its ordered rule list; within this class it is only ever
     * replaced whole, never edited in place.
     */
    private HashMap<String, List<AdConfigDTO>> mAdConfigs;

    private AdConfigManager() {
        mStatRetrofit = BaseRetrofit.getStatisticsRetrofit();
        mAdConfigs = new HashMap<>();
    }

    public static AdConfigManager getInstance() {
        if (mInstance == null) {
            synchronized (AdConfigManager.class) {
                if (mInstance == null) {
                    mInstance = new AdConfigManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Case-insensitive linear search; an empty list returns false.
     */
    private boolean checkListContains(List<String> media, String selfMedia) {
        for (int i = 0; i < media.size(); i++) {
            if (media.get(i).equalsIgnoreCase(selfMedia)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asynchronous: the method returns at once, and mAdConfigs changes only later, in onResponse,
     * when the HTTP status is 200 and the body reports success. Any exception while building or
     * enqueueing the call is caught here.
     */
    public void adConfig() {
        try {
            mStatRetrofit.create(StatService.class).adConfig(MobileEncryptor.getEncryptedMobileWithCampaign())
                    .enqueue(new Callback<ResponseDTO>() {
                        @Override
                        public void onResponse(Call<ResponseDTO> call, Response<ResponseDTO> response) {
                            if (response.code() != 200) {
                                LogUtil.d("shot", "onResponse success");
                                return;
                            }
                            LogUtil.d("shot", "onResponse success");
                            ResponseDTO responseDTO = response.body();
                            if (responseDTO.isSuccess()) {
                                LogUtil.d("shot", "onResponse phare success :20000");
                                HashMap<String, List<AdConfigDTO>> adConfig = ResponseUtil.getAdConfig(responseDTO.getContent());
                                // If ResponseUtil returns null, isConfigOpen falls back to open
                                // for every entrance.
                                mAdConfigs = adConfig;
                            } else { //其他错误码
                                LogUtil.d("shot", "onResponse phare failure:" + responseDTO.getCode());
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseDTO> call, Throwable t) {
                            LogUtil.d("shot", "onResponse phare failure:" + t.toString());
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * 根据广告入口, 判断此入口的配置开关
     *
     * @param adEnter 此广告展示入口
     * @return true开 （是否显示）, 无配置时默认开
     */
    public boolean isConfigOpen(String adEnter) {
        // The medium is read under "shot_ms" and defaults to "Organic"; upper-casing does not
        // affect matching, because checkListContains ignores case.
        String selfMedia = SharedPreferencesDataManager.getInstance().getString("shot_ms", "Organic");
        selfMedia = selfMedia.toUpperCase();
        selfMedia = TextUtils.isEmpty(selfMedia) ? "Organic" : selfMedia;
        if (mAdConfigs == null) {
            // 服务没有返回配置, 则默认打开
            return true;
        }
        List<AdConfigDTO> adConfigList = mAdConfigs.get(adEnter);
        if (adConfigList == null || adConfigList.size() <= 0) {
            // 服务没有返回某广告入口控制开关, 则默认打开
            return true;
        }

        AdConfigDTO matchConfig = null;
        // The first matching rule wins, in list order, and a rule whose exclude list holds the
        // medium is skipped even if it applies to all media. Example: with rules [{include
        // ["google"], action "off"}, {all true, action "on"}], medium GOOGLE matches the first
        // rule and gets false, while ORGANIC skips it and gets true from the second.
        for (AdConfigDTO configDTO : adConfigList) {
            // 排除渠道中找到, 取下一个
            if (checkListContains(configDTO.getExcludeMediumActivated(), selfMedia)) {
                continue;
            }

            // 全部渠道生效, 或者包含渠道中找到
            if (Boolean.TRUE.equals(configDTO.getAllMediumActivated()) || checkListContains(configDTO.getIncludeMediumActivated(), selfMedia)) {
                matchConfig = configDTO;
                break;
            }
        }

        // true表示打开: 没有匹配的配置, 或者action值不是off
        return matchConfig == null || !"off".equalsIgnoreCase(matchConfig.getAction());
    }
}
