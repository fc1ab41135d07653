/*
 * Accumulates ad revenue from callers and turns it into one-shot or repeated tracking events, with
 * thresholds taken from the event configurations that AdjustMgr.runWithEventCfgs supplies.
 * onAdRevenue accepts only the reward and inter types during the first seven install days. It
 * updates counters persisted in AdConfig under a mutex, then passes the resulting values to
 * reportConfiguredEvents, which dispatches each configuration by event type. Most types go through
 * uploadEventIfReady, which compares current values with the configured value1/value2 thresholds
 * and skips events that AdjustMgr already reports as uploaded, while event_i reports once per
 * revenue interval up to a fixed cap. checkKeyBehaviorWhenColdStart checks event_g against install
 * days, separately from revenue callbacks, and all of this work runs in coroutines launched on one
 * MainScope.
 */
package adjust

import config.AdConfig
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.e1_2
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import log.Logger

object AdjustManager {

    /**
     * These two strings are the only ad types onAdRevenue accepts; any other value is dropped
     * before anything is stored.
     */
    private const val AD_TYPE_REWARD = "reward"
    private const val AD_TYPE_INTER = "inter"

    private const val EVENT_D = "event_d"
    private const val EVENT_E = "event_e"
    private const val EVENT_F = "event_f"
    private const val EVENT_G = "event_g"
    private const val EVENT_H = "event_h"
    private const val EVENT_I = "event_i"

    /**
     * Also part of the total-revenue storage key, so changing it makes onAdRevenue read and add to
     * a different key instead of the existing sum.
     */
    private const val OPEN_ACCUMULATION_DAYS = 7
    /**
     * Limits event_i twice: once the stored count reaches it nothing more is sent, and the
     * computed due count is clamped to it, so each event_i name fires at most this many times.
     */
    private const val EVENT_I_MAX_REPORTED_COUNT = 20

    private val scope = MainScope()

    /**
     * Serializes the read-add-write of the persisted revenue total and first-day counters across
     * concurrently launched coroutines; the event reporting that follows runs after the lock is
     * released.
     */
    private val mutex = Mutex()

    /**
     * Looks up the first event_g configuration and compares install days with its thresholds,
     * sending no revenue value; without such a configuration it only logs.
     */
    @JvmStatic
    fun checkKeyBehaviorWhenColdStart() {
        scope.launch(e1_2.a()) {
            Logger.e("AdjustMgr", "----------------------checkKeyBehaviorWhenColdStart----------------------------")
            val configs = AdjustMgr.runWithEventCfgs { configs ->
                configs.firstOrNull { it.eventType == EVENT_G }
            }
            if (configs != null) {
                // No second value is passed, so if event_g has a value2 the check compares 0 with
                // it and passes only when that threshold is 0 or below.
                uploadEventIfReady(configs, AdConfig.getInstallDays().toFloat())
            } else {
                Logger.d("AdjustMgr", "无event_g事件配置")
            }
        }
    }

    @JvmStatic
    fun onAdRevenue(adType : String, adRevenue : Double) {
        // Whenever this yields a value, typeStr equals adType; the when only rejects unsupported
        // types.
        val typeStr = when (adType) {
            AD_TYPE_INTER -> {
                AD_TYPE_INTER
            }

            AD_TYPE_REWARD -> {
                AD_TYPE_REWARD
            }

            else -> {
                Logger.d("AdjustMgr", "当前SDK关键行为不支持的广告类型")
                return
            }
        }
        //激活7天后，就不进行关键行为的监听
        val installDays = AdConfig.getInstallDays()
        // Day 7 still accumulates; from day 8 on the call returns without storing or reporting
        // anything.
        if (installDays > OPEN_ACCUMULATION_DAYS) {
            return
        }
        scope.launch(e1_2.a()) {
            Logger.e("AdjustMgr","---------------------------------------------------")
            var totalRevenue: Float
            var firstDayHighestRevenue: Float?
            var firstDayAdShowCount: Int?
            mutex.withLock {
                val totalRevenueKey = "key_float_total_revenue_${OPEN_ACCUMULATION_DAYS}days"
                // One total shared by both ad types; for example a stored 0.12 plus revenue 0.05
                // stores 0.17.
                totalRevenue = AdConfig.getFloat(totalRevenueKey) + adRevenue.toFloat()
                AdConfig.putFloat(totalRevenueKey, totalRevenue)
                Logger.e("AdjustMgr","checkEvent installDays = ${installDays}, adType = $adType, curRevenue = ${formatFloat(adRevenue.toFloat())}, totalRevenue = ${formatFloat(totalRevenue)}")
                // 仅上报安装首日的广告累计信息
                if (installDays <= 1) {
                    // Only when installDays is 1 or less are the highest revenue and show count
                    // updated and passed on; later days pass nulls, which makes event_d, event_e
                    // and event_f skip.
                    val pair = recordAdRevenue(typeStr, adType, adRevenue)
                    firstDayHighestRevenue = pair.first
                    firstDayAdShowCount = pair.second
                } else {
                    firstDayHighestRevenue = null
                    firstDayAdShowCount = null
                }
            }
            // Runs outside the mutex, using the values captured while the lock was held.
            AdjustMgr.runWithEventCfgs { eventCfgList ->
                reportConfiguredEvents(eventCfgList, typeStr, totalRevenue, firstDayAdShowCount, firstDayHighestRevenue,adType)
            }
        }
    }

