package com.ss.baselib.ad.statistic

import com.ss.baselib.base.ad.applovin.ApplovinConst
import com.ss.baselib.base.stat.StatisticsManager

/**
 * One statistics event per stage of an ad (request, loaded, failed, show, click, close, revenue),
 * and one per show request at an entrance with the ad type it resolved to. Sent through
 * StatisticsManager with the entrance, the statistics ad type as location, the network, the
 * third-party ad id and the revenue.
 */
object AdStatisticsReporter {
    const val DEFAULT_ENTRANCE = "unknown_entrance"

    @JvmStatic
    val instance get() = this

    private var currentEntrance = DEFAULT_ENTRANCE

    private fun report(event: String, entrance: String?, statisticAdType: String?, network: String?,
                       remark: String? = null, remark2: String? = null, revenue: Double = 0.0) {
        StatisticsManager.setStatWithInfoForAdSource(event, entrance ?: DEFAULT_ENTRANCE, statisticAdType,
            network, remark, remark2, revenue)
    }

    fun getDefaultEntrance(): String = DEFAULT_ENTRANCE

    /** The entrance of the latest show request. */
    fun getCurrentEntrance(): String = currentEntrance

    fun getBannerEntrance(): String = ApplovinConst.BANNER_ENTRANCE_GLOBAL
    fun getInterEntrance(): String = ApplovinConst.INTER_ENTRANCE_GLOBAL
    fun getRewardEntrance(): String = ApplovinConst.REWARD_ENTRANCE_GLOBAL
    fun getOpenAdEntrance(): String = ApplovinConst.OPEN_ENTRANCE_GLOBAL

    fun reportRequest(entrance: String?, statisticAdType: String?, network: String?) =
        report("ad_request", entrance, statisticAdType, network)

    fun reportLoaded(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?, revenue: Double) =
        report("ad_loaded", entrance, statisticAdType, network, thirdPartyAdId, revenue = revenue)

    fun reportLoadFail(entrance: String?, statisticAdType: String?, error: String?) =
        report("ad_failed", entrance, statisticAdType, null, error)

    fun reportShow(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?, revenue: Double) =
        report("ad_show", entrance, statisticAdType, network, thirdPartyAdId, revenue = revenue)

    /** The bid price per thousand impressions of a shown ad. */
    fun reportEcpm(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?, ecpm: Double) =
        report("ad_ecpm", entrance, statisticAdType, network, thirdPartyAdId, revenue = ecpm)

    fun reportShowFail(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?) =
        report("ad_error", entrance, statisticAdType, network, thirdPartyAdId)

    fun reportClick(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?) =
        report("ad_click", entrance, statisticAdType, network, thirdPartyAdId)

    fun reportClose(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?) =
        report("ad_close", entrance, statisticAdType, network, thirdPartyAdId)

    fun reportRevenue(entrance: String?, statisticAdType: String?, network: String?, thirdPartyAdId: String?, revenue: Double) =
        report("ad_revenue", entrance, statisticAdType, network, thirdPartyAdId, revenue = revenue)

    /**
     * A show request at an entrance and the statistics ad type it went to (e.g. "admob_inter",
     * "default_reward"); isLoadedAndShow says whether the ad still had to load.
     */
    fun reportEntranceWithResult(entrance: String, statisticAdType: String, isLoadedAndShow: Boolean? = null) {
        currentEntrance = entrance
        report("ad_trigger", entrance, statisticAdType, null, isLoadedAndShow?.toString())
    }

    fun reportEntrance(entrance: String, statisticAdType: String) = reportEntranceWithResult(entrance, statisticAdType)

    /** An app-open show request ("cold_start"/"hot_start") and the open ad type it went to. */
    fun reportOpenAdType(entrance: String, statisticAdType: String) = reportEntranceWithResult(entrance, statisticAdType)
}
