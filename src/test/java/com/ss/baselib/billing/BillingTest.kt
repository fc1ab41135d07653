/*
 * Drives the baselib billing flow end to end under Robolectric. MainActivity starts the game, the
 * billing repository connects a second later, and most tests then swap the repository's client for
 * TestPlayStore to buy, own, verify and upload purchases. Results are read from messages sent to
 * UnityPlayer, shared preferences, the Room sku records and requests reaching BaselibTestKit's
 * server. Singletons are cleared before each test so no test sees another's application or data,
 * and Room reads run on a worker thread because the test itself runs on the main one.
 */
package com.ss.baselib.billing

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.ss.baselib.BaseLibApp
import com.ss.baselib.BaselibTestKit
import com.ss.baselib.BaselibTestKit.waitFor
import com.ss.baselib.MainActivity
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.R
import com.ss.baselib.base.billingrepo.localdb.AugmentedSkuDetails
import com.ss.baselib.base.billingrepo.localdb.LocalBillingDb
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.unity.UnityTool
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Purchases, ownership, order upload and the local sku records. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseLibApp::class)
class BillingTest {
    /**
     * These are getters rather than stored values, so each use reads the application and
     * singletons of the current test after freshBilling has cleared the old ones.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = SharedPreferencesDataManager.getInstance()
    private val dao get() = LocalBillingDb.getInstance(app).skuDetailsDao()
    /**
     * A bare OK result that tests feed to the repository for a successful purchase update.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    @Before
    fun freshBilling() {
        // These singletons keep the application of the test that made them; each test gets its own.
        clearStatic(SharedPreferencesDataManager::class.java, "sInstance")
        clearStatic(BillingRepository::class.java, "INSTANCE")
        clearStatic(LocalBillingDb::class.java, "INSTANCE")
        // Without this, messages recorded by earlier tests would show up in unityMessages.
        UnityPlayer.sentMessages.clear()
    }

    /**
     * Writes null to the named static field through reflection, and a wrong name throws
     * NoSuchFieldException.
     */
    private fun clearStatic(type: Class<*>, name: String) =
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)

    /** The game as it starts: MainActivity, whose billing connects one second later. */
    private fun startGame() = Robolectric.buildActivity(MainActivity::class.java).setup().also { oneSecondLater() }

    private fun oneSecondLater() {
        // Runs the main looper's delayed work for one second, then polls until the repository has
        // a disburseEntitlementsListener, which the tests take as the sign that billing has set
        // itself up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor("billing connected") { BillingRepository.getInstance().disburseEntitlementsListener != null }
    }

    /** Room refuses the main thread, which is the test's own. */
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    /** Test code only: a store that answers OK stands in for Play, and the app holds the test key. */
    private fun payingStore(vararg owned: com.android.billingclient.api.Purchase): TestPlayStore {
        // Puts the test public key into the manifest meta-data encode_public_key, so purchases
        // signed with TestPlayStore.keys pass the app's check and those signed with another key
        // are refused.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.putString("encode_public_key", TestPlayStore.publicKeyBase64)
        val store = TestPlayStore(listOf(
            TestPlayStore.product("remove_ads", BillingClient.ProductType.INAPP),
            TestPlayStore.product("coins_pack", BillingClient.ProductType.INAPP),
            TestPlayStore.product("vip_weekly", BillingClient.ProductType.SUBS)), owned.toList())
        val repo = BillingRepository.getInstance()
        // The client is swapped by reflection once the repository exists, and startConnection,
        // with the repository as listener, then reports an OK setup at once.
        BillingRepository::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(repo, store)
        store.startConnection(repo)
        return store
    }

    /**
     * Keeps only the argument of each message whose method matches, in send order.
     */
    private fun unityMessages(method: String) = UnityPlayer.sentMessages.filter { it.method == method }.map { it.arg }

    @Test
    fun mainActivityConnectsBillingAfterASecondAndStaysUnpaid() {
        val game = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Before the one-second delay has passed, nothing has set the listener.
        assertNull(BillingRepository.getInstance().disburseEntitlementsListener)
        oneSecondLater()
        val repo = BillingRepository.getInstance()
        // Play billing is unavailable here: the client was built and asked, and is not ready.
        assertFalse(repo.isBillingClientReady())
        // A cancel from the listener reaches Unity as onUserCancel with an empty argument.
        repo.disburseEntitlementsListener!!.onUserCancel()
        assertEquals(listOf(""), unityMessages("onUserCancel"))
        game.destroy() // a client that never connected is left alone
    }

    @Test
    fun unityBuysThroughTheStoreAndHearsOfGrantAndCancelOrANotReadyToast() {
        val controller = startGame()
        val game = controller.get()
        UnityTool.launchBillingFlow("coins_pack")
        // While the real client is not ready, a purchase request only shows the network-error
        // toast.
        waitFor("not-ready toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.network_error) }

        val store = payingStore()
        UnityTool.launchBillingFlow("coins_pack")
        // The launch must come from the running game activity, and only once.
        waitFor("purchase screen") { store.launched == listOf(game) }
        val repo = BillingRepository.getInstance()
        // A USER_CANCELED update with no purchases becomes exactly one onUserCancel message.
        repo.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        assertEquals(listOf(""), unityMessages("onUserCancel"))
        repo.onPurchasesUpdated(ok, mutableListOf(TestPlayStore.purchase("coins_pack", "GPA.coins")))
        waitFor("coins granted to Unity") { unityMessages("onDisburseEntitlements") == listOf("coins_pack") }
        // The consumable is consumed by its token, token-GPA.coins, which TestPlayStore.purchase
        // builds from the order id.
        assertEquals(listOf("token-GPA.coins"), store.consumed)
        assertFalse("a consumable is not kept as owned", UnityTool.isSkuOwn("coins_pack"))
        controller.destroy()
        assertTrue("a connected store is left on destroy", store.ended)
    }

    @Test
    fun verifiedPurchaseIsAcknowledgedOwnedAndItsOrderUploaded() {
        startGame()
        assertFalse(UnityTool.isSkuOwn("remove_ads"))
        // The owned purchase is returned by the store's purchase query, so it is granted without
        // any launch.
        val store = payingStore(TestPlayStore.purchase("remove_ads", "GPA.ads"))
        waitFor("remove_ads granted") { unityMessages("onDisburseEntitlements") == listOf("remove_ads") }
        assertEquals(listOf("token-GPA.ads"), store.acknowledged)
        assertTrue(UnityTool.isSkuOwn("remove_ads"))
        // Room is read through offMain, and the record turns canPurchase false once ownership is
        // stored.
        waitFor("record no longer buyable") { offMain { dao.getById("remove_ads") }?.canPurchase == false }
        waitFor("order at the server") {
            BaselibTestKit.server.requests("rest/v1/mobile_order_new/google").any { it.body.contains("\"order_id\":\"GPA.ads\"") }
        }
        // An empty JSON array in key_staging_order means the uploaded order has left the stage.
        waitFor("order unstaged after upload") { sp.getString("key_staging_order", "") == "[]" }
    }

    @Test
    fun purchaseSignedWithAnotherKeyIsRefused() {
        startGame()
        // A fresh 2048-bit RSA pair, whose public half is not the one in the manifest.
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val store = payingStore(TestPlayStore.purchase("remove_ads", "GPA.forged", otherKey))
        // The not-owned non-consumable is released once the query is handled.
        waitFor("query handled") { sp.getBoolean("remove_ads", true) == false }
        // A refused purchase is not acknowledged, not owned, not granted and not staged for
        // upload.
        assertTrue(store.acknowledged.isEmpty())
        assertFalse(UnityTool.isSkuOwn("remove_ads"))
        assertTrue(unityMessages("onDisburseEntitlements").isEmpty())
        assertFalse(sp.getString("key_staging_order", "").contains("GPA.forged"))
    }

    @Test
    fun stagedOrdersAreRetriedAndOnlyAcceptedOnesLeaveTheStage() {
        // Two staged orders: the first carries an order_id and the second has none, and the test
        // expects only the first to be accepted and removed.
        sp.putString("key_staging_order",
            """[{"sku":"remove_ads","order_id":"GPA.retry","log_time":1,"order_type":2,"purchase_token":"t1"},""" +
                """{"sku":"coins_pack","log_time":2,"order_type":2,"purchase_token":"t2"}]""")
        // Triggers the retry of staged orders directly, without starting the game.
        NormalLibSdk.productTool.onBuyUserInfoUpdate()
        waitFor("accepted order unstaged") { !sp.getString("key_staging_order", "").contains("GPA.retry") }
        assertTrue(BaselibTestKit.server.requests("rest/v1/mobile_order_new/google").any { it.body.contains("GPA.retry") })
        assertTrue("the refused order stays for the next retry", sp.getString("key_staging_order", "").contains("t2"))
    }

    @Test
    fun skuRecordsAreKeptInLocalBillingDb() {
        startGame()
        payingStore()
        val repo = BillingRepository.getInstance()
        waitFor("in-app records") { offMain { dao.getInappSkuDetails() }.size == 2 }
        // Only the two in-app products count here, and the subscription is checked apart through
        // the subscription LiveData.
        assertEquals(setOf("remove_ads", "coins_pack"), offMain { repo.inappSkuDetailsList }.map { it.sku }.toSet())
        // The formatted price $0.99 and the title and description built by TestPlayStore.product
        // reach the record, and its last field is null.
        assertEquals(AugmentedSkuDetails(true, "remove_ads", "inapp", "$0.99", "remove_ads title", "remove_ads description", null),
            offMain { repo.getAugmentedSkuDetailsById("remove_ads") })
        var subs: List<AugmentedSkuDetails>? = null
        // observeForever is called on the main thread, which the test runs on, and subs holds the
        // latest list delivered.
        repo.subsSkuDetailsListLiveData.observeForever { subs = it }
        waitFor("subscription records") { subs?.map { it.sku } == listOf("vip_weekly") }
        // A change of ownership only flips canPurchase; the stored details stay.
        val owned = offMain { dao.insertOrUpdate("coins_pack", false); dao.getById("coins_pack")!! }
        assertEquals("$0.99", owned.price)
        assertFalse(owned.canPurchase)
    }
}
