/*
 * Converts an ad platform plus a generic ad type into a statistics key string, and a key back into
 * its platform. createStatisticsAdType first looks in the platform's own table, then falls back to
 * the default_* keys, and finally builds an unknown_ad_type(...) marker. parseAdPlatform reverses
 * only the 24 listed constants, so a key produced by the fallback maps to AdPlatform.DEFAULT
 * rather than the platform that was passed in. For example, (ADMOB, "native") becomes
 * "default_native", which parses back to "default".
 */
package com.ss.baselib.ad.statistic

import androidx.annotation.StringDef

/**
 * All 24 key constants are listed here; a new key needs adding here too, or lint rejects it at
 * annotated parameters.
 */
@StringDef(
    StatisticsAdType.TOPON_REWARD,
    StatisticsAdType.TOPON_INTER,
    StatisticsAdType.TOPON_BANNER,
    StatisticsAdType.TOPON_OPEN,
    StatisticsAdType.DEFAULT_OPEN,
    StatisticsAdType.DEFAULT_REWARD,
    StatisticsAdType.DEFAULT_INTER,
    StatisticsAdType.DEFAULT_BANNER,
    StatisticsAdType.DEFAULT_NATIVE,
    StatisticsAdType.DEFAULT_MRECS,
    StatisticsAdType.APPLOVIN_REWARD,
    StatisticsAdType.APPLOVIN_INTER,
    StatisticsAdType.APPLOVIN_BANNER,
    StatisticsAdType.APPLOVIN_OPEN,
    StatisticsAdType.APPLOVIN_NATIVE,
    StatisticsAdType.APPLOVIN_MRECS,
    StatisticsAdType.ADMOB_OPEN,
    StatisticsAdType.ADMOB_REWARD,
    StatisticsAdType.ADMOB_INTER,
    StatisticsAdType.ADMOB_BANNER,
    StatisticsAdType.BIGO_OPEN,
    StatisticsAdType.BIGO_REWARD,
    StatisticsAdType.BIGO_INTER,
    StatisticsAdType.BIGO_BANNER,
)
@Target(
    AnnotationTarget.TYPE,
    AnnotationTarget.VALUE_PARAMETER
)
@Retention(
    AnnotationRetention.SOURCE
)
annotation class StatisticsAdType {
    companion object {
        const val TOPON_REWARD = "topon_reward"
        const val TOPON_INTER = "topon_inter"
        const val TOPON_BANNER = "topon_banner"
        const val TOPON_OPEN = "topon_open"

        const val DEFAULT_OPEN = "default_open"
        const val DEFAULT_REWARD = "default_reward"
        const val DEFAULT_INTER = "default_inter"
        const val DEFAULT_BANNER = "default_banner"
        const val DEFAULT_NATIVE = "default_native"
        const val DEFAULT_MRECS = "default_mrecs"


        /**
         * AppLovin keys use a "mobpub_media_" prefix, and "screen" stands for interstitial, so
         * they can't be built from the platform string; only these tables link the two.
         */
        const val APPLOVIN_REWARD = "mobpub_media_reward"
        const val APPLOVIN_INTER = "mobpub_media_screen"
        const val APPLOVIN_BANNER = "mobpub_media_banner"
        const val APPLOVIN_OPEN = "mobpub_media_open"
        const val APPLOVIN_NATIVE = "mobpub_media_native"
        const val APPLOVIN_MRECS = "mobpub_media_mrecs"

        const val ADMOB_OPEN = "admob_open"
        const val ADMOB_REWARD = "admob_reward"
        const val ADMOB_INTER = "admob_inter"
        const val ADMOB_BANNER = "admob_banner"

        const val BIGO_OPEN = "bigo_open"
        const val BIGO_REWARD = "bigo_reward"
        const val BIGO_INTER = "bigo_inter"
        const val BIGO_BANNER = "bigo_banner"

        /**
         * adType must be one of the exact lowercase words "reward", "inter", "banner", "open",
         * "native" or "mrecs". Only APPLOVIN has native and mrecs keys, so ("Bigo", "native")
         * falls through to "default_native".
         */
        fun createStatisticsAdType(
            @AdPlatform adPlatform: String,
            adType: String
        ): String {
            // An empty key means no platform-specific match. A platform without a branch, such as
            // DEFAULT or an unlisted string, leaves it empty.
            var key = ""
            when (adPlatform) {
                AdPlatform.APPLOVIN -> {
                    key = when (adType) {
                        "reward" -> APPLOVIN_REWARD
                        "inter" -> APPLOVIN_INTER
                        "banner" -> APPLOVIN_BANNER
                        "open" -> APPLOVIN_OPEN
                        "native" -> APPLOVIN_NATIVE
                        "mrecs" -> APPLOVIN_MRECS
                        else -> ""
                    }
                }
                AdPlatform.BIGO -> {
                    key = when (adType) {
                        "reward" -> BIGO_REWARD
                        "inter" -> BIGO_INTER
                        "banner" -> BIGO_BANNER
                        "open" -> BIGO_OPEN
                        else -> ""
                    }
                }
                AdPlatform.ADMOB -> {
                    key = when (adType) {
                        "reward" -> ADMOB_REWARD
                        "inter" -> ADMOB_INTER
                        "banner" -> ADMOB_BANNER
                        "open" -> ADMOB_OPEN
                        else -> ""
                    }
                }
                AdPlatform.TOPON -> {
                    key = when (adType) {
                        "reward" -> TOPON_REWARD
                        "inter" -> TOPON_INTER
                        "banner" -> TOPON_BANNER
                        "open" -> TOPON_OPEN
                        else -> ""
                    }
                }
            }

            // Any match from the platform tables is non-blank, so this returns before the default
            // mapping is tried.
            if (key.isNotBlank()) {
                return key
            }

            // 没有平台专属类型时，回落到默认类型
            key = when (adType) {
                "banner" -> DEFAULT_BANNER
                "open" -> DEFAULT_OPEN
                "native" -> DEFAULT_NATIVE
                "reward" -> DEFAULT_REWARD
                "inter" -> DEFAULT_INTER
                "mrecs" -> DEFAULT_MRECS
                else -> {
                    "unknown_ad_type($adType)"
                }
            }
            // The result is never empty. An unrecognised type such as "video" returns
            // "unknown_ad_type(video)", and parseAdPlatform maps that to "unknown".
            return key
        }

        // 根据统计型广告类型解析出所属的广告平台
        fun @receiver:StatisticsAdType String.parseAdPlatform(): @AdPlatform String {
            // Matching is exact and case-sensitive. A string outside the 24 constants returns the
            // literal "unknown".
            return when (this) {
                TOPON_BANNER,
                TOPON_REWARD,
                TOPON_OPEN,
                TOPON_INTER -> {
                    AdPlatform.TOPON
                }

                APPLOVIN_REWARD,
                APPLOVIN_MRECS,
                APPLOVIN_BANNER,
                APPLOVIN_NATIVE,
                APPLOVIN_OPEN,
                APPLOVIN_INTER -> {
                    AdPlatform.APPLOVIN
                }

                ADMOB_REWARD,
                ADMOB_BANNER,
                ADMOB_INTER,
                ADMOB_OPEN -> {
                    AdPlatform.ADMOB
                }

                // Fallback keys from createStatisticsAdType land here, so the original platform
                // cannot be recovered from them.
                DEFAULT_BANNER,
                DEFAULT_REWARD,
                DEFAULT_NATIVE,
                DEFAULT_MRECS,
                DEFAULT_INTER,
                DEFAULT_OPEN -> {
                    AdPlatform.DEFAULT
                }

                BIGO_OPEN,
                BIGO_BANNER,
                BIGO_REWARD,
                BIGO_INTER -> AdPlatform.BIGO

                else -> "unknown"
            }
        }
    }
}
