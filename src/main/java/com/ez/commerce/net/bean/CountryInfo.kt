/*
 * Holds country and time zone fields parsed from a JSON response text by the companion fromJson.
 */
package com.ez.commerce.net.bean

import org.json.JSONObject

data class CountryInfo(var status: String?, var country: String?, var countryCode: String?, var timeZone: String?) {
    companion object {
        fun fromJson(jsonString: String): CountryInfo {
            val jsonObject = JSONObject(jsonString)
            // Missing keys yield empty strings, not null; time zone comes from lowercase key
            // timezone.
            return CountryInfo(
                status = jsonObject.optString("status"),
                country = jsonObject.optString("country"),
                countryCode = jsonObject.optString("countryCode"),
                timeZone = jsonObject.optString("timezone")
            )
        }
    }
}
