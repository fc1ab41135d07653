/*
 * Produces an encrypted string form of the statistics Mobile object: it is serialized to JSON with
 * one shared Gson instance and passed through DESUtils.encrypt, and a null result comes back as an
 * empty string. One variant first copies three campaign values from shared preferences into the
 * object.
 */
package com.ss.baselib.auth;

import com.google.gson.Gson;
import com.ss.baselib.base.stat.StatisticsManager;
import com.ss.baselib.base.stat.bean.Mobile;
import com.ss.baselib.base.stat.retrofit.ss.DESUtils;
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager;

public class MobileEncryptor {
    private static Gson gson = new Gson();

    /**
     * Overwrites the three campaign fields on the given object in place; a preference that was
     * never stored gives an empty string, not null.
     */
    private static void fillCampaignInfo(Mobile mobile) {
        String ad_campaign = SharedPreferencesDataManager.getInstance().getString("shot_adc", "");
        String mediaSource = SharedPreferencesDataManager.getInstance().getString("shot_ms", "");
        String cpiPrice = SharedPreferencesDataManager.getInstance().getString("shot_cp", "");



        mobile.setAdCampaign(ad_campaign);
        mobile.setMediaSource(mediaSource);
        mobile.setCpiPrice(cpiPrice);
    }

    public static String getEncryptedMobileWithCampaign() {
        Mobile mobile = StatisticsManager.getInstance().getmMobile();
        fillCampaignInfo(mobile);
        String ret_code = gson.toJson(mobile);
        ret_code = DESUtils.encrypt(ret_code);
        return ret_code != null ? ret_code : "";
    }

    public static String getEncryptedMobile() {
        Mobile mobile = StatisticsManager.getInstance().getmMobile();
        String ret_code = gson.toJson(mobile);
        ret_code = DESUtils.encrypt(ret_code);
        return ret_code != null ? ret_code : "";
    }
}
