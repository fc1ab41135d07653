/*
 * Drives the ad jobs of the started program through BridgeManager and PushInitializer, and checks
 * what reaches the show callbacks, Firebase, Adjust, the analytics platform, Unity and the
 * StubServer. Once per class, a hook keeps Adjust's packages in a list instead of sending them,
 * the server starts with an extra event rule, and system properties point the program at it.
 * Before each test a fresh EzMainActivity is built and the test waits until all four ad logics
 * exist. Tests move the main looper with waitFor and space their shows with nextClick. MaxAd
 * switches decide whether each load fills, clicks and what revenue it reports.
 */
package ads

import android.Manifest
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.ez.commerce.ad.AdCloseCallback
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.inter.EzApp
import com.ez.commerce.inter.EzMainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.unity3d.player.UnityPlayer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import android.content.Context
import com.adjust.sdk.ActivityKind
import com.adjust.sdk.ActivityPackage
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.IActivityHandler
import com.adjust.sdk.IPackageHandler
import com.adjust.sdk.SessionResponseData
import com.ez.commerce.CommerceStartTest.Companion.sensorsUploads
import app.commerce.EzCommercePrefs
import com.adjust.sdk.network.IActivityPackageSender
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.Collections
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import push.PushTokenStore
import com.google.gson.JsonParser

