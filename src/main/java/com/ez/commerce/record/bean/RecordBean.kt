/*
 * Holds one event together with the device and app details that describe where it happened, and
 * renders both as a flat JSON object. copy produces an independent instance with every property
 * carried over, so one bean can serve as a template that callers change per event without touching
 * the original. toString returns the same JSON text, so the bean prints as its payload.
 */
package com.ez.commerce.record.bean

import org.json.JSONObject

class RecordBean {
    var packageName = "" //包名
    var appVersion = -1 //App 的版本号
    var appRawVersion = -1 //App原版本号
    var appVersionName = "" //App 的版本名称
    var mobileId = "" //用户的唯一标识
    var os = 1 //操作系统
    var osVersion = "" //操作系统版本
    var phoneModel = "" //手机型号
    var screenInch = -1.0 //屏幕尺寸 -1:未知
    var screenWH = "" //屏幕宽*屏幕高 "" :未知
    var dpi = -1 //屏幕密度 -1:未知
    var upgradeUser = false //是否是升级用户 true:是 false:否
    var country = "" //国家码 CN US...
    var lang = "" // 安卓语言 US， RU， TW， CN 等等
    var installDays = -1
    var netType = "" //网络类型
    var firstInstall = true //是否首次是安装
    var firstDate = 0L
    /**
     * Defaults to 1, whereas CacheRecordItem starts operationType at 0.
     */
    var operationType = 1
    var installDaysNature = 0

    /**
     * The event fields from here on use the same JSON keys as CacheRecordItem, plus session_id,
     * which the cached item lacks.
     */
    var event = "" //log类型
    var entrance: String? = null //Ad记录来源入口
    var location: String? = null //事件触发方式
    var remark: String? = null //Ad记录备注信息
    var remark2: String? = null //Ad记录备注2信息
    var adNetwork: String? = null //广告供应商
    var revenue: Double = 0.0
    var plan: String? = null
    var logTime = 0L //事件发生的时间
    var msg: String? = null
    var remark3: String? = null
    var remark4: String? = null
    var sessionId: String? = null

    /**
     * Copies field by field, so a property added to the class is lost in copies unless it is also
     * assigned here. Because the result is a new instance, changing a field on the copy leaves the
     * original as it was.
     */
    open fun copy(): RecordBean {
        return RecordBean().also {
            it.packageName = packageName
            it.appVersion = appVersion
            it.appRawVersion = appRawVersion
            it.appVersionName = appVersionName
            it.mobileId = mobileId
            it.os = os
            it.osVersion = osVersion
            it.phoneModel = phoneModel
            it.screenInch = screenInch
            it.screenWH = screenWH
            it.dpi = dpi
            it.upgradeUser = upgradeUser
            it.country = country
            it.lang = lang
            it.installDays = installDays
            it.netType = netType
            it.firstInstall = firstInstall
            it.firstDate = firstDate
            it.operationType = operationType
            it.installDaysNature = installDaysNature

            it.event = event
            it.entrance = entrance
            it.location = location
            it.remark = remark
            it.remark2 = remark2
            it.adNetwork = adNetwork
            it.revenue = revenue
            it.plan = plan
            it.logTime = logTime
            it.msg = msg
            it.remark3 = remark3
            it.remark4 = remark4
            it.sessionId = sessionId
        }
    }

    /**
     * All keys are written into one flat object, and nullable fields that are null are omitted
     * because put with a null value removes the key. A NaN or infinite revenue or screenInch makes
     * put throw. The catch then returns only the keys written up to that point, so in that case
     * the header part is missing.
     */
    open fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("event", event)
            jsonObject.put("entrance", entrance)
            jsonObject.put("location", location)
            jsonObject.put("remark", remark)
            jsonObject.put("remark2", remark2)
            jsonObject.put("ad_network", adNetwork)
            jsonObject.put("revenue", revenue)
            jsonObject.put("plan", plan)
            jsonObject.put("log_time", logTime)
            jsonObject.put("msg", msg)
            jsonObject.put("remark3", remark3)
            jsonObject.put("remark4", remark4)
            jsonObject.put("session_id", sessionId)

            jsonObject.put("package_name", packageName)
            jsonObject.put("app_version", appVersion)
            jsonObject.put("app_raw_version", appRawVersion)
            jsonObject.put("app_version_name", appVersionName)
            jsonObject.put("mobile_id", mobileId)
            jsonObject.put("os", os)
            jsonObject.put("os_version", osVersion)
            jsonObject.put("phone_model", phoneModel)
            jsonObject.put("screen_inch", screenInch)
            jsonObject.put("screen_wh", screenWH)
            jsonObject.put("dpi", dpi)
            jsonObject.put("upgrade_user", upgradeUser)
            jsonObject.put("country", country)
            jsonObject.put("lang", lang)
            jsonObject.put("install_days", installDays)
            jsonObject.put("net_type", netType)
            jsonObject.put("first_install", firstInstall)
            jsonObject.put("first_date", firstDate)
            jsonObject.put("operation_type", operationType)
            jsonObject.put("install_days_nature", installDaysNature)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Builds a new JSON object on each call, so the text reflects the field values at that moment.
     */
    override fun toString(): String {
        return toJSONObject().toString()
    }


}
