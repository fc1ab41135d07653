/*
 * Reduces the attribution-check HTTP response to one Boolean for the wrapped callback. It passes
 * true only when the decrypted content parses as JSON and its success_attribution field is true.
 * Blank content, an empty decryption, a parse error or a failed request all pass false.
 */
package app.config

import app.country.HttpUtils
import com.ez.commerce.net.bean.ResponseBean
import app.util.DesUtil
import app.util.LogUtil
import org.json.JSONObject

internal class AttributionCallback(
    private val callback: (Boolean) -> Unit,
) : HttpUtils.ResponseCallback<ResponseBean> {
    override fun onSuccess(result: ResponseBean) {
        val content = result.content
        if (content.isNullOrBlank()) {
            LogUtil.error("ConfigManager", "checkAttributionCallback onSuccess, but content is blank")
            callback.invoke(false)
        } else {
            val json = DesUtil.decrypt(content)
            LogUtil.info("ConfigManager", "parse json = $json")
            if (!json.isNullOrEmpty()) {
                try {
                    val jsonObj = JSONObject(json)
                    // optBoolean returns false when the key is missing or is not a boolean, so an
                    // absent field counts as not attributed.
                    val hadAttributionCallback = jsonObj.optBoolean("success_attribution")
                    callback.invoke(hadAttributionCallback)
                } catch (e: Exception) {
                    LogUtil.logException("ConfigManager", "parse error", e)
                    callback.invoke(false)
                }
            } else {
                callback.invoke(false)
            }
        }
    }

    override fun onFailure(e: Exception) {
        LogUtil.logException("ConfigManager", "checkAttributionCallback onFailure", e)
        callback.invoke(false)
    }
}
