package com.ss.baselib.base.stat.cache

import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.bean.Stat
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager

/**
 * Keeps events whose upload failed and sends them later in one batch.
 */
object StatCacheHelper {
    private const val TAG = "StatCacheHelper"

    @JvmStatic
    fun addCache(stat: Stat) {
        TaskManager.execThreadPoolTask { StatDbHelper.saveCacheState(StatDbHelper.getLogFromStat(stat)) }
    }

    @JvmStatic
    fun startUploadCacheStat(reason: String) {
        TaskManager.execThreadPoolTask {
            val cacheStats = StatDbHelper.getCacheStats()
            LogUtil.i(TAG, "startUploadCacheStat($reason): ${cacheStats?.size ?: 0} cached")
            if (!cacheStats.isNullOrEmpty()) {
                StatisticsManager.uploadStatMulti(cacheStats)
            }
        }
    }
}
