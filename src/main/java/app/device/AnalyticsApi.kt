/*
 * Declares the operations an analytics backend offers: tracking named events with optional JSON
 * properties, identifying a user, and setting, unsetting or once-setting profile properties.
 */
package app.device

import org.json.JSONObject

interface AnalyticsApi {
    fun track(eventName: String, properties: JSONObject?)
    fun setBoolean(booleanValue: Boolean)
    fun setNumber(numberValue: Double)
    fun identify(thirdPartyUserId: String)
    fun setProperty(property: String, value: String)
    fun unset(property: String)
    fun profileSetOnce(properties: JSONObject)
    fun profileSet(properties: JSONObject)
}
