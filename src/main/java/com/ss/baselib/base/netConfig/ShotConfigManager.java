/*
 * Singleton over BaseShotConfigManager that names the server switch keys and exposes typed getters
 * for some of them. Each getter delegates to a base-class lookup and supplies a default.
 * configRefreshComplete overrides a base-class hook and notifies the product tool obtained from
 * NormalLibSdk.
 */
package com.ss.baselib.base.netConfig;

import com.ss.baselib.NormalLibSdk;
import com.ss.baselib.base.netConfig.shot.BaseShotConfigManager;

/**
 * 服务器开关配置管理类
 */

public class ShotConfigManager extends BaseShotConfigManager {

    /**
     * Keys for server switches; only BONUS_SWITCH, SHARE_LINK, COMPARE_PRICE_RATE and
     * MEDIATION_CONFIG are read by getters in this class.
     */
    public static final String TENJIN_REVENUE_SW = "tj_revenue_sw";
    public static final String BONUS_SWITCH = "bonus_switch";
    public static final String AD_UPLOAD_SWITCH = "ad_upload_switch";
    public static final String SHARE_LINK = "share_link";
    public static final String MEDIATION_CONFIG = "mediation_config";
    public static final String COMPARE_PRICE_RATE = "price_rate";
    public static final String LEVEL_CONFIG = "level_config";
    public static final String CASHOUT_TIPS_SWITCH = "cashout_tips_switch";
    public static final String BIGO_HOST_RU = "bigo_host_ru";
    public static final String ADS_PROBABILITY = "ads_probability";

    private static ShotConfigManager mInstance;

    public static ShotConfigManager getInstance() {
        if (mInstance == null) {
            synchronized (ShotConfigManager.class) {
                if (mInstance == null) {
                    mInstance = new ShotConfigManager();
                }
            }
        }
        return mInstance;
    }

    private ShotConfigManager() {
    }

    public boolean isBonusShow() {
        // Passes "shot_bonus_show" alongside the key and defaults to false.
        return getCompatBooleanData(BONUS_SWITCH, "shot_bonus_show", false);
    }

    public String getShareLink() {
        return getCompatStringData(SHARE_LINK, "shot_share_link", "");
    }

    public String getComparePriceRate() {
        return getStrAction(COMPARE_PRICE_RATE, "");
    }

    /**
     * Falls back to "NOT_CONFIGURED", which differs from the empty-string default used by the
     * other string getters.
     */
    public String getKeyConfiguredValue(String key) {
        return getStrAction(key, "NOT_CONFIGURED");
    }

    public String getMediationConfig() {
        return getStrAction(MEDIATION_CONFIG, "");
    }

    /**
     * Overrides the base-class hook and forwards the refresh notice to NormalLibSdk's product
     * tool.
     */
    @Override
    public void configRefreshComplete() {
        // 服务器获取后处理消息回调
        NormalLibSdk.getProductTool().onConfigRefreshed();
    }
}
