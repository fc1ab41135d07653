/*
 * Watches ad impressions and install age, and reports configured key-behavior events through
 * PushTokenStore once their thresholds are met. Cold start checks only event_g, against days since
 * first open. Each inter or reward impression in the first seven days runs on a background
 * coroutine. Under a mutex, that coroutine adds the impression's revenue to a stored total and, on
 * day 0 or 1, updates per-type first-day counts and top revenue. The config list is then read
 * under PushTokenStore's lock, and each config is routed by type to a threshold check, or to
 * step-wise reporting for event_i.
 */
package adjust

import app.commerce.EzCommercePrefs
import app.util.LogUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import push.PushTokenStore

/**
 * 关键行为监测管理
 */
internal object KeyBehaviorMgr {
    private const val TAG = "AdjustMgr"

    /**
     * Serializes the read-add-write of the stored revenue total and first-day stats, so two
     * impressions handled at once on Dispatchers.Default cannot both read the same old value and
     * lose one addition.
     */
    private val mutex: Mutex = Mutex()
    /**
     * Main-thread scope, but each launch here overrides it with Dispatchers.Default, so prefs
     * reads and config checks run off the main thread.
     */
    private val scope: CoroutineScope = MainScope()

    /**
     * 冷启动后检查关键行为，目前只需要检查event_g
     */
    internal fun checkKeyBehaviorWhenColdStart() {
        // 检查event_g
        scope.launch(Dispatchers.Default) {
            LogUtil.info(TAG, "----------------------checkKeyBehaviorWhenColdStart----------------------------")
            val eventName = "event_g"
            // Takes the first config whose type is event_g while holding the config list lock; the
            // result is null when there is none.
            val eventCfg = PushTokenStore.withEventCfgListLock { configList ->
                configList.firstOrNull { it.eventType == eventName }
            }
            if (eventCfg == null) {
                // 配置无效
                LogUtil.error(TAG, "无" + eventName + "事件配置")
                return@launch
            }
            // 直接检测安装天数
            // event_g 检测 使用天数
            EzCommercePrefs.getDaysSinceFirstOpen().let { daysSinceFirstOpen ->
                checkEventCondition(eventCfg, daysSinceFirstOpen.toFloat())
            }
        }
    }

    internal fun checkKeyBehaviorWhenAdShow(adType: String, revenue: Double) {
        // Only inter and reward pass; any other type logs and returns before anything is stored or
        // launched.
        val typeStr = when (adType) {
            "inter" -> "inter"
            "reward" -> "reward"
            else -> {
                LogUtil.error(TAG, "当前SDK关键行为不支持的广告类型")
                return
            }
        }
        val installDays = EzCommercePrefs.getDaysSinceFirstOpen()
        // Above day 7 nothing is stored or checked, so the revenue total only grows from
        // impressions in the first seven days; for example, day 8 adds nothing.
        if (installDays > 7) {
            // 超过7日都不检查
            return
        }
        scope.launch(Dispatchers.Default) {
            processAdShow(typeStr, adType, revenue, installDays)
        }
    }

