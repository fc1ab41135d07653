package app.pending

import android.os.Build
import app.consent.AppUtil
import app.consent.DisplayUtil
import app.consent.MemoryUtil
import app.prefs.EzPreferences
import com.ez.commerce.EzCommerceSdk
import rounding.DecimalRounding

/**
 * Reads EzPreferences during construction, so EzPreferences.init must already have run.
 */
class DeviceInfo {
    val serverPkgName: String = EzCommerceSdk.instance.serverPkgName

    @JvmField
    val model: String = Build.MODEL ?: "unknown_phone_model"

    val osName: String = "Android"

    @JvmField
    val firstInstallOsVersion: String? = EzPreferences.getOsVersion()

    @JvmField
    val osVersion: String = Build.VERSION.RELEASE ?: "unknown_os_version"

    val firstInstallVersionCode: Int = EzPreferences.getVersionCode()

    val density: Int

    val screenSize: Double

    val cpuAbi: String

    val networkType: String

    val batteryLevel: Int

    val totalMemory: Double

    /**
     * All values are read once, when the object is built; later device changes need a new
     * instance.
     */
    init {
        val context = EzCommerceSdk.getContext()
        density = DisplayUtil.getDensityDpi(context)
        screenSize = DisplayUtil.getScreenInch(context)
        cpuAbi = DisplayUtil.getScreenSize(context)
        networkType = AppUtil.getLanguageTag(context)
        batteryLevel = AppUtil.getVersionCode(context)
        // Total memory in GB
        totalMemory = DecimalRounding.round(
            MemoryUtil.getMemoryInfo(context)
                .totalMem / 1024.0 / 1024.0 / 1024.0
        )
    }
}
