/*
 * Collects A/B test custom properties into one shared JSONObject, which every call mutates and
 * returns. addBaseProperties writes the package name, first-open time, and the first and current
 * version codes. buildGlobalProperties adds those plus the install day, and addInstallDayProperty
 * refreshes only the install day. Each key is written only when its source value is positive or
 * non-blank, so missing data leaves earlier values in place and never clears them.
 */
package abtest

import android.content.Context
import app.commerce.EzCommercePrefs
import app.util.DeviceUtil
import app.util.LogUtil
import com.ez.commerce.EzCommerceSdk
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ABTestPropertyUtils {
    private const val LOG_TAG = "ABTestManager.CP"
    /**
     * Never replaced, so callers holding a returned reference see later updates made by any of
     * these methods.
     */
    val properties = JSONObject()

    fun buildGlobalProperties(context: Context): JSONObject {
        try {
            addBaseProperties(context)
            val install_day = EzCommercePrefs.getDaysSinceFirstOpen()
            if (install_day > 0) {
                properties.put("c_install_day", install_day)
            }
        } catch (e: Exception) {
            LogUtil.logException(LOG_TAG, "创建ABTest全局自定义属性失败", e)
        }
        return this.properties
    }

    fun addBaseProperties(context: Context) {
        val serverPkgName = EzCommerceSdk.serverPkgName
        if (!serverPkgName.isBlank()) properties.put(
            "c_package_name",
            serverPkgName
        )
        val firstInstallTime = EzCommercePrefs.getFirstOpenTime()
        if (firstInstallTime > 0) {
            var format = ""
            try {
                // Built on each call because SimpleDateFormat is not thread-safe. Locale.ENGLISH
                // keeps the digits and formatting independent of the device locale.
                val sdf =
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
                format = sdf.format(Date(firstInstallTime))
            } catch (e: Exception) {
                LogUtil.logException(
                    LOG_TAG,
                    "格式化日期失败: $firstInstallTime", e
                )
            }
            // Written even when formatting threw; that failure is only logged.
            properties.put("c_first_date", format)
        }
        val installVersion = EzCommercePrefs.getFirstInstallVersionCode()
        if (installVersion > 0) properties.put("c_app_first_version", installVersion)
        val localVersion = DeviceUtil.getVersionCode(context)
        if (localVersion > 0) properties.put("c_app_version", localVersion)
    }

    fun addInstallDayProperty(): JSONObject {
        try {
            val install_day = EzCommercePrefs.getDaysSinceFirstOpen()
            if (install_day > 0) properties.put("c_install_day", install_day)
        } catch (e: Exception) {
            LogUtil.logException(LOG_TAG, "创建ABTest动态自定义属性失败", e)
        }
        return this.properties
    }
}
