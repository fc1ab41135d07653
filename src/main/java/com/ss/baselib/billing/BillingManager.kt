/*
 * Thin entry point over the BillingRepository singleton. connect starts its data source
 * connections and optionally installs an entitlements listener, and disconnect ends them only when
 * the billing client is ready. Each purchase flow is launched in a fresh coroutine on the main
 * dispatcher. Ownership checks read a boolean stored in shared preferences under the SKU string,
 * defaulting to false.
 */
package com.ss.baselib.billing

import android.app.Activity

import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object BillingManager {


    fun launchBillingFlowNew(sku: String, activity: Activity): Job {
        // Each call builds its own scope with a new Job, so the returned Job is the only handle
        // for cancelling that flow.
        return CoroutineScope(Job() + Dispatchers.Main).launch {
            BillingRepository.getInstance().launchBillingFlowNew(activity, sku)
        }
    }

    fun queryPurchaseAsync(): Boolean{
        return true
    }

    fun connect(listener: DisburseEntitlementsListener? = null) {
        BillingRepository.getInstance().startDataSourceConnections()
        if (listener != null) {
            BillingRepository.getInstance().disburseEntitlementsListener = listener
        }
    }

    fun disconnect() {
        if (BillingRepository.getInstance().isBillingClientReady()) {
            BillingRepository.getInstance().endDataSourceConnections()
        }

    }

    fun isSkuOwn(sku: String): Boolean {
        return SharedPreferencesDataManager.getInstance().getBoolean(sku, false)

    }

}
