/*
 * Parses a string into a JSONObject, trying a fallback string next and then returning an empty
 * object, so it never throws.
 */
package app.consent

import org.json.JSONObject

/**
 * description: Json相关的工具类
 */
object JsonUtils {
    // 安全解析JSON，失败时返回默认值
    fun parseJsonOrDefault(value: String,defaultValue: String): JSONObject {
        return try {
            JSONObject(value)
        } catch (e: Exception) {
            try {

                //尝试使用本地默认值
                JSONObject(defaultValue)
            }catch (e: Exception) {
                //返回空对象
                JSONObject()
            }
        }
    }

}
