package com.ss.baselib

import android.app.Activity
import android.content.Context

/**
 * What NormalLibSdk and the Unity bridge ask of the product: its init data, server settings,
 * purchases, and the reactions to new country and config data.
 */
interface IProductTool {
    fun init(context: Context, baseLibInitData: BaseLibInitData?)
    fun getInitData(): BaseLibInitData
    fun onBuyUserInfoUpdate()
    fun isSkuOwn(sku: String?): Boolean
    fun uploadStagingOrder()
    fun onIpInfoUpdate()
    fun onShotConfigUpdate()
    fun onConfigRefreshed()
    fun getStatisticsUrl(): String
    fun launchBillingFlow(activity: Activity?, sku: String?)
    fun getPackageName(): String
}
