package com.ss.baselib.feature.tenjin.api

import com.google.gson.annotations.SerializedName

/** The install attribution the server keeps for this device. */
class TenjinInstallDTO {
    @SerializedName("ad_network")
    var adNetwork: String? = null
    @SerializedName("campaign_name")
    var campaignName: String? = null
    @SerializedName("campaign_id")
    var campaignId: String? = null
    @SerializedName("site_id")
    var siteId: String? = null
    @SerializedName("creative_id")
    var creativeId: String? = null

    override fun toString() = "TenjinInstallDTO(adNetwork=$adNetwork, campaignName=$campaignName, campaignId=$campaignId, siteId=$siteId, creativeId=$creativeId)"
}