    /**
     * Routes each config by type: event_d and event_f need reward first-day stats, and event_e
     * needs inter first-day stats. event_h compares total revenue, and event_i reports in steps.
     * Other types, event_g among them, are skipped here. First-day stats are null after day 1, so
     * d, e and f are not checked then.
     */
    private fun checkEventConfigs(
        configList: List<AdjustEventCfg>, typeStr: String, totalRevenue: Float,
        firstDayAdShowCount: Int?, firstDayHighestRevenue: Float?, adType: String
    ) {
        LogUtil.info(TAG, typeStr + " 当前配置列表总数 " + configList.size)
        for (eventCfg in configList) {
            when (eventCfg.eventType) {
                "event_d", "event_f" -> {
                    // 如果首日有广告收益，且是激励广告，检查 event_f、d
                    if (firstDayAdShowCount != null && firstDayHighestRevenue != null) {
                        if (adType == "reward") {
                            checkEventCondition(
                                eventCfg,
                                firstDayAdShowCount.toFloat(),
                                firstDayHighestRevenue
                            )
                        }
                    }
                }

                "event_e" -> {
                    if (firstDayAdShowCount != null && firstDayHighestRevenue != null) {
                        if (adType == "inter") {
                            checkEventCondition(
                                eventCfg,
                                firstDayAdShowCount.toFloat(),
                                firstDayHighestRevenue
                            )
                        }
                    }
                }

                "event_h" -> {
                    // 累计广告收益
                    checkEventCondition(eventCfg, totalRevenue)
                }

                "event_i" -> {
                    // value1 of event_i is the revenue step between reports; a value that is
                    // non-numeric, zero or negative skips this config.
                    val eventValue1 = eventCfg.eventValue1?.toDoubleOrNull()
                    if (eventValue1 == null || eventValue1 <= 0f) {
                        // 配置不对
                        LogUtil.error(TAG, eventCfg.eventName + "value1配置错误")
                        continue
                    }
                    // 应上报次数
                    val maxReportCount = (totalRevenue / eventValue1).toInt().coerceAtMost(20)
                    // 已上报次数
                    var reportedCount = EzCommercePrefs.getInt(
                        "key_int_kb_last_reported_count_" +
                                eventCfg.eventName
                    ).coerceAtLeast(0)
                    // Both the owed count and the stored count are capped at 20. For example, a
                    // total of 0.55 with a step of 0.1 gives 5 owed reports.
                    if (reportedCount >= 20) {
                        // 已经到达最大次数，不在上报
                        LogUtil.info(TAG, "事件 " + eventCfg.eventName + " 最大次数的已上报, 不再上报")
                        continue
                    }
                    LogUtil.info(
                        TAG, StringBuilder("检查事件")
                            .append(eventCfg.eventName).append("，当前累计收益：")
                            .append(totalRevenue).append("，间隔：")
                            .append(eventValue1).append("，当前应上报次数：")
                            .append(maxReportCount).append("，已上报次数：")
                            .append(reportedCount).append("， 最大上报次数：")
                            .append(20)
                            .toString()
                    )
                    // Nothing new when the stored count already covers what is owed; for example,
                    // 5 stored with 5 owed.
                    if (reportedCount >= maxReportCount) {
                        continue
                    }
                    // 应上报次数大于0且大于已上报次数
                    if (maxReportCount > 0 &&
                        ++reportedCount <= maxReportCount
                    ) {
                        // Sends one event for each missing step, from stored+1 up to owed, and
                        // saves the count after every call. For example, 2 stored with 5 owed
                        // sends three events and leaves 5 stored.
                        for (i in reportedCount..maxReportCount) {
                            LogUtil.info(
                                TAG, "当前第 " + i +
                                        " 次上报事件" + eventCfg.eventName
                            )
                            PushTokenStore.trackEvent(eventCfg.eventName, eventCfg.eventToken)
                            EzCommercePrefs.setInt(
                                i, "key_int_kb_last_reported_count_" +
                                        eventCfg.eventName
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The total and first-day stats are computed inside the mutex. The config check runs only
     * after that lock is released, and holds the config list lock instead.
     */
    private suspend fun processAdShow(typeStr: String, adType: String, curRevenue: Double, installDays: Int) {
        LogUtil.info(TAG, "---------------------------------------------------")
        var totalRevenue: Float
        var firstDayAdShowCount: Int? = null
        var firstDayHighestRevenue: Float? = null
        mutex.withLock {
            // Adds this impression's revenue as a Float to the stored total and writes it back;
            // for example, 0.30 stored plus 0.05 gives 0.35.
            totalRevenue =
                EzCommercePrefs.getFloat("key_float_total_revenue_7days", 0F) + curRevenue.toFloat()
            EzCommercePrefs.setFloat("key_float_total_revenue_7days", totalRevenue)

            LogUtil.info(
                TAG,
                "checkEvent installDays = " + installDays + ", adType = " + adType +
                        ", curRevenue = " + formatRevenue(curRevenue.toFloat()) +
                        ", totalRevenue = " + formatRevenue(totalRevenue)
            )
            // Day 0 and day 1 both count as the first day; later days leave both first-day values
            // null.
            if (installDays <= 1) {
                // 只有首日才需要收集广告展示次数和收益
                val dailyAdStats = recordFirstDayAdShow(typeStr, adType, curRevenue)
                firstDayHighestRevenue = dailyAdStats.first
                firstDayAdShowCount = dailyAdStats.second
            }
        }
        PushTokenStore.withEventCfgListLock { configList ->
            checkEventConfigs(configList, typeStr, totalRevenue, firstDayAdShowCount, firstDayHighestRevenue, adType)
        }
    }

    private fun formatRevenue(revenue: Float?): String {
        if (revenue == null) {
            return "null"
        }
        // Six decimals in an English locale, so the decimal separator is a dot whatever the device
        // locale.
        return String.format(Locale.ENGLISH, "%.6f", revenue)
    }

    /**
     * Keeps the highest single revenue for each ad type and increments that type's show count,
     * both in prefs. It returns the highest revenue and the new count.
     */
    private fun recordFirstDayAdShow(typeStr: String, adType: String, curRevenue: Double): Pair<Float, Int> {
        // 只有首日才需要收集广告展示次数和收益
        var highestRevenue = EzCommercePrefs.getFloat(
            "key_float_highest_revenue_"
                    + adType, 0F
        )
        // A lower or equal revenue keeps the stored highest; for example, 0.02 stored and 0.01 now
        // returns 0.02.
        if (curRevenue > highestRevenue) {
            highestRevenue = curRevenue.toFloat()
            EzCommercePrefs.setFloat(
                "key_float_highest_revenue_" +
                        adType, highestRevenue
            )
        }
        var adShowCount = EzCommercePrefs.getInt(
            "commerce_key_int_first_day_ad_show_count_" + typeStr
        )
        adShowCount++
        EzCommercePrefs.setInt(adShowCount, "commerce_key_int_first_day_ad_show_count_" + typeStr)
        LogUtil.info(TAG, typeStr + " 首日累计展示次数 " + adShowCount + "，最高单次收益 " + highestRevenue)
        return highestRevenue to adShowCount
    }

    /**
     * Sends the event when the current values reach the config thresholds. Only value1 is checked
     * when value2 is missing or non-numeric; otherwise both are checked. For example, value1 3 and
     * value2 0.01 pass with 3 shows and top revenue 0.02, but fail with 2 shows.
     */
    private fun checkEventCondition(
        eventCfg: AdjustEventCfg,
        curValue1: Float, curValue2: Float? = null
    ) {
        // 在首日，有些配置需要检查最高单次收益，而且正常流程中，值必不为null
        val curRevenueNotNull: Float = curValue2 ?: 0F
        val value1 = eventCfg.eventValue1?.toFloatOrNull()
        val value2 = eventCfg.eventValue2?.toFloatOrNull()
        if (value1 == null) {
            LogUtil.error(TAG, eventCfg.eventName + "value1配置错误")
            return
        }
        // An event that PushTokenStore reports as uploaded returns here before any threshold is
        // compared.
        if (PushTokenStore.isEventUploaded(eventCfg.eventName)) {
            LogUtil.error(TAG, eventCfg.eventName + "事件已上传")
            return
        }
        if (value2 == null) {
            // Equality counts as reached; for example, 7 install days meets a value1 of 7.
            if (!(curValue1 >= value1)) {
                // 未达到条件
                LogUtil.error(
                    TAG, eventCfg.eventName + "未达到条件，curValue1 = " + curValue1 +
                            ", value1 = " + value1
                )
                return
            }
        } else {
            if (!(curValue1 >= value1 && curRevenueNotNull >= value2)) {
                // 未达到条件
                LogUtil.error(
                    TAG, eventCfg.eventName + "未达到条件，curValue1 = " + curValue1 + ", value1 = " + value1 +
                            ", curValue2 = " + formatRevenue(curValue2) + ", value2 = " +
                            formatRevenue(value2)
                )
                return
            }
        }

        // 达到条件
        LogUtil.debug(TAG, eventCfg.eventName + "满足条件，开始上传事件")
        // Sent with the event name and token; null is passed for the remaining two arguments.
        PushTokenStore.trackEventWithRevenue(eventCfg.eventName, eventCfg.eventToken, null, null)
    }
}
