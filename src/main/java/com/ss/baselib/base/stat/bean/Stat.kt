package com.ss.baselib.base.stat.bean

/** One statistics event with the device and attribution fields it is sent with. */
class Stat : Cloneable {
    var event: String? = null
    var entrance: String? = null
    var location: String? = null
    var remark: String? = null
    var remark2: String? = null
    var plan: String? = null
    var adNetwork: String? = null
    var revenue: Double = 0.0
    var logTime: Long = 0
    var firstDate: Long = 0
    var eventDuration: Long = 0
    var operationType: Int = 0
    var currCount: Float = 0f
    var transCount: Float = 0f
    var mobileId: String? = null
    var tenjinAnalyticsId: String? = null
    var packageName: String? = null
    var appVersion: Int = 0
    var appRawVersion: Int = 0
    var appVersionName: String? = null
    var os: String = "android"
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
    var installDaysNature: Int = 0
    var firstInstall: Boolean = true
    var agentCode: String? = null
    var mediaSource: String? = null
    var adCampaign: String? = null
    var adGroup: String? = null
    var adSet: String? = null
    var adCampaignId: String? = null
    var adCreativeId: String? = null
    var adSiteId: String? = null

    public override fun clone(): Stat = super.clone() as Stat

    override fun toString() = "Stat(event=$event, entrance=$entrance, location=$location, remark=$remark, remark2=$remark2, revenue=$revenue, logTime=$logTime)"
}
