/*
 * Collects device, display, locale, app version and memory values once, when an instance is built,
 * from Build, EzCommerceSdk, EzCommercePrefs and the util helpers. All properties are vals, so a
 * later change such as a locale switch shows up only in a new instance.
 */
package app.pending

import android.os.Build
import app.commerce.EzCommercePrefs
import app.util.DeviceUtil
import app.util.DisplayUtil
import app.util.MemoryUtil
import com.ez.commerce.EzCommerceSdk
import extensions.memoryTier

/**
 * Reads EzCommercePrefs during construction, so EzCommercePrefs.init must already have run.
 */
class DeviceInfo {
    val serverPkgName: String = EzCommerceSdk.serverPkgName

    @JvmField
    val model: String = Build.MODEL ?: "unknown_phone_model"

    val osName: String = "Android"

    @JvmField
    val firstInstallOsVersion: String? = EzCommercePrefs.getFirstInstallOsVersion()

    @JvmField
    val osVersion: String = Build.VERSION.RELEASE ?: "unknown_os_version"

    val firstInstallVersionCode: Int = EzCommercePrefs.getFirstInstallVersionCode()

    val density: Int

    val screenSize: Double

    val screenWidthHeight: String

    val languageTag: String

    val versionCode: Int

    val totalMemory: Double

    init {
        val context = EzCommerceSdk.context
        density = DisplayUtil.getDensityDpi(context)
        screenSize = DisplayUtil.getScreenInch(context)
        screenWidthHeight = DisplayUtil.getScreenSize(context)
        languageTag = DeviceUtil.getLanguageTag(context)
        versionCode = DeviceUtil.getVersionCode(context)
        // Total memory in GB
        totalMemory = (MemoryUtil.getMemoryInfo(context)
            .totalMem / 1024.0 / 1024.0 / 1024.0).memoryTier()
    }
}
