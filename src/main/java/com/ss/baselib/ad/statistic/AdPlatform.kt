/*
 * Declares a source-retained string annotation whose five constants name ad platforms, letting
 * lint flag other literals passed where it is applied.
 */
package com.ss.baselib.ad.statistic

import androidx.annotation.StringDef

@StringDef(AdPlatform.APPLOVIN, AdPlatform.ADMOB, AdPlatform.BIGO, AdPlatform.TOPON, AdPlatform.DEFAULT)
@Target(
    AnnotationTarget.TYPE,
    AnnotationTarget.VALUE_PARAMETER
)
@Retention(
    AnnotationRetention.SOURCE
)
annotation class AdPlatform {

    companion object {

        /**
         * The value is "MAX", not "APPLOVIN"; callers must pass this exact, case-sensitive string.
         */
        const val APPLOVIN = "MAX"
        const val ADMOB = "Admob"
        const val BIGO = "Bigo"
        const val TOPON = "TOPON"

        /**
         * 默认广告平台，default_* 统计型广告类型都归属到这里
         */
        const val DEFAULT = "default"
    }
}
