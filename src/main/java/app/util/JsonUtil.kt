/*
 * Turns JSON text into a JSONObject with two fallbacks, so callers such as the ad config loader
 * always get an object rather than an exception.
 */
package app.util

import org.json.JSONObject

object JsonUtil {
    /**
     * 解析JSON字符串，失败则解析默认值，仍失败则返回空JSON对象
     *
     * @param value   要解析的JSON字符串
     * @param default 解析失败时使用的默认JSON字符串
     * @return 解析结果JSON对象
     */
    @JvmStatic
    fun parseJsonOrDefault(value: String, default: String): JSONObject {
        try {
            return JSONObject(value)
        } catch (e: Exception) {
            try {
                return JSONObject(default)
            } catch (ignored: Exception) {
                // Reached when both strings fail to parse, e.g. value "{" and default "[1]".
                return JSONObject()
            }
        }
    }
}
