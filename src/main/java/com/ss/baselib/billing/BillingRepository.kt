/*
 * Wraps the Play Billing client as one shared instance that connects, loads product details for
 * the in-app and subscription skus from BillingSku into an in-memory map, mirrors them into
 * LocalBillingDb, and handles purchases from both live updates and restore queries. Every purchase
 * goes through processPurchases, which needs its product details already in the map and checks the
 * signature before it consumes consumables or acknowledges non-consumables and hands entitlements
 * to disburseEntitlementsListener. An owned non-consumable is recorded as a true flag under its
 * sku id in SharedPreferencesDataManager and as canPurchase false in the local db, and a restore
 * query resets the ones no longer owned. startDataSourceConnections must run before the calls that
 * use billingClient without an isInitialized check.
 */
package com.ss.baselib.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import com.ss.baselib.BaseLibApp
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.R
import com.ss.baselib.base.billingrepo.localdb.AugmentedSkuDetails
import com.ss.baselib.base.billingrepo.localdb.LocalBillingDb
import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.base.util.ToastUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Registered with the billing client both as its purchase listener (onPurchasesUpdated) and as its
 * connection listener (onBillingSetupFinished, onBillingServiceDisconnected). Instances come only
 * from getInstance because the constructor is private.
 */
class BillingRepository private constructor(private val application: Application) : PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * Created in updateBillingClientConfig, and replaced by a new client each time
     * startDataSourceConnections runs. Members that read it without an isInitialized check assume
     * that call already happened.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Counts disconnects since the last launchBillingFlowNew call. It is a Double so it can feed
     * Math.pow in the backoff, and reconnects stop being scheduled after the fifth.
     */
    private var retryAttempt = 0.0

    /**
     * Set eagerly by startDataSourceConnections, or lazily by the first reader below when that has
     * not run yet.
     */
    private lateinit var localCacheBillingClient: LocalBillingDb

    /**
     * Receives the sku of each disbursed entitlement, and user cancels. While it is null, these
     * results are dropped.
     */
    var disburseEntitlementsListener: DisburseEntitlementsListener? = null

    /**
     * Maps product id to details. Only successful queryProductDetails responses fill it, and
     * nothing removes entries. processPurchases ignores any purchase whose first product is
     * missing here, and launchBillingFlow uses it as a cache.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()

    /**
     * Evaluated once on first access, so it keeps the query obtained from whichever db instance
     * was set at that moment.
     */
    val subsSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.skuDetailsDao().getSubscriptionSkuDetails()
    }

    /**
     * Holds whatever list the first access returned. Later writes by storeSkuDetails or
     * insertOrUpdate are not read back into this property.
     */
    val inappSkuDetailsList: List<AugmentedSkuDetails> by lazy {
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        localCacheBillingClient.skuDetailsDao().getInappSkuDetails()
    }

    /**
     * Handles one batch, either from onPurchasesUpdated (isQuery false) or from a restore query
     * (isQuery true), keying each purchase by its first product id only. Consumable skus are
     * consumed, unacknowledged purchased non-consumables are acknowledged, and on restore an
     * acknowledged non-consumable is disbursed if its flag is still false. Example: with
     * non-consumables [a, b] and a restore returning an owned a of type INAPP, releaseSkuList ends
     * as [b], so only b is reset to not owned.
     */
    private fun processPurchases(purchases: List<Purchase>?, isQuery: Boolean = false, isInapp: Boolean = true) {
        LogUtil.d(LOG_TAG, "processPurchases: isInapp:$isInapp")
        // Keeps the non-consumable skus that none of the handled in-app purchases owns
        var releaseSkuList = BillingSku.getNoConsumableSkus() as List<String>
        if (null != purchases && purchases.isNotEmpty()) {
            LogUtil.d(LOG_TAG, "processPurchases: ${purchases.size} purchase(s)")
            for (purchase in purchases) {
                // PENDING passes this check too. Of the steps below, only the acknowledge branch
                // and the restore-disburse branch also require PURCHASED.
                val checkPurchasedState = (purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                        || purchase.purchaseState == Purchase.PurchaseState.PENDING)
                LogUtil.d(LOG_TAG, "processPurchases: product：${purchase.products[0]}")
                // A purchase whose details have not loaded yet is only logged, so purchases
                // arriving before the setup queries finish are not handled in this call.
                if (checkPurchasedState && isProductReady(purchase.products[0])) {
                    // A purchase with an invalid signature is skipped entirely, so its sku also
                    // stays in releaseSkuList.
                    if (!isSignatureValid(purchase)) {
                        LogUtil.d(LOG_TAG, "processPurchases. Signature is not valid for: $purchase")
                        continue
                    }
                    // The branch follows the type reported in the loaded details, not BillingSku's
                    // lists. The SUBS branch does nothing, and the non-consumable check below runs
                    // for any type.
                    when (productDetails[purchase.products[0]]?.productType) {
                        BillingClient.ProductType.SUBS -> {
                        }
                        BillingClient.ProductType.INAPP -> {
                            if (BillingSku.getConsumableSkus().contains(purchase.products[0])) {
                                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                                // Consumption finishes in the billing client's callback, and
                                // onConsumeResponse grants nothing unless the result is OK.
                                billingClient.consumeAsync(consumeParams) { billingResult, purchaseToken ->
                                    onConsumeResponse(purchase, isQuery, billingResult, purchaseToken)
                                }
                            } else {
                                // Removing the owned sku stops refreshSkuRecord from resetting it
                                // at the end of a restore query.
                                releaseSkuList = releaseSkuList - purchase.products[0]
                                LogUtil.d(LOG_TAG,"processPurchases: minus:${purchase.products[0]} release:$releaseSkuList")
                            }
                        }
                    }

                    // An unacknowledged purchase is acknowledged and then disbursed in
                    // onAcknowledgeResponse. An already acknowledged one is disbursed here only
                    // during a restore query, and only when its preference flag is still false, so
                    // a restore does not notify the listener again for a sku already recorded.
                    if (BillingSku.getNoConsumableSkus().contains(purchase.products[0])) {
                        if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            LogUtil.d(LOG_TAG,"acknowledgeNonConsumablePurchasesAsync ${purchase.products[0]}")
                            val acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                                onAcknowledgeResponse(purchase, billingResult)
                            }
                        } else if(purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED && isQuery){
                            LogUtil.d(LOG_TAG, "processPurchases NonConsumable Item:${purchase.products[0]}")
                            val isDisburse = SharedPreferencesDataManager.getInstance()
                                .getBoolean(purchase.products[0], false)
                            if(!isDisburse) {
                                disburseNonConsumableEntitlement(purchase)
                            }
                        }
                    }
                } else {
                    LogUtil.d(LOG_TAG,
                        "processPurchases failed. purchase: $purchase purchaseState: "
                                + "${purchase.purchaseState} isSkuReady: "
                                + isProductReady(purchase.products[0])
                    )
                }
            }
        } else {
            LogUtil.d(LOG_TAG,"processPurchases: with no purchases")
        }


        // Only a restore of in-app purchases resets skus, so a live update, which carries just the
        // new purchases, leaves the other non-consumables as they are. Each reset runs in its own
        // IO coroutine.
        if(isQuery && isInapp){
            LogUtil.d(LOG_TAG,"processPurchases: isQuery isInapp ：$releaseSkuList")
            for (releaseId in releaseSkuList) {
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    refreshSkuRecord(releaseId,this@BillingRepository)
                }
            }
        }else{
            LogUtil.d(LOG_TAG,"processPurchases: isNot Query or isNotInapp ：$releaseSkuList")
        }
    }

    /**
     * Called from the consume callback. On OK the order is uploaded, and the consumable is granted
     * only for live purchases, so a restored consumable is consumed and uploaded without a new
     * grant. The result code goes to statistics in every case.
     */
    private fun onConsumeResponse(purchase: Purchase, isQuery: Boolean, billingResult: BillingResult,
                                  purchaseToken: String
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            LogUtil.d(LOG_TAG,"Handling consumables : OK :${purchase.products[0]}")
            handleConsumedPurchase(purchase, purchaseToken, isQuery)
        } else {
            LogUtil.d(LOG_TAG,
                "Handling consumables : Error during consumption attempt -> " +
                        "${billingResult.debugMessage} + ${purchase.products[0]}")
        }
        StatisticsManager.setStatWithInfo("consume_result",
            purchase.products.toString(), purchase.orderId, billingResult.responseCode.toString())
    }

    /**
     * On OK the order is uploaded and the non-consumable disbursed. BILLING_UNAVAILABLE disburses
     * only when the Purchase object already reports isAcknowledged, and other codes are only
     * logged.
     */
    private fun onAcknowledgeResponse(purchase: Purchase,billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                //upload purchase info on successful acknowledgement of purchase
                BillingOrderManager.getInstance().uploadPurchase(purchase)
                //release entitlement
                disburseNonConsumableEntitlement(purchase)
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                if(purchase.isAcknowledged){
                    LogUtil.d(LOG_TAG,
                        "acknowledgeNonConsumablePurchasesAsync BILLING_UNAVAILABLE but isAcknowledged")
                    //release entitlement
                    disburseNonConsumableEntitlement(purchase)
                }
            }
            else -> {
                LogUtil.d(LOG_TAG,
                    "acknowledgeNonConsumablePurchasesAsync response is ${billingResult.debugMessage}")
            }
        }
        StatisticsManager.setStatWithInfo("acknowledge_result",
            purchase.products.toString(), purchase.orderId, billingResult.responseCode.toString())
    }

    /**
     * Loads details for the given skus of one type into productDetails. done runs at once when the
     * client is missing or not connected, and otherwise from the response callback whether or not
     * the query succeeded, so callers' follow-up steps run either way.
     */
    private fun queryProductDetails(skuList: List<String>, productType:String, done:()->Unit) {
        if (!::billingClient.isInitialized || !billingClient.isReady) {
            LogUtil.d(LOG_TAG,"queryProductDetails. Google billing service is not ready yet.")
            done()
            return
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()

        val products = ArrayList<QueryProductDetailsParams.Product>()
        skuList.forEach{
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build()

            products.add(product)
        }
        queryProductDetailsParams.setProductList(products)
        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) {
                billingResult, productDetailsList -> onProductDetailsResponse(done, billingResult, productDetailsList)
        }
    }

    /**
     * A failed response leaves the map unchanged. On success, new entries overwrite earlier ones
     * with the same id.
     */
    private fun onProductDetailsResponse(done: () -> Unit, billingResult: BillingResult,
                                         productDetailsList: MutableList<ProductDetails>) {
        if (billingResult.isBillingResultOk()) {
            productDetailsList.forEach {
                LogUtil.d(LOG_TAG,"queryProductDetails:productId:${it.productId} type:${it.productType}")
                productDetails[it.productId] = it
            }
        }
        done()
    }

    /**
     * Resolves the details needed to open the purchase screen, first from the productDetails cache
     * and otherwise by a single-product query. callback gets null when the client is not ready or
     * the lookup fails. A fetched result is passed on but not stored in productDetails.
     */
    private fun launchBillingFlow(sku: String, productType: String, callback: (ProductDetails?) -> Unit = {}) {
        if (!::billingClient.isInitialized || !billingClient.isReady) {
            LogUtil.d(LOG_TAG,"buy. Google billing service is not ready yet.(mBillingClient is not ready yet - 001)")
            BillingNotReadyHandler.onNotReady()
            callback(null)
            return
        }

        val productDetailsCached = productDetails[sku]

        if (productDetailsCached != null) {
            LogUtil.d(LOG_TAG,"launchBillingFlow productDetailsCached to get details for sku: $sku")
            callback(productDetailsCached)
            return
        }

        val products = ArrayList<QueryProductDetailsParams.Product>()

        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(sku)
            .setProductType(productType)
            .build()

        products.add(product)

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) {
                billingResult, productDetailsList -> onLaunchProductDetailsResponse(sku, callback, billingResult, productDetailsList)
        }
    }


    private fun onLaunchProductDetailsResponse(sku: String, done: (ProductDetails?) -> Unit,
                                               billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>) {
        // Only the first returned entry is used, since the query asked for one product.
        if (billingResult.isBillingResultOk() && productDetailsList.isNotEmpty()) {
            LogUtil.d(LOG_TAG,"launchBillingFlow queryProductDetailsAsync.succ to get details for sku: $sku")
            done(productDetailsList[0])
        } else {
            LogUtil.d(LOG_TAG,"launchBillingFlow. Failed to get details for sku: $sku")
            done(null)
        }
    }

    /**
     * Returns true when a connection attempt was started and false when already connected. The
     * outcome arrives later in onBillingSetupFinished or onBillingServiceDisconnected.
     */
    private fun connectToPlayBillingService(): Boolean {
        LogUtil.d(LOG_TAG,"connectToPlayBillingService")
        if (!billingClient.isReady) {
            billingClient.startConnection(this)
            return true
        }
        return false
    }


    /**
     * Uploads the order every time, but grants the entitlement only for live purchases, so a
     * restore does not grant a consumable a second time.
     */
    fun handleConsumedPurchase(purchase: Purchase, purchaseToken: String, isQuery: Boolean) {
        BillingOrderManager.getInstance().uploadPurchase(purchase)
        if (!isQuery) {
            disburseConsumableEntitlements(purchase)
        }
    }

    /**
     * Each grant runs in a fresh IO scope that nothing cancels, and the returned Job is the only
     * handle on it.
     */
    private fun disburseConsumableEntitlements(purchase: Purchase): Job {
        return CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            disburseConsumableEntitlementsAsync(purchase,this@BillingRepository)
        }
    }

    private fun disburseNonConsumableEntitlement(purchase: Purchase): Job {
        return CoroutineScope(SupervisorJob() + Dispatchers.IO).launch()  {
            disburseNonConsumableEntitlementAsync(purchase,this@BillingRepository)
        }
    }

    /**
     * Restores owned in-app purchases. processPurchases then runs with isQuery true, which enables
     * the restore-disburse branch and the reset of unowned non-consumables. billingClient is read
     * without an isInitialized check, so startDataSourceConnections must have run.
     */
    suspend fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val purchasesResult = billingClient.queryPurchasesAsync(params)
        purchasesResult.let { processPurchases(it.purchasesList, true, true) }
    }

    /**
     * Must be called before purchases or restores. It creates the client and starts connecting,
     * and setup then continues asynchronously in onBillingSetupFinished.
     */
    fun startDataSourceConnections() {
        LogUtil.d(LOG_TAG,"startDataSourceConnections")
        updateBillingClientConfig()
        localCacheBillingClient = LocalBillingDb.getInstance(application)
    }

    /**
     * Requires startDataSourceConnections to have run, because billingClient is a lateinit
     * property.
     */
    fun endDataSourceConnections() {
        billingClient.endConnection()
        LogUtil.d(LOG_TAG,"endDataSourceConnections")
    }

    /**
     * enablePendingPurchases lets PENDING purchases reach onPurchasesUpdated, and processPurchases
     * accepts them.
     */
    private fun updateBillingClientConfig() {
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        connectToPlayBillingService()
    }

    /**
     * Reads one cached row by id and opens the db on demand. The nullable result comes straight
     * from the dao.
     */
    fun getAugmentedSkuDetailsById(sku: String): AugmentedSkuDetails?{
        if (!::localCacheBillingClient.isInitialized) {
            localCacheBillingClient = LocalBillingDb.getInstance(application)
        }
        return localCacheBillingClient.skuDetailsDao().getById(sku)
    }

    private fun BillingResult.isBillingResultOk(): Boolean {
        return this.responseCode == BillingResponseCode.OK
    }

    /**
     * Becomes true once a successful details query has included the sku, and stays true for the
     * repository's lifetime because entries are never removed.
     */
    private fun isProductReady(sku: String): Boolean {
        return productDetails.containsKey(sku) && productDetails[sku] != null
    }

    /**
     * Checks the purchase JSON against its signature, using the public key read from the app
     * metadata entry encode_public_key.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        val encodedPublicKey = AppUtils.getAppMetaDataString(AppUtils.getAppContext(),"encode_public_key")
        return SignatureVerifier.verify(encodedPublicKey, purchase.originalJson, purchase.signature)
    }

    fun isBillingClientReady(): Boolean {
        return ::billingClient.isInitialized && billingClient.isReady
    }

    /**
     * Resets the reconnect counter, reports the launch outside debug builds, and picks INAPP when
     * BillingSku lists the sku as in-app, otherwise SUBS. Example: a sku missing from getInappSkus
     * is launched as a subscription. The screen opens in onLaunchFlowDetails once details are
     * resolved, and the outcome returns through onPurchasesUpdated.
     */
    fun launchBillingFlowNew(activity: Activity, sku: String) {
        retryAttempt = 0.0
        if (!NormalLibSdk.debug) {
            StatisticsManager.setStatWithInfo("billing_launch", sku)
        }
        LogUtil.d(LOG_TAG,"launchBillingFlowNew")
        val isInappSku = BillingSku.getInappSkus().contains(sku)
        val productType = if (isInappSku) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
        launchBillingFlow(sku,productType) {
            details ->  onLaunchFlowDetails(productType, this,activity,details)
        }
    }

    /**
     * Each disconnect raises retryAttempt and schedules a reconnect after 2^retryAttempt seconds,
     * so attempts 1 to 5 wait 2, 4, 8, 16 and 32 seconds. From the sixth disconnect on, nothing is
     * scheduled until launchBillingFlowNew resets the counter.
     */
    override fun onBillingServiceDisconnected() {
        LogUtil.d(LOG_TAG,"onBillingServiceDisconnected")
        retryAttempt++
        try {
            // Exponential backoff, capped at 2^6 seconds
            val duration = TimeUnit.SECONDS.toMillis(Math.pow(2.0, Math.min(6.0, retryAttempt)).toLong())
            if (retryAttempt <= 5) {
                TaskManager.execThreadPoolTaskDelay({ -> connectToPlayBillingService() }, duration)
            }
        } catch (e: Exception) {
            StatisticsManager.setStatWithInfo("billing_disconnect_expection")
        }
    }

    /**
     * Details are loaded only on OK. Each done callback launches a GlobalScope coroutine even
     * after a failed query, so storeSkuDetails then writes whatever the map already holds. The
     * result code is sent to statistics for every outcome.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                LogUtil.d(LOG_TAG,"onBillingSetupFinished successfully")
                // The in-app and subscription queries complete independently, so
                // uploadStagingOrders runs once after each of them.
                queryProductDetails(BillingSku.getInappSkus(), BillingClient.ProductType.INAPP){

                    GlobalScope.launch() {
                        onInappSetupAsync(this@BillingRepository)
                        BillingOrderManager.getInstance().uploadStagingOrders()
                    }
                }
                queryProductDetails(BillingSku.getSubsSkus(), BillingClient.ProductType.SUBS){

                    GlobalScope.launch() {
                        onSubsSetupAsync(this@BillingRepository)
                        BillingOrderManager.getInstance().uploadStagingOrders()
                    }
                }
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                LogUtil.d(LOG_TAG,billingResult.debugMessage)
            }
            else -> {
                //do nothing. Someone else will connect it through retry policy.
                LogUtil.d(LOG_TAG,billingResult.debugMessage)
            }
        }
        StatisticsManager.setStatWithInfo("connect_finished", billingResult.responseCode.toString())
    }

    /**
     * Receives the results of launched purchase flows. OK and ITEM_ALREADY_OWNED both go to
     * processPurchases as live updates, so owned skus are not reset, and a null list there is only
     * logged. USER_CANCELED reaches the listener, SERVICE_DISCONNECTED starts a reconnect, and
     * timeouts and ERROR show a toast. Other codes are only reported to statistics.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        LogUtil.i(LOG_TAG,billingResult.debugMessage)
        when (billingResult.responseCode) {
            BillingResponseCode.SERVICE_TIMEOUT -> {
                ToastUtils.showBottomShortToast(R.string.network_error)
            }
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                connectToPlayBillingService()
            }
            BillingResponseCode.OK -> {
                LogUtil.i(LOG_TAG,"onPurchasesUpdated purchases: + $purchases")
                purchases?.let { it ->
                    for (purchase in it) {
                        // Sends one statistics event per purchase, each carrying the size of the
                        // batch.
                        StatisticsManager.setStatWithInfo("purchases_success",
                            purchase.products.toString(), null, purchase.orderId,
                            "" + purchases.size, null)
                    }
                }
                processPurchases(purchases, false, true)
            }
            BillingResponseCode.USER_CANCELED ->{
                LogUtil.d(LOG_TAG,"onUserCancel")
                disburseEntitlementsListener?.onUserCancel()

            }
            BillingResponseCode.ERROR -> {
                ToastUtils.showBottomShortToast(R.string.network_error)
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                processPurchases(purchases, false, true)
            }
        }
        StatisticsManager.setStatWithInfo("purchases_updated", billingResult.responseCode.toString())
    }

    /**
     * After the in-app product details arrive: they are kept as sku records, then the owned
     * in-app purchases are restored.
     */
    private suspend fun onInappSetupAsync(repo: BillingRepository) {
        // queryPurchases suspends until the restore query returns. The consume, acknowledge and
        // reset work it starts then continues in billing callbacks and separate coroutines.
        repo.storeSkuDetails(BillingClient.ProductType.INAPP)
        repo.queryPurchases()
    }

    private fun onSubsSetupAsync(repo: BillingRepository) {
        repo.storeSkuDetails(BillingClient.ProductType.SUBS)
    }

    /**
     * Writes the loaded product details of one type to LocalBillingDb, keeping each row's
     * canPurchase (true for a new row).
     */
    private fun storeSkuDetails(productType: String) {
        val dao = LocalBillingDb.getInstance(application).skuDetailsDao()
        for (details in productDetails.values.filter { it.productType == productType }) {
            // One-time products show their formatted price. A subscription falls back to the first
            // pricing phase of its first offer, and the price is null when neither exists.
            val price = details.oneTimePurchaseOfferDetails?.formattedPrice ?: details.subscriptionOfferDetails
                ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            // Carrying over the stored canPurchase keeps an owned non-consumable's false flag when
            // details are refreshed. The last argument is always null here.
            dao.insert(AugmentedSkuDetails(dao.getById(details.productId)?.canPurchase ?: true, details.productId,
                productType, price, details.title, details.description, null))
        }
    }

    /**
     * Opens Play's purchase screen for the loaded details; a subscription takes its first offer.
     */
    private fun onLaunchFlowDetails(productType: String, repo: BillingRepository, activity: Activity,
                                    details: ProductDetails?) {
        // Null details come from a client that is not ready or from a failed lookup. In that case
        // nothing opens and no listener is told.
        if (details == null) {
            LogUtil.d(LOG_TAG, "onLaunchFlowDetails: no product details")
            return
        }
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        if (productType == BillingClient.ProductType.SUBS) {
            // If the subscription has no offers, the params are built without an offer token.
            details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        }
        // The purchase outcome arrives later through onPurchasesUpdated.
        repo.billingClient.launchBillingFlow(activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
    }

    /**
     * Runs on the IO coroutine started by disburseConsumableEntitlements, so the listener is
     * called off the main thread.
     */
    private fun disburseConsumableEntitlementsAsync(purchase: Purchase, repo: BillingRepository) {
        repo.disburseEntitlementsListener?.onDisburseEntitlements(purchase.products[0])
    }

    /**
     * A non-consumable is owned from now on: the flag under its sku id is set and its record can no
     * longer be bought.
     */
    private fun disburseNonConsumableEntitlementAsync(purchase: Purchase, repo: BillingRepository) {
        // processPurchases reads the preference flag on restore, so the same sku is not disbursed
        // twice.
        val sku = purchase.products[0]
        SharedPreferencesDataManager.getInstance().putBoolean(sku, true)
        LocalBillingDb.getInstance(repo.application).skuDetailsDao().insertOrUpdate(sku, false)
        repo.disburseEntitlementsListener?.onDisburseEntitlements(sku)
    }

    /**
     * A non-consumable that no owned purchase holds any more: not owned, and can be bought again.
     */
    private fun refreshSkuRecord(sku: String, repo: BillingRepository) {
        // Runs for every non-consumable that a restore did not find owned, including ones that
        // were never bought.
        SharedPreferencesDataManager.getInstance().putBoolean(sku, false)
        LocalBillingDb.getInstance(repo.application).skuDetailsDao().insertOrUpdate(sku, true)
    }

    companion object {
        const val LOG_TAG = "BillingRepository"

        /**
         * Volatile so that the unsynchronized read in getInstance sees an instance published by
         * another thread.
         */
        @Volatile private var INSTANCE: BillingRepository? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two threads from
         * both constructing an instance. The repository is always built on the BaseLibApp
         * instance.
         */
        fun getInstance(): BillingRepository {
            val instance = INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingRepository(BaseLibApp.getInstance()).also { INSTANCE = it }
            }
            return instance
        }

    }
}
