/*
 * Sends analytics events to Firebase Analytics and also passes ad-revenue events to RecordMgr.
 * record sets the mo_id user property and then logs one event with a fixed set of string
 * parameters and a revenue number. addAdRevenue logs each MAX ad impression under two event names
 * and keeps a running revenue total in DataMgr, which is logged and reset once it reaches a
 * threshold. The Firebase instance is created lazily from EzCommerceSdk's context on first use, so
 * that context must be ready before any call here.
 */
package com.ez.commerce.utils

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.data.DataMgr
import com.ez.commerce.record.RecordMgr
import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseUtil {
    private const val TAG = "FirebaseUtil"
    const val FIRST_DATE = "first_date"

    private val analytics by lazy {
        FirebaseAnalytics.getInstance(EzCommerceSdk.getContext())
    }

    fun record(
        event: String,
        entrance: String?,
        location: String?,
        plan: String?,
        network: String?,
        revenue: Double,
        remark: String?,
        remark2: String?
    ) {
        // mo_id is set again on each event, so the user property follows whatever DataMgr holds at
        // that moment.
        setUserProperty("mo_id", DataMgr.getMoId())
        val bd = Bundle()
        bd.putString("entrance", entrance)
        bd.putString("location", location)
        bd.putString("plan", plan)
        bd.putString("network", network)
        bd.putDouble("revenue", revenue)
        bd.putString("remark", remark)
        bd.putString("remark2", remark2)
        analytics.logEvent(event, bd)
    }

    fun setUserProperty(key: String, value: String?) {
        analytics.setUserProperty(key, value)
    }

    fun addAdRevenue(maxAd: MaxAd) {
        val adRevenue = maxAd.revenue
        LogUtil.d(TAG, "addAdRevenue maxAd = $maxAd, adRevenue = $adRevenue")

        val bundle = Bundle()
        bundle.putString("ad_platform", "appLovin")
        bundle.putString("ad_source", maxAd.networkName)
        bundle.putString("ad_format", maxAd.format.displayName)
        bundle.putString("ad_unit_name", maxAd.adUnitId)
        bundle.putDouble("value", adRevenue)
        bundle.putString("currency", "USD")

        analytics.logEvent("ad_impression", bundle)
        RecordMgr.record("ad_impression", skipFirebase = true)
        analytics.logEvent("Ad_Impression_Revenue", bundle)
        RecordMgr.record("Ad_Impression_Revenue", skipFirebase = true)

        // Revenue is accumulated and only reported once the total reaches 0.01
        val troas = DataMgr.getFloat("commerce_key_float_taichi_troas_cache", 0F) + adRevenue
        if (troas >= 0.01) {
            val bundle1 = Bundle()
            bundle1.putDouble("value", troas)
            bundle1.putString("currency", "USD")
            analytics.logEvent("Total_Ads_Revenue_001", bundle1)
            // The same total is also passed to RecordMgr as its plan text.
            RecordMgr.record("Total_Ads_Revenue_001", plan = troas.toString(), skipFirebase = true)
            DataMgr.putFloat("commerce_key_float_taichi_troas_cache", 0F)
        } else {
            DataMgr.putFloat("commerce_key_float_taichi_troas_cache", troas.toFloat())
        }
    }
}
