package com.ss.baselib.billing

import com.ss.baselib.R
import com.ss.baselib.base.util.ToastUtils

/**
 * Tells the user that a purchase cannot start while the billing client is not connected.
 */
object BillingNotReadyHandler {
    fun onNotReady() {
        ToastUtils.showBottomShortToast(R.string.network_error)
    }
}
