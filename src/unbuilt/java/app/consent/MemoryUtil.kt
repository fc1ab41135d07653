/*
 * Reports device memory through ActivityManager: the raw MemoryInfo, a coarse size tier in GB, and
 * the low-RAM flag.
 */
package app.consent

import android.app.ActivityManager
import android.app.Application
import android.content.Context

object MemoryUtil {

    /**
     * 粗略设备内存档位，单位：GB
     */
    fun getMemoryTier(memoryInfo: ActivityManager.MemoryInfo): Float {
        // Example: 3.5 GiB × 1.073 × 1.15 ≈ 4.32. The first midpoint above that is 5, between 4
        // and 6, so the tier is 4. Values at or above 24 map to 32, and 0 maps to 1.
        val totalGB = memoryInfo.totalMem / (1024.0 * 1024 * 1024) * 1.073 * 1.15
        val levels = arrayOf(1f, 1.5f, 2f, 3f, 4f, 6f, 8f, 12f, 16f, 32f)
        for (i in 1..9) {
            if (totalGB < (levels[i - 1] + levels[i]) / 2) {
                return levels[i - 1]
            }
        }
        return levels.last()
    }

    fun getMemoryInfo(context: Context) : ActivityManager.MemoryInfo {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        // Without an ActivityManager, the MemoryInfo is returned unfilled, with its fields at
        // their defaults.
        am?.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    fun isLowRamDevice(application: Application): Boolean {

        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager?.isLowRamDevice == true) return true
        return false
    }

}
