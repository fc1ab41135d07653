/*
 * Counts rewarded-ad shows and tracks the highest revenue seen, then checks configured thresholds
 * to decide which events to report. checkKeyBehaviorWhenAdShow filters by ad type and install day
 * on the caller's thread, then launches a Dispatchers.Default coroutine that updates the stored
 * maximum and show count through DataMgr. It hands each matching AdjustMgr config to
 * checkKeyBehavior, which skips events already marked uploaded and calls AdjustMgr.trackEvent once
 * thresholds are met.
 */
package com.ez.commerce.adjust

import com.ez.commerce.data.DataMgr
import com.ez.commerce.utils.LogUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 关键用户指标键行为处理器
 */
object KeyBehaviorMgr {
    private val mainScope = MainScope() // 主线程协程作用域

    private const val KEY_HIGHEST_REVENUE_KEY = "key_float_highest_revenue_"

    /**
     * 关键事件检测，仅用于激励视频广告展示数据检测
     * @param adType 广告类型
     * @param revenue 展示收益
     */
    fun checkKeyBehaviorWhenAdShow(adType: String, revenue: Double) {
        // Only the literal "reward" maps to a type; any other adType returns here before anything
        // is stored.
        var type : String? = null
        if (adType == "reward") {
            type = "reward"
        }
        if (type == null) {
            // 当前只有激励视频有广告展示事件
            LogUtil.e(
                "AdjustMgr",
                "只有激励视频有展示事件"
            )
            return
        }

        val installDays = DataMgr.installDays
        // Continues only when installDays is 1 or less, so shows on later days change no stored
        // counters.
        if (installDays > 1) {
            // 只计算安装第一天的事件
            LogUtil.e(
                "AdjustMgr",
                "非首日，不再检查广告展示事件"
            )
            return
        }

        mainScope.launch(Dispatchers.Default) {
            LogUtil.i(
                "AdjustMgr",
                "---------------------------------------------------"
            )
            LogUtil.i(
                "AdjustMgr",
                "checkEvent installDays = $installDays, adType = $adType, curRevenue = ${format(revenue.toFloat())}"
            )

            // The stored maximum, not this show's revenue, is later compared with value2: with
            // 0.02 stored, revenue 0.05 stores and passes 0.05, while revenue 0.01 keeps and
            // passes 0.02.
            var highestRevenue = getHighestRevenue(adType)
            if (revenue > highestRevenue) {
                highestRevenue = revenue.toFloat()
                setHighestRevenue(adType, highestRevenue)
            }

            val preferenceKey = "commerce_key_int_first_day_ad_show_count_".plus(type)
            // The count has its own key per type and is incremented before the checks, so the
            // first show is checked with count 1.
            val curShowCount = DataMgr.getInt(preferenceKey, 0) + 1
            // 自增一次
            DataMgr.putInt(preferenceKey, curShowCount)

            // The config list is read on the main dispatcher, and execution resumes on Default
            // afterwards.
            val eventCfgList = withContext(Dispatchers.Main) {
                AdjustMgr.getEventCfgList()
            } // 获取配置列表
            LogUtil.i(
                "AdjustMgr",
                "$type 首日累计展示次数 $curShowCount， 配置列表数量：${eventCfgList.size}"
            )

            for (curCfg in eventCfgList) {
                // Only configs whose eventType is event_d or event_f are evaluated here.
                if (curCfg.eventType != "event_d" && curCfg.eventType != "event_f") {
                    continue
                }

                checkKeyBehavior(curCfg, curShowCount.toFloat(), highestRevenue)
            }
        }
    }

    private fun getHighestRevenue(adType: String): Float {
        val preferenceKey = KEY_HIGHEST_REVENUE_KEY.plus(adType)
        return DataMgr.getFloat(preferenceKey, 0f)
    }

    private fun setHighestRevenue(adType: String, highestRevenue: Float) {
        val preferenceKey = KEY_HIGHEST_REVENUE_KEY.plus(adType)
        DataMgr.putFloat(preferenceKey, highestRevenue)
    }

    private fun checkKeyBehavior(curCfg: AdjustEventCfg, curShowCount: Float, revenue: Float? = null) {
        val value1 = curCfg.eventValue1.toFloatOrNull()
        val value2 = curCfg.eventValue2.toFloatOrNull()
        if (value1 == null) {
            LogUtil.e("AdjustMgr", "${curCfg.eventName}value1配置错误")
            return
        }

        if (AdjustMgr.isEventUploaded(curCfg.eventName)) {
            // 已经上传过了
            LogUtil.e(
                "AdjustMgr",
                "${curCfg.eventName}事件已上传"
            )
            return
        }

        // 没上传过，则检查是否达到上传条件
        val matchCfgType = if (value2 == null) {
            // Without a parsable value2 only the show count matters: value1 "3" fires on the third
            // show. With value2 "0.5", the maximum revenue must also be at least 0.5, and a null
            // revenue counts as 0.
            curShowCount >= value1
        } else {
            curShowCount >= value1 && (revenue ?: 0f) >= value2
        }

        if (matchCfgType) {
            LogUtil.d(
                "AdjustMgr",
                "${curCfg.eventName}满足条件，开始上传事件"
            )
            AdjustMgr.trackEvent(curCfg.eventName, curCfg.eventToken)
        } else {
            if (value2 == null) {
                LogUtil.e(
                    "AdjustMgr",
                    "${curCfg.eventName}未达到条件，curValue1 = $curShowCount, value1 = $value1"
                )
            } else {
                LogUtil.e(
                    "AdjustMgr",
                    "${curCfg.eventName}未达到条件，curValue1 = $curShowCount, value1 = $value1, curValue2 = ${format(revenue)}, value2 = ${format(value2)}"
                )
            }
        }
    }

    private fun format(value: Float?) : String {
        return if (value == null) {
            "null"
        } else {
            // Six decimals with Locale.ENGLISH keep a dot as the decimal separator in logs
            // regardless of device locale.
            String.format(Locale.ENGLISH, "%.6f", value)
        }
    }
}
