package com.ss.baselib.base.stat.cache

/** Body of a batch upload: the shared header fields once, then the cached events. */
class StatBatch {
    var packageName: String? = null
    var appVersion: Int = 0
    var appRawVersion: Int = 0
    var appVersionName: String? = null
    var mobileId: String? = null
    var mediaSource: String? = null
    var adCampaign: String? = null
    var adGroup: String? = null
    var adSet: String? = null
    var adCampaignId: String? = null
    var adCreativeId: String? = null
    var adSiteId: String? = null
    var firstInstall: Boolean = true
    var os: String? = null
    var osVersion: String? = null
    var phoneModel: String? = null
    var screenInch: Double = 0.0
    var screenWH: String? = null
    var dpi: Int = 0
    var upgradeUser: Boolean = false
    var country: String? = null
    var lang: String? = null
    var firstDate: Long = 0
    var agentCode: String? = null
    var logDetailList: List<CacheStat>? = null
}
