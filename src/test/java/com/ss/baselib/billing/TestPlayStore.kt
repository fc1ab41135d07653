/*
 * Replaces Play's BillingClient with an in-process store that is always ready and answers every
 * call it supports at once, on the caller's thread, with OK. Products and owned purchases come
 * from the constructor, and launches, acknowledgements, consumptions and endConnection are
 * recorded in public fields that the tests read. The companion builds ProductDetails from JSON and
 * signs Purchase JSON with one lazily created RSA pair, whose public key the tests install as the
 * app's encode_public_key. Any other call throws.
 */
package com.ss.baselib.billing

import android.app.Activity
import com.android.billingclient.api.*
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/**
 * For the tests only: a Play store that is connected and answers OK, with the products and owned
 * purchases a test gives it, and a key pair whose purchases the test signs. Runs stay unpaid: this
 * class lies among the tests alone.
 */
class TestPlayStore(private val products: List<ProductDetails>, private val owned: List<Purchase> = emptyList()) : BillingClient() {
    /**
     * Activities passed to launchBillingFlow, in call order.
     */
    val launched = mutableListOf<Activity>()
    /**
     * Purchase tokens in call order, here of acknowledged purchases and below of consumed ones.
     */
    val acknowledged = mutableListOf<String>()
    val consumed = mutableListOf<String>()
    var ended = false

    private val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    /**
     * Setup finishes synchronously with OK, before startConnection returns.
     */
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(ok)
    override fun endConnection() {
        ended = true
    }
    /**
     * Ignores the params, so every query receives all products, in-app and subscription alike, as
     * a fresh mutable list.
     */
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(ok, products.toMutableList())
    /**
     * Likewise ignores the product type asked for and returns every owned purchase.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, owned)
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { launched.add(activity) }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged.add(params.purchaseToken)
        listener.onAcknowledgePurchaseResponse(ok)
    }
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        consumed.add(params.purchaseToken)
        // Echoes the consumed token back to the listener along with the OK result.
        listener.onConsumeResponse(ok, params.purchaseToken)
    }

    override fun isFeatureSupported(feature: String) = ok
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unused()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unused()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unused()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unused()

    /**
     * The Nothing return type lets each unsupported override compile whatever result it declares.
     */
    private fun unused(): Nothing = throw UnsupportedOperationException("not called by the app")

    companion object {
        // Generated on first use and reused afterwards, so the key placed in the manifest and the
        // key signing purchases belong to the same pair.
        val keys: KeyPair by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair() }

        /** The public key as the manifest's encode_public_key would hold it. */
        val publicKeyBase64: String get() = Base64.getEncoder().encodeToString(keys.public.encoded)

        fun product(id: String, type: String): ProductDetails {
            // In-app products get a one-time offer of 990000 micros, shown as $0.99 in USD, and
            // any other type gets a weekly base plan of 1990000 micros, shown as $1.99 with
            // billing period P1W.
            val offer = if (type == BillingClient.ProductType.INAPP)
                """"oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"$0.99"}"""
            else """"subscriptionOfferDetails":[{"basePlanId":"weekly","offerIdToken":"offer-$id","pricingPhases":[{"priceAmountMicros":1990000,"priceCurrencyCode":"USD","formattedPrice":"$1.99","billingPeriod":"P1W","recurrenceMode":1}],"offerTags":[]}]"""
            val json = """{"productId":"$id","type":"$type","title":"$id title","name":"$id","description":"$id description",$offer}"""
            // ProductDetails is built through its non-public String constructor, opened by
            // reflection, from the JSON above.
            return ProductDetails::class.java.getDeclaredConstructor(String::class.java)
                .apply { isAccessible = true }.newInstance(json)
        }

        /** A purchase of [sku]; signed with the test key unless [signedBy] is another key pair. */
        fun purchase(sku: String, orderId: String, signedBy: KeyPair = keys): Purchase {
            // The token is token- followed by the order id, which the tests match against
            // acknowledged and consumed, and the purchase starts unacknowledged.
            val json = """{"orderId":"$orderId","packageName":"com.milavia.brain.game","productId":"$sku","purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"token-$orderId","acknowledged":false}"""
            // Signs the exact JSON bytes with SHA1withRSA and Base64-encodes the result, so only
            // the matching public key verifies it.
            val signature = Signature.getInstance("SHA1withRSA").run {
                initSign(signedBy.private)
                update(json.toByteArray())
                Base64.getEncoder().encodeToString(sign())
            }
            return Purchase(json, signature)
        }
    }
}
