/*
 * The app's SdkConfig. None of these values is in the project's code, so each one is a setting: a
 * Java system property, falling back to the value the code names (SdkDefaults) or to a plain
 * placeholder. server.base.url points the commerce server calls at a server of this machine.
 */
package sdkconfig

import commerce.identity.SdkDefaults
import identity.SdkConfig

class DefaultSdkConfig : SdkConfig {
    private val defaults = SdkDefaults()

    private fun setting(key: String, default: String): String = System.getProperty(key) ?: default

    override fun getBaseUrl(): String = setting("server.base.url", defaults.getBaseUrl())

    override fun getServerPackageName(): String = setting("commerce.package.name", defaults.getServerPackageName())

    override fun getAdjustAppToken(): String = setting("commerce.adjust.app.token", "adjust-app-token")

    override fun getAdjustEventConfig(): String = setting("commerce.adjust.event.config", "[]")

    override fun getAppLovinSdkKey(): String = setting("commerce.applovin.sdk.key", "applovin-sdk-key")

    override fun getAdUnitId(adType: String): String = when (adType) {
        "open", "reward", "banner", "inter" -> setting("commerce.applovin.$adType.id", "max-$adType")
        else -> defaults.getAdUnitId(adType)
    }

    override fun getSensorsServerUrl(): String = setting("commerce.sensors.server.url", getBaseUrl() + "sa")

    override fun getSensorsAbTestServerUrl(): String = setting("commerce.sensors.ab.server.url", defaults.getSensorsAbTestServerUrl())

    override fun getDefaultAdConfig(configKey: String): String = when (configKey) {
        "ad_config", "banner_config" -> setting("commerce.default.$configKey", "{}")
        else -> defaults.getDefaultAdConfig(configKey)
    }

    override fun getAdminWebsite(): String = defaults.getAdminWebsite()

    override fun getAdminUniversalLink(): String = defaults.getAdminUniversalLink()

    override fun getAdminEmail(): String = defaults.getAdminEmail()
}