    /**
     * Locale.ENGLISH keeps a dot as the decimal separator on any device locale, with six decimals,
     * and null prints as the text null.
     */
    private fun formatFloat(value: Float?): String {
        return if (value == null) "null" else String.format(Locale.ENGLISH, "%.6f", value)
    }

    /**
     * 记录广告收益
     *
     * 主要用于记录广告的最高收益和首日展示次数
     *
     * @param typeStr 广告类型字符串，用于区分不同的广告位或广告类别
     * @param adType 广告类型，用于区分奖励广告或插屏广告
     * @param adRevenue 广告收益，用于更新广告的最高收益
     * @return 最高单次收益与首日累计展示次数
     */
    private fun recordAdRevenue(typeStr: String, adType: String, adRevenue: Double) : Pair<Float, Int> {
        // 更新最高收益
        var maxRevenue = AdConfig.getFloat("key_float_highest_revenue_$adType")
        // Kept per adType, so reward and inter each hold their own highest single revenue.
        if (adRevenue > maxRevenue) {
            maxRevenue = adRevenue.toFloat()
            AdConfig.putFloat("key_float_highest_revenue_$adType", maxRevenue)
        }
        // 累加首日广告展示次数
        val count =
            AdConfig.getInt("commerce_key_int_first_day_ad_show_count_$typeStr") + 1
        // Here putInt takes the value first and the key second, the reverse order of putFloat.
        AdConfig.putInt(count, "commerce_key_int_first_day_ad_show_count_$typeStr")
        Logger.e("AdjustMgr", "$typeStr 首日累计展示次数 $count，最高单次收益 $maxRevenue")
        return maxRevenue to count
    }

    /**
     * 上报事件，如情况满足的话
     *
     * 此函数分别对event_d/event_f、event_e、event_h、event_i的特定条件进行检查和上报，
     * 它根据传入的事件配置项和当前值，决定是否上报事件
     * 并处理无效配置的情况同时，它也负责记录日志，以跟踪事件上报过程
     *
     * @param eventCfgs 一个包含事件配置项的列表，这些配置项定义了不同的事件类型和触发条件
     * @param typeStr 事件类型字符串，用于区分不同的广告类型
     * @param totalRevenue 当前累计收益，用于检查event_h、event_i条件
     * @param firstDayAdShowCount 首日广告展示次数，用于检查event_d、event_e、event_f条件
     * @param maxRevenue 最高单次收益，用于检查event_d、event_e、event_f条件
     * @param adType 广告类型，用于区分奖励广告或插屏广告
     */
    private fun reportConfiguredEvents(
        eventCfgs: List<EventConfig>,
        typeStr: String,
        totalRevenue: Float,
        firstDayAdShowCount: Int?,
        maxRevenue: Float?,
        adType: String
    ) {
        Logger.e("AdjustMgr", "$typeStr 当前配置列表总数 ${eventCfgs.size}")
        eventCfgs.forEach { cfg ->
            when (cfg.eventType) {
                // event_d and event_f react only to reward revenue, with the first-day reward show
                // count as the first value and the highest reward revenue as the second.
                EVENT_D, EVENT_F -> {
                    if (firstDayAdShowCount == null || maxRevenue == null) {
                        return@forEach
                    }
                    // 检查event_d/f条件
                    if (adType == AD_TYPE_REWARD){
                        uploadEventIfReady(
                            cfg,
                            firstDayAdShowCount.toFloat(),
                            maxRevenue
                        )
                    }
                }

                // event_h compares the cumulative total with value1 and, when met, sends value1
                // itself as the USD revenue, not the total.
                EVENT_H -> {
                    // 检查event_h
                    uploadEventIfReady(cfg, totalRevenue, valueDouble = cfg.value1.toDoubleOrNull(), currency = "USD")
                }

                EVENT_I -> {
                    // 检查event_i
                    val valueStr = cfg.value1
                    val realValueStr = valueStr.toDoubleOrNull()
                    // An unparsable, zero or negative interval is rejected before the division
                    // below.
                    if (realValueStr == null || realValueStr <= 0) {
                        Logger.d("AdjustMgr","${cfg.eventName}value1配置错误")
                        return@forEach
                    }

                    val cfgKey = "key_int_kb_last_reported_count_${cfg.eventName}"
                    //有最大上报限制
                    val reportedCount =
                        AdConfig.getInt(cfgKey).coerceAtLeast(0)
                    if (reportedCount >= EVENT_I_MAX_REPORTED_COUNT) {
                        Logger.e(
                            "AdjustMgr", "事件 ${cfg.eventName} 最大次数的已上报, 不再上报"
                        )
                        return@forEach
                    }
                    // For example a total of 0.17 with interval 0.05 gives 3.4, truncated to 3,
                    // then clamped to at most 20.
                    val reportCount =
                        (totalRevenue / realValueStr).toInt().coerceAtMost(EVENT_I_MAX_REPORTED_COUNT)
                    Logger.e(
                        "AdjustMgr", "检查事件${cfg.eventName}，当前累计收益：$totalRevenue，间隔：$realValueStr，当前应上报次数：$reportCount，已上报次数：$reportedCount， 最大上报次数：$EVENT_I_MAX_REPORTED_COUNT"
                    )
                    // If the stored count already matches or exceeds the due count, nothing new is
                    // sent.
                    if (reportedCount >= reportCount || reportCount <= 0) {
                        return@forEach
                    }
                    (reportedCount + 1..reportCount).forEach { index ->
                        Logger.e(
                            "AdjustMgr", "当前第 $index 次上报事件${cfg.eventName}"
                        )
                        AdjustMgr.trackEvent(cfg.eventName, cfg.eventToken , realValueStr, "USD")
                        // Progress is saved after each single report; for example with 1 already
                        // reported and 3 due, indexes 2 and 3 are sent, each carrying the interval
                        // as USD revenue.
                        AdConfig.putInt(index, cfgKey)
                    }
                }

                // Mirrors event_d/event_f, but only for inter ad revenue.
                EVENT_E -> {
                    // 检查event_e
                    if (firstDayAdShowCount == null || maxRevenue == null) {
                        return@forEach
                    }
                    // 检查event_e
                    if (adType == AD_TYPE_INTER){
                        uploadEventIfReady(
                            cfg,
                            firstDayAdShowCount.toFloat(),
                            maxRevenue
                        )
                    }
                }
            }
        }
    }

