/*
 * Declares the analytics calls a platform must accept, along with a sealed Event hierarchy that
 * has one subclass per call. Each subclass holds that call's arguments, so a call can be kept as a
 * value and replayed later.
 */
package app.pending

import org.json.JSONObject

interface AnalyticsApi {
    fun updateFirstRewardAdRevenue(revenue: Double)

    fun updateCountry(country: String)

    fun updateUserId(moId: String, gaId: String)

    fun updatePushPermission(isGranted: Boolean)

    fun updateThirdPartyId(thirdPartyId: String)

    fun profileSet(properties: JSONObject)

    fun profileSetOnce(properties: JSONObject)

    /**
     * Only track takes nullable properties. Both profile calls need a non-null object.
     */
    fun track(eventName: String, properties: JSONObject?)
}

/**
 * Being sealed, Event lets a when over its subclasses be exhaustive without an else branch. These
 * subclasses are plain classes, so two instances compare by reference, not by their fields.
 */
internal sealed class Event

/**
 * 设置用户id,ga=Google Advertising ID
 */
internal class UpdateUserId(val moId: String?, val gaId: String?) : Event()

/**
 * 记录国家码
 */
internal class UpdateCountry(val country: String) : Event()

/**
 * 更新第三方id
 */
internal class UpdateThirdPartyId(val thirdPartyId: String) : Event()

/**
 * 首条看到广告行为的收益
 */
internal class UpdateFirstRewardAdRevenue(val revenue: Double) : Event()

/**
 * 是否获得推送权限
 */
internal class UpdatePushPermission(val isGranted: Boolean) : Event()

/**
 * 设置用户属性,首次设置
 */
internal class ProfileSetOnce(val properties: JSONObject) : Event()

/**
 * 设置用户属性
 */
internal class ProfileSet(val properties: JSONObject) : Event()

/**
 * track行为
 */
internal class Track(val eventName: String, val properties: JSONObject?) : Event()
