/*
 * Builds a platform config from custom JSON properties, with an empty API URL and both its enabled
 * state and isEnabled taken from the debug flag.
 */
package abtest

import org.json.JSONObject

class ABTestConfig2 constructor(
    override val customProperties: JSONObject,
    private val debugMode: Boolean
) : ABTestPlatformConfig(
    apiUrl = "",
    customProperties = customProperties,
    enabled = debugMode
) {
    override val apiUrl: String = ""

    fun isEnabled(): Boolean {
        return debugMode
    }
}
