/*
 * Bundles one device and app header with a batch of cached event items into a single JSON payload.
 * The events sit in the log_detail_list array, and each item is serialized by
 * CacheRecordItem.toJSONObject.
 */
package com.ez.commerce.record.bean

import org.json.JSONArray
import org.json.JSONObject

class MultiRecordBean {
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
    var firstInstall = true //是否首次是安装
    var firstDate = 0L
    /**
     * Null and empty give different output: null leaves log_detail_list out, while an empty list
     * yields an empty array.
     */
    var cacheList: List<CacheRecordItem>? = null

    open fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        try {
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
            // These two flags use keys with an is_ prefix here, while RecordBean writes
            // upgrade_user and first_install for the same fields.
            jsonObject.put("is_upgrade_user", upgradeUser)
            jsonObject.put("country", country)
            jsonObject.put("lang", lang)
            jsonObject.put("is_first_install", firstInstall)
            jsonObject.put("first_date", firstDate)
            // let returns the JSONObject from put, which is never null, so the elvis branch runs
            // only when cacheList is null. Its put with a null value removes the key instead of
            // storing JSON null.
            cacheList?.let { it ->
                val logsArray = JSONArray()
                it.forEach {
                    logsArray.put(it.toJSONObject())
                }
                jsonObject.put("log_detail_list", logsArray)
            } ?: jsonObject.put("log_detail_list", null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonObject
    }
}
