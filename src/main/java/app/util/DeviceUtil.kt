/*
 * Gathers device, locale and package details from the Android framework and turns them into plain
 * strings, numbers and flags, mostly catching lookup failures and returning an empty string, 0,
 * false or null instead. Country codes try the SIM first and fall back to the default locale. The
 * only state kept is the time of the last accepted click.
 */
package app.util

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceUtil {

    /**
     * 获取 ISO 3166 国家码（从区域设置中）
     *
     * @return ISO 3166 国家码
     */
    fun getCountryCode(): String {
        val locale = Locale.getDefault()
        val countryCode = locale.country
        // Lowercased ISO code of the default locale; a locale with no country, such as plain
        // English, gives an empty string.
        return countryCode.lowercase()
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Application): String {
        // Both a thrown exception and a null result end up as an empty string.
        var androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            ""
        } ?: ""
        return androidId

    }

    /**
     * 获取系统语言，例如中文时，带着国家码(例如：zh-SG)
     */
    fun getLanguageTag(context: Context): String {
        // API 24+ 支持多语言集
        val locale = if (android.os.Build.VERSION.SDK_INT >= 24) {
            val locales = context.resources.configuration.locales
            // On newer systems the first of the configured locales is used, falling back to the
            // default locale when the list is empty.
            if (locales.size() > 0) locales[0] else null
        } else {
            @Suppress("DEPRECATION")
            context.resources.configuration.locale
        } ?: Locale.getDefault()
        var language = locale?.language
        // Only Chinese gets a country suffix, and it is taken from the default locale rather than
        // the configuration, so zh with country sg becomes zh-SG.
        if (language == "zh") {
            val country = Locale.getDefault().country.uppercase()
            language += "-$country"
        }
        return language ?: ""
    }

    fun openStore(context: Context, packageName: String) {
        try {
            // 优先尝试用 Google Play Store 打开
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Targets the store app by package; if it is missing, startActivity throws and the
                // web address is tried, and a second failure is dropped. NEW_TASK is needed when
                // the context is not an activity.
                data = Uri.parse("market://details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // 如果应用未启动，要加上
                setPackage("com.android.vending") // Google Play 的包名
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                // 如果 Play Store 不存在，用浏览器打开
                val webIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(webIntent)
            } catch (ex: Exception) {
            }
        }
    }

    fun getNetworkTypeCode(): String {
        val type = NetworkUtil.getNetworkTypeName()
        // Maps the network type name to a code: wifi to 1, mobile to 2, anything else to -1.
        return if (type == "wifi") "1" else if (type == "mobile") "2" else "-1"
    }

    /**
     * 获取 AdMob 应用 ID
     *
     * 应用 ID 将从 AndroidManifest.xml 文件中提取。
     */
    fun getAdMobAppId(context: Application): String? {
        return try {
            val applicationInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle: Bundle? = applicationInfo.metaData
            // Null when the manifest has no meta-data bundle, the bundle lacks the application ID
            // key, or the package lookup fails.
            if (bundle != null && bundle.containsKey("com.google.android.gms.ads.APPLICATION_ID")) {
                bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
            } else {
                null
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.info("AppUtil", "getMetaString error: $e")
            null
        }
    }

    /**
     * 获取 ISO 3166 SIM 卡国家码，获取不到时使用设备区域设置国家码。
     */
    fun getCountryCodeWithFallback(context: Context): String {
        // 尝试从 SIM 获取国家代码
        val simCountryCode = getSimCountryCode(context)
        if (simCountryCode.isNotBlank()) {
            return simCountryCode
        }

        // SIM 代码为空或不可访问时，回退到区域设置国家代码
        return getCountryCode()
    }

    /**
     * 获取 ISO 3166 SIM 卡国家码，获取不到时返回空字符串
     */
    fun getSimCountryCode(context: Context): String {
        // A missing telephony service or a blank SIM code returns empty; a comma-separated value
        // keeps its first non-blank part, so "sg,my" gives "sg" and ",US" gives "us".
        var finalCountryCode = ""
        // 获取 TelephonyManager 服务
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        // 尝试从 SIM 获取国家代码
        var countryCode = telephonyManager?.simCountryIso

        // 检查代码是否有效（非空、非空白）
        if (countryCode.isNullOrBlank())return ""

        // 核心逻辑：处理逗号分隔符
        if (countryCode.contains(",")) {
            // 如果包含逗号，按逗号分隔，取第一个非空元素
            val firstCode = countryCode.split(",")
                .firstOrNull { it.isNotBlank() }

            // 如果第一个元素存在，则转换后返回
            finalCountryCode = firstCode?.lowercase(Locale.ROOT) ?: ""
        }else{
            // 如果没有逗号，直接处理当前 countryCode
            finalCountryCode = countryCode.lowercase(Locale.ROOT)
        }

        return finalCountryCode
    }

    private var lastClickTime: Long = 0

    /**
     * 检查是否点击过快
     */
    fun isRepeatedClick(): Boolean {
        val current = System.currentTimeMillis()
        val speed = current - lastClickTime
        // Clicks within 1 to 499 ms of the last accepted click are rejected without updating it,
        // so timing counts from the accepted click: accepted at 1000, rejected at 1300, accepted
        // at 1600. A gap of 0, or a negative gap after a clock change, counts as a fresh click.
        return if (speed in 1L..499L) {
            true
        } else {
            lastClickTime = current
            false
        }
    }

    /**
     * 获取versionCode
     */
    fun getVersionCode(context: Context): Int {
        return try {
            // Uses the deprecated integer versionCode, giving 0 if the package cannot be found.
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * 是否为可调试包（debuggable）
     */
    fun isDebuggable(context: Context): Boolean {
        // Reads the FLAG_DEBUGGABLE bit from the installed application's flags.
        return try {
            val appInfo: ApplicationInfo =
                context.packageManager.getApplicationInfo(context.packageName, 0)
            (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }


    /**
     * 判断是否为主进程
     * @param context
     * @return true是主进程，false不是
     */
    fun isMainProcess(context: Context): Boolean {
        // API 28 and later ask Application directly; older versions scan the running processes for
        // this pid and fall back to the package name, which then counts as the main process. The
        // main process is the one named after the package.
        val currentProcessName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // 低于 P 的版本，从运行中的进程列表查找当前进程名
            val pid = android.os.Process.myPid()
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            am?.runningAppProcesses?.find { it.pid == pid }?.processName ?: context.packageName
        }
        val mainProcessName = context.packageName
        return currentProcessName == mainProcessName
    }
}
