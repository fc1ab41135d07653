package com.ss.baselib.billing

/**
 * Receives the end of a purchase: the granted sku, or the user's cancel.
 */
interface DisburseEntitlementsListener {
    fun onUserCancel()

    fun onDisburseEntitlements(sku: String)
}
