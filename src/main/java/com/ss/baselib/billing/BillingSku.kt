/*
 * Supplies the billing product ID lists. Each getter asks AppConfig for the list stored under the
 * "BillingRepository" name and one of the four keys. It hands AppConfig one of the private lists
 * below, which nothing in this object ever fills, so every result comes from what AppConfig
 * returns.
 */
package com.ss.baselib.billing

import com.ss.baselib.appconfig.AppConfig

object BillingSku {
    const val CONSUMABLE_SKUS_KEY = "consumable_skus"
    const val NO_CONSUMABLE_SKUS_KEY = "no_consumable_skus"
    const val SUBS_SKUS_KEY = "subs_skus"
    const val INAPP_SKUS_KEY = "inapp_skus"

    /**
     * These lists start empty and are only passed to AppConfig. No method here adds to them.
     */
    private val consumableSkus = arrayListOf<String>()
    private val noConsumableSkus = arrayListOf<String>()
    private val subsSkus = arrayListOf<String>()
    private val inappSkus = arrayListOf<String>()

    @JvmStatic
    fun getConsumableSkus(): ArrayList<String> {
        return AppConfig.getMetaListForKey("BillingRepository", CONSUMABLE_SKUS_KEY, consumableSkus)
    }

    @JvmStatic
    fun getNoConsumableSkus(): ArrayList<String> {
        return AppConfig.getMetaListForKey("BillingRepository", NO_CONSUMABLE_SKUS_KEY, noConsumableSkus)
    }

    @JvmStatic
    fun getSubsSkus(): ArrayList<String> {
        return AppConfig.getMetaListForKey("BillingRepository", SUBS_SKUS_KEY, subsSkus)
    }

    fun getInappSkus(): ArrayList<String> {
        return AppConfig.getMetaListForKey("BillingRepository", INAPP_SKUS_KEY, inappSkus)
    }
}