    /**
     * 根据配置和当前值决定是否上传事件
     *
     * 此函数用于根据预设的阈值检查当前值是否达到标准，如果达到标准则上传事件
     * 它主要用于事件触发的前置判断，确保只有满足条件的事件才会被上报
     *
     * @param cfg 事件配置对象，包含事件的详细配置信息，如值的阈值
     * @param value1 当前第一个值，用于与配置中的阈值进行比较
     * @param curValue2 可选的当前第二个值，用于与配置中的第二个阈值进行比较
     * @param valueDouble 事件的收益值，仅收益类事件需要
     * @param currency 货币类型，仅收益类事件需要
     */
    private fun uploadEventIfReady(
        cfg: EventConfig,
        value1: Float,
        curValue2: Float? = null,
        valueDouble: Double? = null,
        currency: String? = null
    ) {
        val realValue1 = cfg.value1.toFloatOrNull()
        // An unparsable value2 means only the first threshold is checked.
        val realValue2 = cfg.value2.toFloatOrNull()
        if (realValue1 == null) {
            Logger.d("AdjustMgr","${cfg.eventName}value1配置错误")
            return
        }
        // Nothing in this method records the upload, so suppressing repeats depends on what
        // AdjustMgr.isEventUploaded returns.
        val isEventUploaded = AdjustMgr.isEventUploaded(cfg.eventName)
        if (isEventUploaded) {
            Logger.d("AdjustMgr","${cfg.eventName}事件已上传")
            return
        }

        val condition : Boolean = if (realValue2 == null) {
            value1 >= realValue1
        } else {
            // Both thresholds are inclusive and a missing second value counts as 0; for example
            // with value1 5 and value2 0.02, a count of 5 and maximum of 0.03 passes, while a
            // count of 4 fails.
            value1 >= realValue1 && (curValue2?: 0f) >= realValue2
        }

        if (condition){
            Logger.info("AdjustMgr", "${cfg.eventName}满足条件，开始上传事件")
            // valueDouble and currency stay null for the count-based events, so among the callers
            // here only event_h sends a revenue amount.
            AdjustMgr.trackEvent(cfg.eventName, cfg.eventToken , valueDouble, currency)
        }else{
            if (realValue2 == null) {
                Logger.d("AdjustMgr","${cfg.eventName}未达到条件，curValue1 = $value1, value1 = $realValue1")
            } else {
                Logger.d("AdjustMgr","${cfg.eventName}未达到条件，curValue1 = $value1, value1 = $realValue1, curValue2 = ${formatFloat(curValue2)}, value2 = ${formatFloat(realValue2)}")
            }
        }
    }
}
