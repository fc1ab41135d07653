package com.ss.baselib.feature.tenjin.api

/** The install attribution the server keeps for this device. */
class TenjinInstallDTO {
    var adNetwork: String? = null
    var campaignName: String? = null
    var campaignId: String? = null
    var siteId: String? = null
    var creativeId: String? = null

    override fun toString() = "TenjinInstallDTO(adNetwork=$adNetwork, campaignName=$campaignName, campaignId=$campaignId, siteId=$siteId, creativeId=$creativeId)"
}
