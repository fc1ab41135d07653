/*
 * Implements SdkConfig with fixed constant values, so every call returns the same answer; only the
 * package name is computed, read from the SDK's context each time it is asked for.
 */
package commerce.identity

import identity.SdkConfig
import com.ez.commerce.EzCommerceSdk

class SdkDefaults : SdkConfig {
    override fun getBaseUrl(): String { return "https://" }
    override fun getAdminWebsite(): String { return "" }
    override fun getAdminUniversalLink(): String { return "" }
    override fun getDefaultAdConfig(configKey: String): String { return "" }
    override fun getAdminEmail(): String { return "" }
    override fun getSensorsAbTestServerUrl(): String { return "" }
    override fun getAdjustAppToken(): String { return "" }
    override fun getAdUnitId(adType: String): String { return "" }
    override fun getServerPackageName(): String { return EzCommerceSdk.context.packageName }

}
