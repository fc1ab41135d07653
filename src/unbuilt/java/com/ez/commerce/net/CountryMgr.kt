package com.ez.commerce.net

import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.data.DataMgr
import com.ez.commerce.net.bean.CountryInfo
import com.ez.commerce.record.RecordMgr
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.LogUtil
import java.util.Locale

/**
 * Resolves the device country once from an IP lookup and stores it. Later calls are answered from
 * the stored flag.
 */
internal object CountryMgr {
    private const val URL = "https://pro.ip-api.com/json?key=YOUR_API_KEY"
    private const val TAG = "CountryMgr"
    
    fun getCountryInfo(callback: CountryInfoCallback) {
        // Once this flag is set, no new lookup is made, so this true result carries no fresh data.
        if(DataMgr.getBoolean("commerce_key_bool_country_confirm", false)) {
            callback.onResult(true)
            return
        }
        
        HttpUtils.getAsync(URL, String::class.java, object : HttpUtils.OkHttpCallback<String> {
            override fun onFailure(e: Exception) {
                LogUtil.e(TAG, "getCountryInfo error", e)
                callback.onResult(false)
            }
            
            override fun onSuccess(result: String) {
                val countryInfo = try {
                    CountryInfo.fromJson(result)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "getCountryInfo parse json error", e)
                    null
                }
                if(countryInfo == null) {
                    callback.onResult(false)
                    return
                }
                if(countryInfo.status == "success") {
                    LogUtil.i(TAG, "getCountryInfo result: $result")
                    // Locale.ROOT keeps the lowercasing independent of the device language.
                    val country = countryInfo.countryCode?.lowercase(Locale.ROOT)
                    if(!country.isNullOrBlank()) {
                        DataMgr.putCountry(country)
                        DataMgr.putTimeZone(countryInfo.timeZone ?: "")
                        RecordMgr.updateCountry(country)
                        HttpUtils.updateCountry(country)
                    }
                    // The flag is set on any success status, even when countryCode was blank, so a
                    // blank answer is never retried.
                    DataMgr.putBoolean("commerce_key_bool_country_confirm", true)
                    RecordMgr.record("get_country_result", country, countryNoFallbackLocal = AppUtil.getTelephonyCountryNoFallbackLocal(EzCommerceSdk.getContext()),
                        countryFallbackLocal = AppUtil.getCountry())
                    // True means the lookup succeeded, not that a country was stored.
                    callback.onResult(true)
                } else {
                    LogUtil.e(TAG, "getCountryInfo result status error: $result")
                    callback.onResult(false)
                }
            }
            
        })
        
    }
    
    interface CountryInfoCallback {
        fun onResult(result: Boolean)
    }
    
    
}
