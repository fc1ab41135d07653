/*
 * Fills the DefaultAdConfig properties and lookups with constants from ConfigKeys. Each property
 * getter returns the ConfigKeys constant named on its line, read again on every access. Inputs the
 * lookups do not recognise fall back to an empty string.
 */
package app.config.keys

import b.DefaultAdConfig
import p0.ConfigKeys

/**
 * 应用配置提供者
 */
class AppConfigProvider : DefaultAdConfig() {

    override val packageName: String
        get() = ConfigKeys.PKG_NAME

    override val baseUrl: String
        get() = ConfigKeys.BASE_URL

    override val apiKey: String
        get() = ConfigKeys.ADJUST_APP_TOKEN

    override val secret: String
        get() = ConfigKeys.SENSOR_AB_SERVER_URL

    override val region: String
        get() = ConfigKeys.SENSOR_SERVER_URL

    override val country: String
        get() = ConfigKeys.APPLOVIN_SDK_KEY

    override val version: String
        get() = ConfigKeys.ADJUST_EVENT_CFG_JSON

    /**
     * Only the exact strings "ad_config" and "banner_config" match. Any other value, including one
     * that differs only in case, returns an empty string.
     */
    override fun normalizeType(defaultType: String): String {
        return when (defaultType) {
            "ad_config" -> ConfigKeys.DEFAULT_EXPERIMENT_AD_CONFIG
            "banner_config" -> ConfigKeys.DEFAULT_EXPERIMENT_BANNER_CONFIG
            else -> ""
        }
    }

    /**
     * Picks the AppLovin unit id for open, reward, banner or inter. Any other ad type gets an
     * empty string.
     */
    override fun getAdUnitId(adType: String): String {
        return when (adType) {
            "open" -> ConfigKeys.APPLOVIN_OPEN_ID
            "reward" -> ConfigKeys.APPLOVIN_REWARD_ID
            "banner" -> ConfigKeys.APPLOVIN_BANNER_ID
            "inter" -> ConfigKeys.APPLOVIN_INTER_ID
            else -> ""
        }
    }

}
