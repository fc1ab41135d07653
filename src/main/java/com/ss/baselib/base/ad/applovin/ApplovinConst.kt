/*
 * Holds shared string keys for ad code: global entry names for reward, interstitial, banner and
 * open ads, statistics tags for MAX and Bigo formats, join flow names, platform names and app
 * start labels.
 */
package com.ss.baselib.base.ad.applovin

object ApplovinConst {
    var REWARD_ENTRANCE_GLOBAL = "reward_entrance_global" // 激励广告全局流程入口
    var INTER_ENTRANCE_GLOBAL = "inter_entrance_global" // 插屏广告全局流程入口
    var BANNER_ENTRANCE_GLOBAL = "banner_entrance_global" // banner广告全局流程入口
    var OPEN_ENTRANCE_GLOBAL = "open_entrance_global" // 开屏广告全局流程入口

    /**
     * These tags are var like the entry names above, so any caller can reassign them at runtime.
     */
    var STATISTICS_APPLOVIN_REWARD = "mobpub_media_reward"
    var STATISTICS_APPLOVIN_INTER = "mobpub_media_screen"
    var STATISTICS_APPLOVIN_BANNER = "mobpub_media_banner"
    var STATISTICS_APPLOVIN_OPEN = "max_open"
    var STATISTICS_BIGO_OPEN = "bigo_open"
    var STATISTICS_BIGO_REWARD = "bigo_reward"
    var STATISTICS_BIGO_INTER = "bigo_inter"

    // 不变量
    const val REWARD_AD_JOIN_FC = "RewardAdJoinFc" // 激励广告观看加分流程
    const val INTER_AD_JOIN_FC = "InterAdJoinFc" // 插屏广告观看加分流程

    // 字符串常量
    val PLATFORM_NAME = "MAX"
    const val BIGO_PLATFORM_NAME = "Bigo"
    const val ADMOB_PLATFORM_NAME = "Admob"

    /**
     * Labels telling a cold app start from a hot one.
     */
    const val COLD_START = "cold_start"
    const val HOT_START = "hot_start"

}
