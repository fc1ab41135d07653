/*
 * Declares a marker for value parameters that is kept only in source, together with the string
 * keys it groups. Callers pass these constants as plain strings.
 */
package com.ss.baselib.base.firebase

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.SOURCE)
annotation class FirebaseProperty {
    /**
     * Each key is a compile-time constant, so every use is inlined as its literal string.
     */
    companion object {
        const val APP_VERSION = "app_version"
        const val COUNTRY = "country"
        const val MEDIA_SOURCE = "media_source"
        const val AD_CAMPAIGN = "ad_campaign"
        const val AD_CAMPAIGN_ID = "ad_campaign_id"
        const val AD_CREATIVE = "ad_creative"
        const val AD_SITE_ID = "ad_site_id"
        const val AD_SET = "ad_set"
        const val AGENT_CODE = "agent_code"
        const val IS_FIRST_INSTALL = "is_first_install"
        const val FIRST_DATE = "first_date"
    }
}
