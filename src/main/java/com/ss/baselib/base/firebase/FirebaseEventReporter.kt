package com.ss.baselib.base.firebase

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.tenjin.TenjinTracker

/**
 * Firebase user properties and events of the SDK.
 */
object FirebaseEventReporter {

    /**
     * Runs once, with the ad SDKs, after the first activity is visible: starts Tenjin and asks the
     * statistics server for the install attribution (repeated for up to a minute).
     */
    fun onFirstActivityVisible() {
        TenjinTracker.init()
        TenjinTracker.requestAttribution()
    }

    object FirebaseTracker {
        @JvmStatic
        fun setUserProperty(@FirebaseProperty key: String, value: String?) {
            FirebaseAnalytics.getInstance(AppUtils.getAppContext()).setUserProperty(key, value)
        }

        @JvmStatic
        fun onArriveLevel(level: Int) {
            val bundle = Bundle()
            bundle.putInt("level", level)
            FirebaseAnalytics.getInstance(AppUtils.getAppContext()).logEvent("arrive_level", bundle)
        }

        fun reportCampaign(
            ms: String, adc: String, campaignId: String, creativeId: String, adSetId: String,
            siteId: String, agentCode: String, isFirstInstall: Boolean
        ) {
            setUserProperty(FirebaseProperty.MEDIA_SOURCE, ms)
            setUserProperty(FirebaseProperty.AD_CAMPAIGN, adc)
            setUserProperty(FirebaseProperty.AD_CAMPAIGN_ID, campaignId)
            setUserProperty(FirebaseProperty.AD_CREATIVE, creativeId)
            setUserProperty(FirebaseProperty.AD_SET, adSetId)
            setUserProperty(FirebaseProperty.AD_SITE_ID, siteId)
            setUserProperty(FirebaseProperty.AGENT_CODE, agentCode)
            setUserProperty(FirebaseProperty.IS_FIRST_INSTALL, isFirstInstall.toString())
        }
    }
}
