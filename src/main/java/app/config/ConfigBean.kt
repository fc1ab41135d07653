/*
 * Holds one config entry and parses it from a JSON object string. It returns null when the text is
 * not valid JSON or when function_module is missing or blank.
 */
package app.config

import org.json.JSONObject

data class ConfigBean(
        val functionModule: String,
        val action: String?
) {
    object ConfigBeanParser {
        fun fromJson(jsonString: String): ConfigBean? {
            try {
                val jsonObj = JSONObject(jsonString)
                val functionModule = jsonObj.optString("function_module")
                val action: String? = jsonObj.optString("action", null)
                if (functionModule.isNotBlank()) {
                    return ConfigBean(functionModule, action)
                }
                return null
            } catch (e: Exception) {
                return null
            }
        }
    }
}
