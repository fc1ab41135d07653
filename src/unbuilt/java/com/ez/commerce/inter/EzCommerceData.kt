/*
 * Supplies the SDK's fixed configuration through IEzCommerceData by returning constants from
 * EzCommerceDataConst.
 */
package com.ez.commerce.inter

import com.ez.commerce.IEzCommerceData

class EzCommerceData : IEzCommerceData {

    override fun getPkgName(): String {
        return EzCommerceDataConst.PKG_NAME
    }

    override fun getBaseUrl(): String {
        return EzCommerceDataConst.BASE_URL
    }

    override fun getApplovinSdkKey(): String {
        return EzCommerceDataConst.APPLOVIN_SDK_KEY
    }

    override fun getAdjustAppToken(): String {
        return EzCommerceDataConst.ADJUST_APP_TOKEN
    }

    override fun getApplovinAdId(adType: String): String {
        // Only the exact strings inter, reward and banner map to an AppLovin ad unit id; any other
        // type gets an empty string.
        return when (adType){
            "inter" -> EzCommerceDataConst.APPLOVIN_INTER_ID
            "reward" -> EzCommerceDataConst.APPLOVIN_REWARD_ID
            "banner" -> EzCommerceDataConst.APPLOVIN_BANNER_ID
            else -> ""
        }
    }

    override fun getAdjustEventCfg(): String {
        return EzCommerceDataConst.ADJUST_EVENT_CFG_JSON
    }

}
