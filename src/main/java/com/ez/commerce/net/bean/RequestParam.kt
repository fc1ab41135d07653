/*
 * Carries app, device and locale attributes as a flat set of mutable fields that round-trip
 * through JSON. fromJson fills a fresh instance from text, and toJSONObject writes the same
 * snake_case keys back, so a parsed instance serializes with identical key names. toString returns
 * that JSON as compact text. Both directions catch exceptions, print the stack trace and return
 * whatever was built so far.
 */
package com.ez.commerce.net.bean

import org.json.JSONObject

class RequestParam {

    companion object {
        
        /**
         * 从 JSON 字符串解析
         */
        fun fromJson(jsonString: String): RequestParam {
            // Starts from field defaults, so on malformed text the caller gets an all-default
            // instance, e.g. appVersion -1 and os 1, because the JSONObject constructor throws
            // before any field is set.
            val param = RequestParam()
            try {
                val obj = JSONObject(jsonString)
                // Each opt call falls back to the same default as the field initializer when the
                // key is absent, so "{}" parses to the same state as RequestParam().
                param.packageName = obj.optString("package_name", "")
                param.appVersion = obj.optInt("app_version", -1)
                param.appVersionName = obj.optString("app_version_name", "")
                param.mobileId = obj.optString("mobile_id", "")
                param.gaid = obj.optString("gaid", "")
                param.androidId = obj.optString("android_id", "")
                param.os = obj.optInt("os", 1)
                param.osVersion = obj.optString("os_version", "")
                param.appRawVersion = obj.optInt("app_raw_version", -1)
                param.phoneModel = obj.optString("phone_model", "")
                param.screenInch = obj.optDouble("screen_inch", -1.0)
                param.screenWH = obj.optString("screen_wh", "")
                param.dpi = obj.optInt("dpi", -1)
                param.upgradeUser = obj.optBoolean("upgrade_user", false)
                param.country = obj.optString("country", "")
                param.lang = obj.optString("lang", "")
                param.installDays = obj.optInt("install_days", -1)
                param.firstDate = obj.optLong("first_date", 0L)
                param.netType = obj.optString("net_type", "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return param
        }
    }

    var packageName: String = ""

    /**
     * 应用版本代码
     */
    var appVersion: Int = -1

    /**
     * 应用版本名称
     */
    var appVersionName: String = ""

    /**
     * 用户生成id
     */
    var mobileId: String = ""

    /**
     * google广告id
     */
    var gaid: String = ""

    /**
     * android id
     */
    var androidId: String = ""

    /**
     * 操作系统：1 android
     */
    private var os: Int = 1

    /**
     * 操作系统版本号
     */
    var osVersion: String = ""

    /**
     * 应用版本号
     */
    var appRawVersion: Int = -1

    /**
     * 手机型号名
     */
    var phoneModel: String = ""

    /**
     * 屏幕尺寸，单位英寸
     */
    var screenInch: Double = -1.0

    /**
     * 屏幕宽高
     */
    var screenWH: String = ""

    /**
     * 屏幕密度
     */
    var dpi: Int = -1

    /**
     * 是否升级用户
     */
    var upgradeUser: Boolean = false

    /**
     * 国家编码
     */
    var country: String = ""

    /**
     * 语言
     */
    var lang: String = ""

    /**
     * 安装天数
     */
    var installDays: Int = -1

    /**
     * 首次启动日期
     */
    var firstDate: Long = 0L

    /**
     * 网络类型
     */
    var netType: String = ""


    /**
     * 转换为 JSONObject
     */
    fun toJSONObject(): JSONObject {
        // Keys mirror those read by fromJson, so its output parses back; the private os field is
        // included here.
        val obj = JSONObject()
        try {
            obj.put("package_name", packageName)
            obj.put("app_version", appVersion)
            obj.put("app_version_name", appVersionName)
            obj.put("mobile_id", mobileId)
            obj.put("gaid", gaid)
            obj.put("android_id", androidId)
            obj.put("os", os)
            obj.put("os_version", osVersion)
            obj.put("app_raw_version", appRawVersion)
            obj.put("phone_model", phoneModel)
            // put with a NaN or infinite double throws JSONException; the catch then returns an
            // object holding only the keys added before screen_inch.
            obj.put("screen_inch", screenInch)
            obj.put("screen_wh", screenWH)
            obj.put("dpi", dpi)
            obj.put("upgrade_user", upgradeUser)
            obj.put("country", country)
            obj.put("lang", lang)
            obj.put("install_days", installDays)
            obj.put("first_date", firstDate)
            obj.put("net_type", netType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return obj
    }

    /**
     * 转换为 JSON 字符串
     */
    override fun toString(): String {
        // Each call builds a new JSONObject, so later field changes show up in the next result.
        return toJSONObject().toString()
    }
}
