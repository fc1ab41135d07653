package com.ss.baselib.ad.statistic

/**
 * The entrances the ad units report under before any show request names one.
 */
object AdEntranceConfig {
    fun getInterEntrance(): String = AdStatisticsReporter.getInterEntrance()
    fun getRewardEntrance(): String = AdStatisticsReporter.getRewardEntrance()
    fun rewardEntrance(): String = AdStatisticsReporter.getRewardEntrance()
    fun openAdEntrance(): String = AdStatisticsReporter.getOpenAdEntrance()
}
