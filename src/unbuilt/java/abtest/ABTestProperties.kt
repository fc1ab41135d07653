/*
 * Builds custom AB-test properties in one shared JSONObject from preferences, the SDK package name
 * and the version codes. getGlobalProperties writes the base fields plus install days, while
 * getDynamicProperties refreshes only install days. Both return that same object.
 */
package abtest

import android.content.Context
import app.consent.AppUtil
import app.consent.LogUtil
import app.prefs.EzPreferences
import com.ez.commerce.EzCommerceSdk
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * AB测试自定义属性
 */
internal object ABTestProperties {

    /**
     * Every method here mutates this object in place and returns it by reference, so callers see
     * later updates, and each put replaces the earlier value under the same key.
     */
    @JvmStatic
    val properties = JSONObject()

    @JvmStatic
    internal fun getDynamicProperties(): JSONObject {
        try {
            // 安装天数（动态变化）
            val installDay = EzPreferences.getDaysSinceFirstOpen()
            // A non-positive count is skipped, so an earlier c_install_day value is left in place
            // rather than cleared.
            if (installDay > 0) {
                properties.put("c_install_day", installDay)
            }
        } catch (e: Exception) {
            LogUtil.logException("ABTestManager.CP", "创建ABTest动态自定义属性失败", e)
        }
        return properties
    }

    @JvmStatic
    internal fun addBaseProperties(context: Context) {
        // 包名
        val packageName = EzCommerceSdk.serverPkgName
        if (!packageName.isBlank()) {
            properties.put("c_package_name", packageName)
        }

        // 首次打开日期
        val firstOpenTime = EzPreferences.getFirstOpenTime()
        if (firstOpenTime > 0) {
            // A formatting failure is logged and the blank fallback is still stored under
            // c_first_date.
            val firstOpenDate = try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
                sdf.format(Date(firstOpenTime))
            } catch (e: Exception) {
                LogUtil.logException("ABTestManager.CP", "格式化日期失败: $firstOpenTime", e)
                ""
            }
            properties.put("c_first_date", firstOpenDate)
        }

        // 首个版本
        val firstVersionCode = EzPreferences.getVersionCode()
        if (firstVersionCode > 0) {
            properties.put("c_app_first_version", firstVersionCode)
        }

        // 当前版本
        val currentVersionCode = AppUtil.getVersionCode(context)
        if (currentVersionCode > 0) {
            properties.put("c_app_version", currentVersionCode)
        }
    }

    @JvmStatic
    internal fun getGlobalProperties(context: Context): JSONObject {
        try {
            // An exception from the base step skips the install-day update, but keys already put
            // before the failure stay in the shared object.
            addBaseProperties(context)

            // 安装天数
            val installDay = EzPreferences.getDaysSinceFirstOpen()
            if (installDay > 0) {
                properties.put("c_install_day", installDay)
            }
        } catch (e: Exception) {
            LogUtil.logException("ABTestManager.CP", "创建ABTest全局自定义属性失败", e)
        }
        return properties
    }
}
