/*
 * Sends purchase records to a statistics server and keeps the orders the server has not yet
 * confirmed as a JSON list in shared preferences. uploadPurchase turns a Purchase into a
 * BillingOrder and passes it to uploadOrder. uploadOrder stages the order and then posts it
 * through the Retrofit OrderApi. A confirmed response removes the staged copy, and any other
 * outcome leaves it for uploadStagingOrders to resend. In debug mode nothing is staged or sent.
 */
package com.ss.baselib.billing

import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.auth.MobileEncryptor
import com.ss.baselib.base.stat.bean.ResponseDTO
import com.ss.baselib.base.stat.retrofit.BaseRetrofit
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.LogUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class BillingOrderManager private constructor() {

    private fun getOrderDTO(purchase: Purchase): BillingOrder {
        val products = purchase.products
        // Only the first product is recorded; an empty product list gives a null product.
        val s = if (products.size > 0) products[0] else null
        LogUtil.d("BillingRepository", "getOrderDTO product:$s")
        return BillingOrder(
            s, purchase.orderId,
            purchase.purchaseTime,
            if (BillingSku.getSubsSkus().contains(s)) 1 else 2,
            purchase.purchaseToken
        )
    }

    private fun getStagingOrderList(): MutableList<BillingOrder> {
        val type = object : TypeToken<List<BillingOrder?>?>() {}.type

        // Defaults to "[]" so that an empty store parses to an empty list.
        val jsonString = SharedPreferencesDataManager.getInstance()
            .getString(KEY_STAGING_ORDER, "[]")
        return GSON.fromJson(jsonString, type)
    }

    private fun removeStagingOrder(orderDTO: BillingOrder) {
        LogUtil.d("BillingRepository", "removeStagingOrder:$orderDTO")
        val orderDTOList = getStagingOrderList()
        val orderDTOIterator = orderDTOList.iterator()
        while (orderDTOIterator.hasNext()) {
            val next = orderDTOIterator.next()
            // Orders are matched by orderId, and only the first match is removed before the whole
            // list is rewritten.
            if (next.orderId == orderDTO.orderId) {
                orderDTOIterator.remove()
                break
            }
        }
        val type = object : TypeToken<List<BillingOrder?>?>() {}.type
        SharedPreferencesDataManager.getInstance()
            .putString(KEY_STAGING_ORDER, GSON.toJson(orderDTOList, type))
    }

    private fun stageOrder(orderDTO: BillingOrder) {
        LogUtil.d("BillingRepository", "stageOrder:$orderDTO")
        val orderDTOList = getStagingOrderList()
        val type = object : TypeToken<List<BillingOrder?>?>() {}.type
        // There is no check for an entry with the same orderId, so staging an order twice stores
        // two entries.
        orderDTOList.add(orderDTO)
        SharedPreferencesDataManager.getInstance()
            .putString(KEY_STAGING_ORDER, GSON.toJson(orderDTOList, type))
    }

    fun uploadPurchase(purchase: Purchase) {
        uploadOrder(getOrderDTO(purchase))
    }

    // New orders are staged locally and removed once the server confirms the upload.
    fun uploadOrder(orderDTO: BillingOrder, isStaging: Boolean = false) {
        if (NormalLibSdk.debug) {
            return
        }
        // Resends pass isStaging=true so that an order already in the queue is not appended again.
        if (!isStaging) {
            stageOrder(orderDTO)
        }
        val orderApi = mStatRetrofit.create(
            OrderApi::class.java
        )
        val orderCall =
            orderApi.uploadGoogleOrder(MobileEncryptor.getEncryptedMobileWithCampaign(), orderDTO)
        orderCall.enqueue(object : Callback<ResponseDTO?> {
            override fun onResponse(call: Call<ResponseDTO?>, response: Response<ResponseDTO?>) {
                if (response.code() == 200) {
                    LogUtil.d("shot", "onResponse success")
                    val body = response.body()!!
                    // The staged order is cleared only on HTTP 200 with a success body; a failure
                    // code, another status or a network error (onFailure does nothing) keeps it
                    // queued.
                    if (body.isSuccess) {
                        LogUtil.d("BillingRepository", "onResponse phare success :20000")
                        removeStagingOrder(orderDTO)
                    } else {
                        LogUtil.d("BillingRepository", "onResponse phare failure:" + body.code)
                    }

                } else {
                    LogUtil.d("BillingRepository", "onResponse fail")
                }
            }

            override fun onFailure(call: Call<ResponseDTO?>, t: Throwable) {}
        })
    }

    fun uploadStagingOrders() {
        if (NormalLibSdk.debug) {
            return
        }
        // The list is read once, and each entry is resent; removals happen later in the
        // asynchronous callbacks.
        for (temp in getStagingOrderList()) {
            LogUtil.d("BillingRepository", "uploadStagingOrder:" + temp)
            uploadOrder(temp, true)
        }
    }

    companion object {
        private const val KEY_STAGING_ORDER = "key_staging_order"
        private var instance: BillingOrderManager? = null
        private val GSON = Gson()
        private lateinit var mStatRetrofit: Retrofit

        @JvmStatic
        fun getInstance(): BillingOrderManager {
            // Double-checked creation under the class lock; creating the instance runs init, which
            // assigns the shared mStatRetrofit.
            return instance ?: synchronized(BillingOrderManager::class.java) {
                instance ?: BillingOrderManager().also { instance = it }
            }
        }
    }

    init {
        mStatRetrofit = BaseRetrofit.getStatisticsRetrofit()
    }
}
