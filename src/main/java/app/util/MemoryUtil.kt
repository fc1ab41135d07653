/*
 * Reads device memory facts through ActivityManager and rounds total RAM to a capacity level in
 * gigabytes.
 */
package app.util

import android.app.ActivityManager
import android.app.Application
import android.content.Context

object MemoryUtil {
    fun getMemoryLevelGb(memoryInfo: ActivityManager.MemoryInfo): Float{
        var memSize: Double = memoryInfo.totalMem.toDouble()
        // 将总内存换算为GB，并乘以修正系数
        memSize = ((memSize/(1024*1024*1024.0))*1.073*1.15)
        val ramLevelArray = floatArrayOf(1f, 1.5f, 2f, 3f, 4f, 6f, 8f, 12f, 16f, 32f)
        // Each step compares against the midpoint of neighbouring levels, rounding to the nearest
        // level. For example, 4 GiB scales to about 4.94, which is below the 5.0 midpoint of 4 and
        // 6, so 4 is returned.
        for(i in 1..9){
            val ramLevelMid = (ramLevelArray[i-1] +ramLevelArray[i])/2
            if(memSize<ramLevelMid){
                return ramLevelArray[i-1]
            }
        }
        // memSize>=24G，没有枚举对应值，设置为最低标准
        return  ramLevelArray.first()
    }

    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        return ActivityManager.MemoryInfo().also {
            (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(it)
        }
    }

    fun isLowRamDevice(context: Application): Boolean {
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true
    }
}