/**
 * The ad jobs of the Unity bridge, on the program as it starts: EzMainActivity, consent, onUmpComplete, MAX start.
 * The program's objects live once per class loader, so this class asks for a sandbox of its own (instrumentedPackages)
 * and starts the program in it with its settings: a banner config that switches the entrance "home" on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzApp::class, instrumentedPackages = ["ads"])
class CommerceAdsTest {
    /**
     * State shared by every test in the class, set up once before any test starts the program.
     */
    companion object {
        private lateinit var server: StubServer

        /** What Adjust would send to its servers, caught by Adjust's own hook for a package handler. */
        private val adjustPackages = Collections.synchronizedList(ArrayList<ActivityPackage>())
        /**
         * Kept from the handler's init so that a test can hand Adjust a server response itself
         * through launchSessionResponseTasks.
         */
        private var adjustHandler: IActivityHandler? = null

        /**
         * True when any kept package has this kind and this parameter value, e.g.
         * adjustSent(EVENT, "event_token", "tok_e"); the lock is needed because Adjust adds
         * packages from its own threads while the test reads.
         */
        private fun adjustSent(kind: ActivityKind, key: String, value: String) =
            synchronized(adjustPackages) { adjustPackages.any { it.activityKind == kind && it.parameters[key] == value } }

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Must be set before the program starts Adjust, which is why it sits in @BeforeClass;
            // only init and addPackage keep anything, and the other methods do nothing, so no
            // package is sent.
            AdjustFactory.setPackageHandler(object : IPackageHandler {
                override fun init(handler: IActivityHandler?, context: Context?, startsSending: Boolean, sender: IActivityPackageSender?) {
                    adjustHandler = handler
                }
                override fun addPackage(activityPackage: ActivityPackage) {
                    adjustPackages += activityPackage
                }
                override fun sendFirstPackage() {}
                override fun pauseSending() {}
                override fun resumeSending() {}
                override fun flush() {}
                override fun teardown() {}
            })
            // The server config of config.json, plus an Adjust event config: event_e after one first-day interstitial
            // worth at least 0.01.
            val config = JsonParser.parseString(File("stubs/stubserver/config.json").readText()).asJsonObject
            // The rule list goes in as a JSON string inside the action field of a module entry, so
            // the config carries JSON text nested within JSON.
            val eventConfig = JSONArray().put(
                JSONObject().put("event_type", "event_e").put("event_name", "first_day_inter").put("event_token", "tok_e")
                    .put("value1", "1").put("value2", "0.01")
            )
            // Added under commerceConfig, so an event_config member of that name in config.json is
            // replaced.
            config.getAsJsonObject("commerceConfig").add("event_config", JsonParser.parseString(
                JSONArray().put(JSONObject().put("function_module", "event_config").put("action", eventConfig.toString())).toString()
            ))
            // The changed config is written to a temp file that is deleted when the JVM exits; the
            // property is cleared once the server has started so it does not linger for others.
            val file = File.createTempFile("commerce-ads", ".json").apply { deleteOnExit(); writeText(config.toString()) }
            System.setProperty("stubserver.config", file.path)
            // Port 0 lets the system pick a free port; baseUrl() gives the address every property
            // and URL below uses.
            server = StubServer.start(0)
            System.clearProperty("stubserver.config")
            // Adjust's own requests (attribution, clicks, GDPR, subscriptions, purchase checks) go to the server stand-in.
            AdjustFactory.setBaseUrl(server.baseUrl())
            AdjustFactory.setGdprUrl(server.baseUrl())
            AdjustFactory.setSubscriptionUrl(server.baseUrl())
            AdjustFactory.setPurchaseVerificationUrl(server.baseUrl())
            // The program reads this banner config at start, which happens afresh in each test's
            // startProgram.
            System.setProperty("commerce.default.banner_config", BANNER_CONFIG)
            // An Adjust app token has 12 characters; Adjust refuses to start with any other.
            System.setProperty("commerce.adjust.app.token", "abcdef123456")
            // The program's own requests and its IP lookup both go to the same server, so tests
            // can read them back with server.requests.
            System.setProperty("server.base.url", server.baseUrl())
            System.setProperty("iplookup.base.url", server.baseUrl())
        }

        /**
         * Clears the two commerce properties before stopping the server.
         */
        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("commerce.default.banner_config")
            System.clearProperty("commerce.adjust.app.token")
            server.stop()
        }

        /**
         * home switched on with "1", shop off with "0"; refreshCD 30 is what the banner test finds
         * as ad_refresh_seconds "30" on the MaxAdView.
         */
        private const val BANNER_CONFIG =
            "{\"bannerswitch\":[{\"entrance\":\"home\",\"switch\":\"1\"},{\"entrance\":\"shop\",\"switch\":\"0\"}]," +
                "\"bannerrefresh\":{\"refreshCD\":30}}"
    }

    /**
     * Records each callback as a string in call order so a test can compare the whole sequence,
     * e.g. a miss followed by a show gives "close false 0", "show", "close true 0".
     */
    private class Calls : IAdShowCallback {
        val events = ArrayList<String>()
        override fun onAdShow() {
            events += "show"
        }

        override fun onAdClose(success: Boolean, code: Int) {
            events += "close $success $code"
        }

        override fun onAdClicked() {
            events += "click"
        }
    }

    /**
     * Built anew by startProgram before each test.
     */
    private lateinit var activity: EzMainActivity

    @Before
    fun startProgram() {
        // Granted before the activity is built, so the startup path finds network access and
        // notification permission already in place.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // Reset before each test, so a test that turns filling off, clicking on or raises revenue
        // does not carry that into the next.
        MaxAd.setFilling(true)
        MaxAd.setClicking(false)
        MaxAd.setFillRevenue(0.0)
        // setup() runs the activity through create, start and resume; the wait that follows lets
        // tests index adLogics by "inter", "reward", "open" and "banner".
        activity = Robolectric.buildActivity(EzMainActivity::class.java).setup().get()
        waitFor { PushInitializer.adLogics.size == 4 }
    }

    /** Runs the main looper (moving its clock on by [ms]) until [done] holds, giving work on other threads time to land. */
    private fun waitFor(ms: Long = 0, done: () -> Boolean = { true }) {
        // idleFor first moves the looper's clock on by ms and runs what falls due; the loop then
        // polls up to 500 times with 20 ms sleeps, about ten seconds of wall time, before the
        // final assert fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("condition not reached", done())
    }

    /** Past the bridge's 500 ms repeat guard (on the wall clock or on the looper's). */
    private fun nextClick() {
        // The sleep takes the wall clock past 500 ms and waitFor(600) does the same for the
        // looper's clock, so the guard passes whichever one it reads.
        Thread.sleep(510)
        waitFor(600)
    }

    /** Uses up a ready ad of this type, so that the next show has to load. */
    private fun useUp(type: String) {
        // Only a ready ad is used up; it is shown under the "use_up" placement with no callback,
        // and the looper then runs the show through.
        if (BridgeManager.isAdReady(type)) {
            nextClick()
            PushInitializer.showAd(type, "use_up", null)
            waitFor()
        }
    }

    @Test
    fun interstitialLoadsOnAMissThenShowsWithRevenueToFirebaseAndAdjust() {
        // Waits until the server's event config has reached PushTokenStore, otherwise the
        // interstitial could be shown before event_e is known.
        waitFor { runBlocking { PushTokenStore.withEventCfgListLock { list -> list.any { it.eventType == "event_e" } } } }
        // Set before useUp so the reload that follows it fills at 0.05.
        MaxAd.setFillRevenue(0.05)
        useUp("inter")
        val tracked = Collections.synchronizedList(ArrayList<String>())
        // Keeps only interstitial events; returning true lets each one still be tracked.
        SensorsDataAPI.sharedInstance().setTrackEventCallBack { name, properties ->
            if (properties.optString("ad_type") == "inter") tracked.add(name)
            true
        }
        val calls = Calls()
        nextClick()
        // No interstitial is ready after useUp, so this show closes at once with "close false 0"
        // and starts a load; the wait then lasts until that load is ready.
        BridgeManager.showInterAd("level_end", calls)
        waitFor { BridgeManager.isAdReady("inter") }
        assertEquals(listOf("close false 0"), calls.events)

        nextClick()
        // With an ad ready the show runs through to a successful close with code 0; rewarded shows
        // in later tests close with code 1.
        BridgeManager.showInterAd("level_end", calls)
        waitFor { calls.events.size == 3 }
        assertEquals(listOf("close false 0", "show", "close true 0"), calls.events)
        // The last ad_impression that carries VALUE is taken, so ad_impression events without a
        // value are skipped.
        val impression = FirebaseAnalytics.getInstance(activity).events
            .last { it.name == "ad_impression" && it.params.containsKey(FirebaseAnalytics.Param.VALUE) }
        assertEquals(0.05, impression.params.getDouble(FirebaseAnalytics.Param.VALUE), 1e-9)
        waitFor { adjustSent(ActivityKind.AD_REVENUE, "source", "applovin_max_sdk") }
        // The revenue package names the interstitial's own ad unit id, read from
        // EzCommerceSdk.data.
        val adRevenue = adjustPackages.last { it.activityKind == ActivityKind.AD_REVENUE }.parameters
        assertEquals(listOf("0.05", "USD", "AppLovin", com.ez.commerce.EzCommerceSdk.data.getAdUnitId("inter")),
            listOf(adRevenue["revenue"], adRevenue["currency"], adRevenue["ad_revenue_network"], adRevenue["ad_revenue_unit"]))
        // The key-behaviour check: the first-day interstitial meets event_e, which goes to Adjust once.
        waitFor { PushTokenStore.isEventUploaded("first_day_inter") && adjustSent(ActivityKind.EVENT, "event_token", "tok_e") }
        // Each stage went to the analytics platform through RecordMgrNew.
        waitFor { "ad_close" in tracked }
        // containsAll checks that each stage was tracked without fixing their order.
        assertTrue(tracked.toString(), tracked.containsAll(listOf("ad_trigger", "ad_unprepare", "ad_request", "ad_loaded", "ad_prepare", "ad_show")))
    }

    @Test
    fun rewardedAdGivesOneRewardAndTheCloseOnlyCallbackHearsIt() {
        val closes = ArrayList<String>()
        // A reload is started only when no rewarded ad is ready, and the test then waits for it.
        if (!BridgeManager.isAdReady("reward")) {
            PushInitializer.adLogics["reward"]!!.reloadIfNotReady()
            waitFor { BridgeManager.isAdReady("reward") }
        }
        nextClick()
        // AdCloseCallback only hears the close; a single "close true 1" shows one reward was given
        // and reported once.
        BridgeManager.showRewardAd("double_coins", object : AdCloseCallback {
            override fun onAdClose(success: Boolean, code: Int) {
                closes += "close $success $code"
            }
        })
        waitFor { closes.isNotEmpty() }
        assertEquals(listOf("close true 1"), closes)
    }

    @Test
    fun firstRewardRevenueGoesToSensorsOnce() {
        // Parses the analytics uploads the server received, keeps those of the given type and
        // returns their properties objects.
        fun properties(type: String) = sensorsUploads(server).filter { it.optString("type") == type }.map { it.getJSONObject("properties") }
        val reward = PushInitializer.adLogics["reward"]!!
        MaxAd.setFillRevenue(0.07)
        useUp("reward")
        reward.reloadIfNotReady()
        // The first rewarded load at 0.07 is sent once as the set-once profile property
        // u_first_re.
        waitFor { properties("profile_set_once").any { it.optDouble("u_first_re") == 0.07 } }
        // A later reward loads at 0.09: its ad_loaded is uploaded, the first revenue is not sent again.
        MaxAd.setFillRevenue(0.09)
        useUp("reward")
        reward.reloadIfNotReady()
        waitFor { properties("track").any { it.optString("ad_type") == "reward" && it.optDouble("revenue") == 0.09 } }
        // optDouble gives NaN for a missing key and NaN > 0 is false, so only real values are
        // left; a list of exactly 0.07 shows 0.09 was never sent as the first revenue.
        assertEquals(listOf(0.07), properties("profile_set_once").map { it.optDouble("u_first_re") }.filter { it > 0 })
    }

    @Test
    fun aSecondShowWithin500msIsClosedAtOnce() {
        nextClick()
        val first = Calls()
        val second = Calls()
        // The first show is accepted; the second comes 100 ms of looper time later and is checked
        // with no waiting, so the guard closes it on the calling thread.
        BridgeManager.showRewardAd("guard", first)
        waitFor(100)
        BridgeManager.showRewardAd("guard", second)
        assertEquals(listOf("close false 0"), second.events)
        // Allows up to five seconds of looper time for the first show to produce any event.
        waitFor(5000) { first.events.isNotEmpty() }
        assertFalse(first.events.isEmpty())
    }

    @Test
    fun rewardWaitsWithTheLoadingDialogThenGivesUp() {
        // With filling off, useUp leaves no rewarded ad and the next load cannot fill.
        MaxAd.setFilling(false)
        useUp("reward")
        nextClick()
        val calls = Calls()
        BridgeManager.showRewardAd("no_fill", calls)
        waitFor()
        // While the show waits for a load, a LoadingDialog is on screen.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoadingDialog && dialog.isShowing)
        // After four seconds of looper time nothing has been reported; within the next 1.5 seconds
        // the wait gives up with "close false 0" and the dialog is dismissed.
        waitFor(4000)
        assertTrue(calls.events.isEmpty())
        waitFor(1500) { calls.events.isNotEmpty() }
        assertEquals(listOf("close false 0"), calls.events)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun rewardWaitsWithTheLoadingDialogUntilItLoadsAndReportsTheClick() {
        // Filling is off only while the ad is used up, then back on with clicking, so the load
        // started by the show fills while the dialog waits and the shown ad is clicked.
        MaxAd.setFilling(false)
        useUp("reward")
        MaxAd.setFilling(true)
        MaxAd.setClicking(true)
        nextClick()
        val calls = Calls()
        BridgeManager.showRewardAd("slow_fill", calls)
        // One second of looper time is moved on before polling for show, click and close.
        waitFor(1000) { calls.events.size == 3 }
        // Turned off again before the asserts.
        MaxAd.setClicking(false)
        assertEquals(listOf("show", "click", "close true 1"), calls.events)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun hotOpenAdShowsAndTheBridgeTimesSinceThatShow() {
        // false marks a hot open ad; the first show misses and loads, as with the interstitial.
        useUp("open")
        nextClick()
        val calls = Calls()
        BridgeManager.showOpenAd(false, "resume", calls)
        waitFor { BridgeManager.isAdReady("open") }
        assertEquals(listOf("close false 0"), calls.events)
        nextClick()
        BridgeManager.showOpenAd(false, "resume", calls)
        waitFor { calls.events.size == 3 }
        assertEquals("close true 0", calls.events.last())
        // Thirty seconds pass only on the looper's clock, so the bridge's count since the hot show
        // follows that clock; the upper bound allows for the waits after the show.
        waitFor(30_000)
        assertTrue(BridgeManager.getTimeMillisSinceLastHotOpenAdShow() in 30_000L..30_500L)
    }

    @Test
    fun coldOpenAdTellsUnityWhenItHasLoaded() {
        // Filling is off only while using up, so the open ad is empty and the cold show below has
        // to load.
        MaxAd.setFilling(false)
        useUp("open")
        MaxAd.setFilling(true)
        // The main screen made anew, as on a cold start, marks the open ad as the cold one.
        Robolectric.buildActivity(EzMainActivity::class.java).setup()
        // Cleared so that only messages sent after the new main screen count.
        UnityPlayer.sentMessages.clear()
        nextClick()
        val calls = Calls()
        BridgeManager.showOpenAd(true, "cold", calls)
        waitFor { BridgeManager.isAdReady("open") }
        assertEquals(listOf("close false 0"), calls.events)
        // Once the cold load is ready, Unity gets exactly one message with this argument.
        assertEquals(1, UnityPlayer.sentMessages.count { it.arg == "121" })
    }

    @Test
    fun bannerShowsInOneContainerAtTheBottomForSwitchedOnEntrancesAndHides() {
        val banner = PushInitializer.adLogics["banner"]!!
        // The banner logic allows "home" only after the banner config has been read.
        waitFor { banner.canShow("home") }
        nextClick()
        val calls = Calls()
        BridgeManager.showBannerAds("home", calls)
        // The first show finds no banner: it closes and loads one.
        waitFor { calls.events.isNotEmpty() && BridgeManager.isAdReady("banner") }
        assertEquals(listOf("close false 0"), calls.events)
        nextClick()
        BridgeManager.showBannerAds("home", calls)
        // The banner container is found by its tag under the activity's content view.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        waitFor { content.findViewWithTag<FrameLayout>("commerce_banner_ad_container")?.childCount == 1 }
        val container = content.findViewWithTag<FrameLayout>("commerce_banner_ad_container")
        assertEquals(Gravity.BOTTOM, (container.layoutParams as FrameLayout.LayoutParams).gravity)
        val adView = container.getChildAt(0) as MaxAdView
        assertEquals("30", adView.extraParameters["ad_refresh_seconds"])
        assertTrue(adView.autoRefresh)

        nextClick()
        val shop = Calls()
        // shop is switched off, so its show closes at once and the container is emptied but kept:
        // the same instance stays under content.
        BridgeManager.showBannerAds("shop", shop)
        waitFor { shop.events.isNotEmpty() }
        assertEquals(listOf("close false 0"), shop.events)
        assertEquals(0, container.childCount)
        assertSame(container, content.findViewWithTag<FrameLayout>("commerce_banner_ad_container"))

        nextClick()
        BridgeManager.showBannerAds("home", calls)
        waitFor { container.childCount == 1 }
        // Hiding removes the banner view and turns its auto refresh off.
        BridgeManager.hideBannerAds()
        waitFor()
        assertEquals(0, container.childCount)
        assertFalse(adView.autoRefresh)
    }

    @Test
    fun adjustStartsWithConsentAndTracksTheBridgesEventsAndThePushToken() {
        // Started from onUmpComplete with the app token: it waits for its Adjust id in the foreground.
        assertNotNull(PushTokenStore.lifecycleListener)
        // With an event token the event is marked uploaded; with a null token nothing is marked.
        BridgeManager.trackEvent(eventName = "level_10", eventToken = "tok_level")
        assertTrue(PushTokenStore.isEventUploaded("level_10"))
        BridgeManager.trackEvent("no_token", null)
        assertFalse(PushTokenStore.isEventUploaded("no_token"))
        waitFor { adjustSent(ActivityKind.EVENT, "event_token", "tok_level") }
        // Firebase's push token, which AnalyticsManager handed on before Adjust started: it goes with the first session.
        val token = FirebaseMessaging.getInstance().token.result
        waitFor { adjustSent(ActivityKind.SESSION, "push_token", token) }
    }

    @Test
    fun adjustAdIdGoesWithTheInstallationIdMatch() {
        // Adjust's server answers the first session with an ad id (through Adjust's own handler).
        waitFor { adjustPackages.any { it.activityKind == ActivityKind.SESSION } }
        val session = adjustPackages.first { it.activityKind == ActivityKind.SESSION }
        // The session answer is handed to Adjust's handler with an ad id, as if it came from
        // Adjust's server.
        adjustHandler!!.launchSessionResponseTasks(SessionResponseData(session).apply { adid = "adid_42" })
        // The ad id then goes out in the body of a record collect request.
        waitFor { server.requests(StubServer.EZ_RECORD_COLLECT).any { "adid_42" in it.body } }
        // This start's installation id match went out before the ad id came; as after a failed upload,
        // the next start sends it again.
        EzCommercePrefs.setBoolean("commerce_key_upload_app_instance_id_success", false)
        // A new main screen repeats the startup, and its match request carries both the instance
        // id and the ad id.
        Robolectric.buildActivity(EzMainActivity::class.java).setup()
        waitFor {
            server.requests(StubServer.EZ_ADJUST_MATCH).any { it.params["app_instance_id"] != null && it.params["ad_id"] == "adid_42" }
        }
    }

    @Test
    fun aFailedAdIdUploadIsSentAgainAfterTheNextDelay() {
        // The success flag is reset and the in-progress state cleared, so scheduleAdIdUpload
        // starts a fresh upload.
        EzCommercePrefs.setBoolean("commerce_key_upload_ad_id_success", false)
        PushTokenStore.clearUploading()
        // The commerce server cannot be reached for the first upload.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("server.base.url", "http://127.0.0.1:$closedPort")
        try {
            PushTokenStore.scheduleAdIdUpload("adid_retry")
            // The finally block restores the server URL even when the wait fails.
            waitFor(15_000) { !PushTokenStore.uploading }
        } finally {
            System.setProperty("server.base.url", server.baseUrl())
        }
        // Up to sixty seconds of looper time, past the retry delay, for the upload to reach the
        // server.
        waitFor(60_000) { server.requests(StubServer.EZ_ADJUST_MATCH).any { it.params["ad_id"] == "adid_retry" } }
    }

    @Test
    fun theUmpCloseFlagIsTheConsentToPurposeOne() {
        // The default preferences file of the package, where these IABTCF keys are read from.
        val prefs = activity.getSharedPreferences(activity.packageName + "_preferences", Context.MODE_PRIVATE)
        // The two strings differ in their first character, and only that character decides the
        // answer.
        prefs.edit().putString("IABTCF_PurposeConsents", "11111111110").commit()
        assertTrue(app.util.UmpConsentManager.hasPurposeConsent(activity))
        prefs.edit().putString("IABTCF_PurposeConsents", "01111111111").commit()
        assertFalse(app.util.UmpConsentManager.hasPurposeConsent(activity))
    }

    @Test
    fun debuggerOpensOnlyInADebugBuild() {
        val sdk = AppLovinSdk.getInstance(activity)
        val before = sdk.debuggerShown
        // A non-debug build: the bridge call leaves the debugger count unchanged, while
        // PushInitializer.showDebugger raises it by one at once.
        assertFalse(com.ez.commerce.EzCommerceSdk.debug)
        BridgeManager.showAdDebugger("test")
        waitFor()
        assertEquals(before, sdk.debuggerShown)
        PushInitializer.showDebugger()
        assertEquals(before + 1, sdk.debuggerShown)
    }
}
