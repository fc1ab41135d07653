/*
 * Sensors platform config: it adds no state and only overrides the three ABTestConfig properties.
 */
package abtest

import org.json.JSONObject

class SensorsConfig(
    override val apiUrl: String,
    override val customProperties: JSONObject,
    override val isEnabled: Boolean
) : ABTestConfig(apiUrl, customProperties, isEnabled)
