/*
 * Holds a provider's API URL, custom JSON properties and enabled flag, passing all three up to
 * ABTestPlatformConfig.
 */
package abtest

import org.json.JSONObject

class SensorsProviderConfig(
    override val apiUrl: String,
    override val customProperties: JSONObject,
    override val enabled: Boolean
) : ABTestPlatformConfig(apiUrl, customProperties, enabled) {
    val isEnabled: Boolean get() = enabled
}
