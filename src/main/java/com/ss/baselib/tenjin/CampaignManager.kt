/*
 * Keeps the paid install campaign details for the process and writes them to shared preferences,
 * to Firebase reporting and to the product tool. There are two entry points: getCampaign reads a
 * key-value map, and getServerCampaign reads a server install record. Both ignore an empty network
 * or one equal to "organic" in any case, fill the shared fields and then call saveCampaignData.
 * saveCampaignData maps known network names to report labels, trims TikTok campaign names and
 * stores the results, so any field the current source does not set keeps its earlier value. Only
 * getCampaign schedules a Tenjin retry, and only getServerCampaign sets the is_get_server_campaign
 * flag.
 */
package com.ss.baselib.tenjin

import android.text.TextUtils
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.firebase.FirebaseEventReporter
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.feature.tenjin.api.TenjinInstallDTO

object CampaignManager {
    //获取渠道数据需要
    const val KEY_AD_NETWORK = "ad_network"
    const val KEY_CAMPAIGN_NAME = "campaign_name"
    const val KEY_CAMPAIGN_ID = "campaign_id"
    const val KEY_SITE_ID = "site_id"
    const val KEY_ADVERTISING_ID = "advertising_id"

    //上报渠道数据需要
    const val PRE_NETWORK_BYTEDANCE = "ByteDance Global - Android"
    const val PRE_NETWORK_APPLOVIN = "AppLovin - Android"
    const val PRE_NETWORK_UNITY = "UnityAds - Android"
    const val PRE_NETWORK_MINTEGRAL = "MIntegral - Android"

    //网络名称
    const val NETWORK_TIKTOK = "tiktok"
    const val NETWORK_APPLOVIN = "applovin"
    const val NETWORK_UNITY = "applifier"
    const val NETWORK_MINTEGRAL = "mintegral"

    private var mAdNetwork = ""
    private var mAdCampaign = ""
    private var mAdCampaignId = ""
    private var mGAID = ""
    private var mAdCreativeId = ""
    private var mAdSiteId = ""
    private var mAdSetId = ""
    private var mMediaSource = "1"
    private var mIsFirstInstall = true

    /**
     * Writes the value only when it is non-empty and at most 100 characters long. Otherwise
     * nothing is written, so any value stored earlier under that key stays.
     */
    private fun checkCampaignSaveLength(key: String, saveValue: String) {
        if (!TextUtils.isEmpty(saveValue)) {
            saveValue.length.takeIf { it > 100 }?.run {
                return@checkCampaignSaveLength
            }
            SharedPreferencesDataManager.getInstance().putString(key, saveValue)
        }
    }

    /**
     * Overwrites the network, campaign name, campaign ID, site ID and advertising ID, and a
     * missing key becomes an empty string. The creative ID and ad set ID keep whatever values they
     * already had.
     */
    fun getCampaign(data: Map<String?, String?>) {
        val network = data[KEY_AD_NETWORK]
        if (!TextUtils.isEmpty(network) && !"organic".equals(network, true)) {
            mAdNetwork = network!!
            mAdCampaign = data.get(KEY_CAMPAIGN_NAME) ?: ""
            mAdCampaignId = data.get(KEY_CAMPAIGN_ID) ?: ""
            mAdSiteId = data.get(KEY_SITE_ID) ?: ""
            mGAID = data.get(KEY_ADVERTISING_ID) ?: ""

            saveCampaignData()
            TenjinTracker.scheduleRetry()
        }
    }

    fun getServerCampaign(tenjinInstallDTO: TenjinInstallDTO) {
        if (!TextUtils.isEmpty(tenjinInstallDTO.adNetwork) && !"organic".equals(tenjinInstallDTO.adNetwork, true)) {
            SharedPreferencesDataManager.getInstance().putBoolean("is_get_server_campaign", true)
            mAdNetwork = tenjinInstallDTO.adNetwork ?: ""
            mAdCampaign = tenjinInstallDTO.campaignName ?: ""
            mAdCampaignId = tenjinInstallDTO.campaignId ?: ""
            mAdSiteId = tenjinInstallDTO.siteId ?: ""
            mAdCreativeId = tenjinInstallDTO.creativeId ?: ""

            saveCampaignData()
        }
    }

    /**
     * Returns true for exactly the maps that getCampaign accepts. A null map or a missing network
     * key gives false.
     */
    fun isBuyChannelUser(data: Map<String?, String?>?): Boolean {
        return !TextUtils.isEmpty(data?.get(KEY_AD_NETWORK)) && !"organic".equals(data?.get(KEY_AD_NETWORK), true)
    }

    fun saveCampaignData() {
        var ms = mAdNetwork
        var adc = mAdCampaign
        // For example, network "tiktok" with campaign "Summer (v2)" stores the label "ByteDance
        // Global - Android" and the name "Summer". An unknown network is stored unchanged.
        when (mAdNetwork) {
            NETWORK_TIKTOK -> {
                ms = PRE_NETWORK_BYTEDANCE
                val index = adc.indexOf('(')
                if (index != -1) {
                    adc = adc.substring(0, index).trim()
                }
            }

            NETWORK_APPLOVIN -> {
                ms = PRE_NETWORK_APPLOVIN
            }

            NETWORK_UNITY -> {
                ms = PRE_NETWORK_UNITY
            }

            NETWORK_MINTEGRAL -> {
                ms = PRE_NETWORK_MINTEGRAL
                // For Mintegral, the ad set ID copies the untrimmed campaign name.
                mAdSetId = mAdCampaign
            }
        }

        SharedPreferencesDataManager.getInstance().putString("shot_ms", ms)
        SharedPreferencesDataManager.getInstance().putString("shot_adc", adc)
        checkCampaignSaveLength("shot_ad_campaign_id", mAdCampaignId)
        checkCampaignSaveLength("shot_ad_creavive_id", mAdCreativeId)
        checkCampaignSaveLength("shot_ad_site_id", mAdSiteId)
        checkCampaignSaveLength("shot_ad_set_id", mAdSetId)
        SharedPreferencesDataManager.getInstance().putBoolean("shot_ad_is_first_install", mIsFirstInstall)
        // Firebase receives the original campaign name, not the trimmed adc value.
        FirebaseEventReporter.FirebaseTracker.reportCampaign(ms, mAdCampaign, mAdCampaignId, mAdCreativeId, mAdSetId, mAdSiteId, mMediaSource, mIsFirstInstall)
        NormalLibSdk.productTool.onShotConfigUpdate()
    }
}
