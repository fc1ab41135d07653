/*
 * Stateless helpers that report app and device facts: process name, version, Android ID, country,
 * language, debuggable flag and network type. One exception is a shared timestamp that throttles
 * rapid repeated calls. Most lookups catch failures and return "", 0, false or "-1" instead of
 * throwing. The country helpers chain together, trying the SIM country first and then the default
 * locale's country.
 */
package com.ez.commerce.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * 应用相关工具类
 */
object AppUtil {

    /**
     * Shared by every caller, so calls from unrelated places within one interval of each other
     * count as a double invoke.
     */
    private var sLastInvokeTime: Long = 0

    /**
     * 检查是否快速连续调用
     */
    fun isFastDoubleInvoke(intervalMillis: Long = 500): Boolean {
        val now = System.currentTimeMillis()
        val duration = now - sLastInvokeTime
        // With the last accepted call at 1000, a call at 1300 with interval 500 gives duration
        // 300, which is fast, and the timestamp is not moved. A call at 1600 gives 600, which is
        // accepted and becomes the new baseline. A duration of 0 (the same millisecond) counts as
        // not fast, and so does the very first call, since the baseline starts at 0.
        val fastInvoke = duration in 1 until intervalMillis
        if (!fastInvoke) {
            sLastInvokeTime = now
        }
        return fastInvoke
    }

    /**
     * 判断是否为主进程
     */
    fun isMainProcess(context: Context): Boolean {
        return getProcessName(context) == context.packageName
    }

    /**
     * 获取进程名称
     */
    fun getProcessName(context: Context): String {
        // API 28 and above can read the name directly; older versions scan the running processes
        // for this pid. If nothing matches they return "", which makes isMainProcess false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val pid = android.os.Process.myPid()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                return processInfo.processName
            }
        }
        return ""
    }

    /**
     * 获取应用版本名
     */
    fun getVersionName(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * 获取应用版本号
     */
    fun getVersionCode(context: Context): Int {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Reads the legacy int versionCode; a missing package yields 0.
            packageInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    /**
     * 获取 Android ID
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取 SIM 卡所在的国家码
     */
    fun getTelephonyCountryNoFallbackLocal(context: Context): String {
        var isoCode = ""
        val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A blank SIM ISO is skipped entirely. A comma-separated value such as "US,CA" yields its
        // first non-blank piece lowercased, "us".
        manager?.simCountryIso?.takeIf { it.isNotBlank() }?.let { iso ->
            val code = if (iso.contains(",")) {
                iso.split(",").firstOrNull { it.isNotBlank() }?.lowercase() ?: ""
            } else {
                iso.lowercase()
            }
            if (code.isNotBlank()) {
                isoCode = code
            }
        }
        return isoCode
    }

    /**
     * 获取 SIM 卡所在的国家码，如果 SIM 卡国家码为空，则 fallback 为本地设置国家码
     */
    fun getTelephonyCountry(context: Context): String {
        // When the SIM gives nothing, this falls back to the default locale's lowercased country,
        // which can itself be blank.
        return getTelephonyCountryNoFallbackLocal(context).ifBlank {
            getCountry()
        }
    }

    /**
     * 获取当前应用所使用的国家码
     */
    fun getCountry(): String {
        val locale = Locale.getDefault()
        return locale.country.lowercase()
    }

    /**
     * 获取当前语言环境
     */
    fun getLocale(context: Context): Locale? {
        val locale: Locale? = if (Build.VERSION.SDK_INT >= 24) {
            val locales = context.resources.configuration.locales
            if (locales.size() > 0) locales[0] else null
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        }
        return locale ?: Locale.getDefault()
    }

    /**
     * 获取当前语言
     */
    fun getLanguage(context: Context): String {
        var deviceLanguage = getLocale(context)?.language
        // Only Chinese gets a region suffix, taken from the default locale rather than the
        // context's: for example "zh" with default country "TW" becomes "zh-TW".
        if (deviceLanguage == "zh") {
            deviceLanguage = "$deviceLanguage-${Locale.getDefault().country}"
        }
        return deviceLanguage ?: ""
    }

    /**
     * 当前是否为调试版本
     */
    fun isDebug(context: Context): Boolean {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * 网络类型字符串
     * -1: 无网络、无权限或其他网络
     * 1: wifi
     * 2: 移动网络
     */
    fun getNetworkConnectionType(context: Context): String {
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_NETWORK_STATE
        ) == PackageManager.PERMISSION_GRANTED
        // A missing permission returns the same "-1" as having no network.
        if (!hasPermission) return "-1"

        val connectivityManager = context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
        return when {
            // A null active network gives null capabilities and so "-1". Wi-Fi is tested first, so
            // a network that reports both transports yields "1".
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> {
                "1"
            }
            networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> {
                "2"
            }
            else -> "-1"
        }
    }
}
