/*
 * Mutable holder of device, user and attribution fields that callers fill one at a time; unset
 * fields keep their defaults of null, 0, 0.0 or false, except country, which starts as an empty
 * string.
 */
package com.ss.baselib.base.stat.bean

/** Device and user info; sent DES-encrypted as the "mobile" query parameter. */
class Mobile {
    var mobileId: String? = null
    var userId: String? = null
    var userToken: String? = null
    var gaid: String? = null
    var macMd5: String? = null
    var imeiMd5: String? = null
    var tenjinAnalyticsId: String? = null
    var packageName: String? = null
    var appVersion: Int = 0
    var appRawVersion: Int = 0
    var appVersionName: String? = null
    var osVersion: String? = null
    var phoneModel: String? = null
    var screenInch: Double = 0.0
    var screenWH: String? = null
    var dpi: Int = 0
    var upgradeUser: Boolean = false
    var country: String = ""
    var lang: String? = null
    var netType: String? = null
    var installDays: Int = 0
    var firstDate: Long = 0
    var mediaSource: String? = null
    var adCampaign: String? = null
    var adCampaignId: String? = null
    var adCreativeId: String? = null
    var adSet: String? = null
    var adSiteId: String? = null
    var cpiPrice: String? = null

    /**
     * Prints only four fields, so user ids, tokens and hashed identifiers do not appear in logs.
     */
    override fun toString() = "Mobile(mobileId=$mobileId, gaid=$gaid, country=$country, mediaSource=$mediaSource)"
}
