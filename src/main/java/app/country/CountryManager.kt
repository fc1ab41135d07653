/*
 * Looks up the device's country through an IP lookup service and stores it. Concurrent callers
 * share a single request: each callback queues in waiting, and finish hands every queued callback
 * the same result. Once an answer with status "success" has set the confirm flag, later calls
 * answer true at once with no request. The country is stored lowercase and passed to RecordMgr,
 * RecordMgrNew and HttpUtils.
 */
package app.country

import app.commerce.EzCommercePrefs
import app.device.RecordMgrNew
import app.util.DeviceUtil
import app.util.LogUtil
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.net.bean.CountryInfo
import recordcache.RecordMgr
import java.util.Locale

object CountryManager {
    // the IP lookup service; iplookup.base.url points it at a service of this machine
    private val URL get() = (System.getProperty("iplookup.base.url") ?: "https://pro.ip-api.com/") + "json?key=YOUR_API_KEY"
    private const val TAG = "CountryMgr"

    /** Set while a lookup runs, so a second caller does not start another. */
    @Volatile
    private var requesting = false
    /**
     * Guarded by its own lock, together with the flips of requesting.
     */
    private val waiting = ArrayList<(Boolean) -> Unit>()

    fun requestCountry(callback: CountryCallback?) {
        // onComplete is called whether or not the lookup succeeded.
        getCountryInfo { callback?.onComplete() }
    }

    /**
     * Calls [callback] with the country once it is confirmed (at once when it already is). Returns
     * false when a lookup is already running and [force] asks not to wait for it.
     */
    fun confirmCountry(force: Boolean, callback: (String?) -> Unit): Boolean {
        // In this case the callback is never called.
        if (requesting && force) {
            return false
        }
        // A failed lookup gives the callback null instead of whatever country is stored.
        getCountryInfo { confirmed -> callback(if (confirmed) EzCommercePrefs.getCountry() else null) }
        return true
    }

    private fun getCountryInfo(callback: (Boolean) -> Unit) {
        if(EzCommercePrefs.getBoolean("commerce_key_bool_country_confirm", false)) {
            callback(true)
            return
        }
        // The add and the check happen under one lock, so finish cannot clear the list between
        // them and drop this callback.
        synchronized(waiting) {
            waiting.add(callback)
            if (requesting) return
            requesting = true
        }

        HttpUtils.getJson(URL, String::class.java, object : HttpUtils.ResponseCallback<String> {
            override fun onFailure(e: Exception) {
                LogUtil.logException(TAG, "getCountryInfo error", e)
                finish(false)
            }
            
            override fun onSuccess(result: String) {
                val countryInfo = try {
                    CountryInfo.fromJson(result)
                } catch (e: Exception) {
                    LogUtil.logException(TAG, "getCountryInfo parse json error", e)
                    null
                }
                if(countryInfo == null) {
                    finish(false)
                    return
                }
                if(countryInfo.status == "success") {
                    LogUtil.info(TAG, "getCountryInfo result: $result")
                    val country = countryInfo.countryCode?.lowercase(Locale.ROOT)
                    // A "success" answer with a blank code still sets the confirm flag and reports
                    // true, so the earlier stored country stays in use.
                    if(!country.isNullOrBlank()) {
                        EzCommercePrefs.setCountry(country)
                        EzCommercePrefs.setTimeZone(countryInfo.timeZone ?: "")
                        RecordMgr.updateCountry(country)
                        RecordMgrNew.updateCountry(country)
                        HttpUtils.updateCountry(country)
                    }
                    EzCommercePrefs.setBoolean("commerce_key_bool_country_confirm", true)
                    RecordMgr.recordEvent("get_country_result", country, DeviceUtil.getSimCountryCode(EzCommerceSdk.context),
                        DeviceUtil.getCountryCode())
                    finish(true)
                } else {
                    LogUtil.error(TAG, "getCountryInfo result status error: $result")
                    finish(false)
                }
            }
            
        })
        
    }

    /**
     * The callbacks run outside the lock. One that calls getCountryInfo again therefore queues for
     * a new lookup instead of joining this finished round.
     */
    private fun finish(result: Boolean) {
        val callbacks = synchronized(waiting) {
            requesting = false
            ArrayList(waiting).also { waiting.clear() }
        }
        callbacks.forEach { it(result) }
    }
    
    interface CountryCallback {
        fun onComplete()
    }
    
    
}
