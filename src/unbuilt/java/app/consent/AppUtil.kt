/*
 * Answers device, package and locale questions, and opens the store listing for a package. Apart
 * from the double-click timestamp, the helpers keep no state. Package lookups catch
 * NameNotFoundException and return an empty string, zero, false or null instead of throwing.
 * Country lookups prefer the SIM country and fall back to the default locale, both lowercased, and
 * getNetworkType maps the label from NetworkUtil to a numeric string.
 */
package app.consent

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale

object AppUtil {
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Application): String {
        var ssaid: String? = ""
        try {
            // Any exception, or a null result, leaves an empty string as the return value.
            ssaid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (ignored: Exception) {
        }
        return ssaid ?: ""
    }

    fun getCountryCode(): String {
        val country = Locale.getDefault().country
        // For example, a default locale of en_US gives "us".
        return country.lowercase(Locale.ROOT)
    }

    fun getNetworkType(): String {
        // "wifi" maps to "1", "mobile" to "2", and any other label to "-1".
        val networkType = NetworkUtil.getNetworkType()
        var res = "-1"
        if (networkType == "wifi") {
            res = "1"
        } else if (networkType == "mobile") {
            res = "2"
        }
        return res
    }

    /**
     * Shared by every caller, so a click anywhere resets the window for every other place that
     * calls isDoubleClick.
     */
    var dataTime = 0L
    fun isDoubleClick(): Boolean {
        val curTime = System.currentTimeMillis()
        val diffTime = curTime - dataTime
        // A click 1 to 499 ms after the stored time counts as a double click and leaves dataTime
        // unchanged. For example, clicks at 1000, 1300 and 1600 give false, true (300 ms), then
        // false (600 ms), with dataTime moving to 1600. A gap of 0 or a negative gap is not a
        // double click.
        if (diffTime in 1..499) {
            return true
        }
        dataTime = curTime
        return false
    }

    fun getVersionName(context: Context): String {
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        }
    }

    fun getVersionCode(context: Context): Int {
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            return packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            return 0
        }
    }

    fun isDebuggable(context: Context): Boolean {
        try {
            val info = context.packageManager.getApplicationInfo(context.packageName, 0)
            // Tests the FLAG_DEBUGGABLE bit of the manifest flags.
            return (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun getLanguageTag(context: Context): String {
        var locale: Locale?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24+ the first entry of the configuration locale list wins; an empty list
            // falls through to the default locale.
            val locales = context.resources.configuration.locales
            locale = if (locales.size() > 0) {
                locales.get(0)
            } else {
                null
            }
        } else {
            locale = context.resources.configuration.locale
        }

        if (locale == null) {
            locale = Locale.getDefault()
        }

        var language: String? = locale?.language
        if (language.equals("zh")) {
            // Only Chinese gets a region suffix, taken from the default locale's country and not
            // from the configuration locale, so it gives, for example, "zh-CN".
            language += "-" + Locale.getDefault().country.uppercase(Locale.ROOT)
        }
        return language ?: ""
    }

    fun openStorePage(context: Context, packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Pinning the package makes startActivity throw when the Play Store app is
                // missing, which triggers the browser fallback below.
                setPackage("com.android.vending") // 确保使用Google Play商店打开
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // 如果无法打开商店应用，则退回到浏览器
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // A failure here is swallowed, so the call may open nothing.
                context.startActivity(intent)
            } catch (e2: Exception) {}
        }
    }

    fun isMainProcess(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28+ reads the process name directly. The main process name equals the package
            // name, while extra processes add a ":suffix".
            return Application.getProcessName() == context.packageName
        } else {
            val pid = android.os.Process.myPid()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Older APIs look up this pid in the running-process list. When no entry matches, the
            // method goes on to the last line and reports true.
            val processInfo = activityManager?.runningAppProcesses?.find { it.pid == pid }
            if (processInfo != null) {
                return processInfo.processName == context.packageName
            }
        }
        return context.packageName == context.packageName
    }

    fun getAdsAppId(context: Application): String? {
        return try {
            val appInfo = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // Returns null when the key is absent from the manifest meta-data or the package
            // lookup fails.
            if (appInfo.metaData?.containsKey("com.google.android.gms.ads.APPLICATION_ID") == true) {
                appInfo.metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
            } else null
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.info("AppUtil", "getMetaString error: $e")
            null
        }
    }

    fun getCountryCodeOrDefault(context: Context): String {
        val sim = getSimCountryCode(context)
        // A blank SIM country, for example with no SIM inserted, falls back to the locale country.
        if (sim.isNotBlank()) {
            return sim
        }
        return getCountryCode()
    }

    fun getSimCountryCode(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val simCountryIso = tm?.simCountryIso?.takeIf { it.isNotBlank() }
        // A comma-separated value takes its first non-blank part, so "us,ca" gives "us". A missing
        // telephony service or a blank value gives an empty string.
        return if (simCountryIso?.contains(",") == true) {
            simCountryIso.split(",").firstOrNull { it.isNotBlank() }?.lowercase() ?: ""
        } else {
            simCountryIso?.lowercase() ?: ""
        }
    }
}
