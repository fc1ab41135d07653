/*
 * Stores analytics events locally through LitePal. A Stat is mapped to a CacheStat tagged with msg
 * "cache". It is saved only if no stored row has the same logTime and event. Rows are read back
 * oldest first and removed in bulk by id. A separate mapper copies a Stat's app, device and
 * attribution fields into a StatBatch. The object holds no state of its own.
 */
package com.ss.baselib.base.stat.cache

import com.ss.baselib.base.stat.bean.Stat
import com.ss.baselib.base.util.LogUtil
import kotlin.jvm.JvmStatic
import org.litepal.LitePal

object StatDbHelper {

    /**
     * 移除数据
     */
    @JvmStatic
    fun deleteMulti(cacheStatList: List<CacheStat>) {
        // Any exception from building the clause or deleting is caught and logged, so the caller
        // gets no failure signal.
        try {
            // Returning early means deleteAll is never called with an empty where clause.
            if (cacheStatList.isEmpty()) {
                return
            }
            val idList = ArrayList<String>()
            val whereClause = StringBuilder()
            // Builds one placeholder per row; for three rows the clause is "id = ? or id = ? or id
            // = ?" and idList holds the three ids in the same order.
            cacheStatList.forEachIndexed { index, cacheStat ->
                LogUtil.i("StatDbHelper", "uploadStatMulti:  -------event = ${cacheStat.event} +  id = ${cacheStat.baseObjId}")
                cacheStat.baseObjId.let { idList.add(it.toString()) }
                // Skipping the separator before the first term keeps the clause from starting with
                // "or".
                if (index != 0) {
                    whereClause.append(" or ")
                }
                whereClause.append("id = ?")
            }
            whereClause.let {
                // The spread passes the ids as positional arguments matching the placeholders; the
                // number of deleted rows is only logged.
                LogUtil.i("StatDbHelper", "deleteMulti: ------- account = ${LitePal.deleteAll(CacheStat::class.java, it.toString(), *idList.toTypedArray())} ")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e("StatDbHelper", "deleteMulti: ----- delete error ")
        }
    }

    /**
     * Returns rows carrying the "cache" marker, ordered by logTime so the oldest events come
     * first.
     */
    fun getCacheStats(): MutableList<CacheStat>? {
        return LitePal.where(" msg = ? ", "cache")
            .order("logTime")
            .find(CacheStat::class.java)
    }

    /**
     * Builds an unsaved CacheStat from the per-event fields; saveCacheState writes it.
     */
    fun getLogFromStat(stat: Stat): CacheStat {
        val cacheStat = CacheStat()
        cacheStat.adNetwork = stat.adNetwork
        // installDays and operationType are converted with toInt, and eventDuration with toLong,
        // to fit the CacheStat fields.
        cacheStat.installDays = stat.installDays.toInt()
        cacheStat.netType = stat.netType
        cacheStat.event = stat.event
        cacheStat.eventDuration = stat.eventDuration.toLong()
        cacheStat.entrance = stat.entrance
        cacheStat.location = stat.location
        // getCacheStats filters on this fixed marker.
        cacheStat.msg = "cache"
        cacheStat.remark = stat.remark
        cacheStat.remark2 = stat.remark2
        cacheStat.plan = stat.plan
        cacheStat.revenue = stat.revenue
        cacheStat.logTime = stat.logTime
        cacheStat.operationType = stat.operationType.toInt()
        cacheStat.currCount = stat.currCount
        cacheStat.transCount = stat.transCount
        cacheStat.installDaysNature = stat.installDaysNature
        return cacheStat
    }

    /**
     * Copies only app, device and attribution fields, none of the per-event fields that
     * getLogFromStat takes.
     */
    fun getStatBatchFromStat(stat: Stat): StatBatch {
        val statBatch = StatBatch()
        statBatch.packageName = stat.packageName
        statBatch.appVersion = stat.appVersion
        statBatch.appRawVersion = stat.appRawVersion
        statBatch.appVersionName = stat.appVersionName
        statBatch.mobileId = stat.mobileId
        statBatch.mediaSource = stat.mediaSource
        statBatch.adCampaign = stat.adCampaign
        statBatch.adGroup = stat.adGroup
        statBatch.adSet = stat.adSet
        statBatch.adCampaignId = stat.adCampaignId
        statBatch.adCreativeId = stat.adCreativeId
        statBatch.adSiteId = stat.adSiteId
        statBatch.firstInstall = stat.firstInstall
        statBatch.os = stat.os
        statBatch.osVersion = stat.osVersion
        statBatch.phoneModel = stat.phoneModel
        statBatch.screenInch = stat.screenInch
        statBatch.screenWH = stat.screenWH
        statBatch.dpi = stat.dpi
        statBatch.upgradeUser = stat.upgradeUser
        statBatch.country = stat.country
        statBatch.lang = stat.lang
        statBatch.firstDate = stat.firstDate
        statBatch.agentCode = stat.agentCode
        return statBatch
    }

    fun saveCacheState(cacheStat: CacheStat) {
        // Deduplicates on the pair of logTime and event, so saving the same event twice at one
        // logTime keeps a single row.
        LitePal.where(" logTime = ? and event = ? ", cacheStat.logTime.toString(), cacheStat.event)
            .order("logTime").find(CacheStat::class.java).let {
                // A null result and an empty result both mean no match.
                if (it == null || it.isEmpty()) {
                    cacheStat.save()
                } else {
                    LogUtil.i("TAG", "saveCacheState: --------event has cache")
                }
            }
    }


}
