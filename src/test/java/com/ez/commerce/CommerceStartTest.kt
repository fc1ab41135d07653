/*
 * Robolectric tests drive the commerce program through its real launch and main activities and
 * through BridgeManager's calls, then check what a local StubServer received. The server starts
 * once per class, and its address is published in system properties before any test runs. Each
 * test acts, then polls with waitFor until server requests, prefs or SDK state show the result;
 * waitFor runs pending main-looper tasks between checks. State lives on in the process between
 * tests, so device() resets the activity bookkeeping first. Tests that point server.base.url at
 * another server restore it in a finally block.
 */
package com.ez.commerce

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import app.commerce.EzCommercePrefs
import app.config.ConfigManager
import app.country.CountryManager
import app.util.AppStatusManager
import app.util.DesUtil
import app.util.NetworkUtil
import app.util.UmpConsentManager
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.inter.EzApp
import com.ez.commerce.inter.EzLaunchActivity
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.inter.IAppStatusWithTimeListener
import com.ez.commerce.inter.IRequestAppReviewListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.unity3d.player.UnityPlayer
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import stubserver.StubServer
import java.io.File
import java.net.URLDecoder
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream

/**
 * The commerce program's start and the Unity bridge's own calls, from their real entries
 * (EzApp, EzLaunchActivity, EzMainActivity, BridgeManager) against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzApp::class)
class CommerceStartTest {
    companion object {
        /**
         * Shared by every test in the class and assigned in startServer; reading it before that
         * throws UninitializedPropertyAccessException.
         */
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Port 0 lets the system choose a free port, and baseUrl() then carries the port
            // actually bound.
            server = StubServer.start(0)
            // Both the server URL and the IP lookup URL name the same server, so one request log
            // holds both, and the tests count IP_LOOKUP requests there.
            System.setProperty("server.base.url", server.baseUrl())
            System.setProperty("iplookup.base.url", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()

        /** Drives the main looper until [done] holds (answers of the server come back on it). */
        fun waitFor(what: String, done: () -> Boolean) {
            // Each wait gets a 10-second budget; when it runs out, check throws
            // IllegalStateException with the given label, which fails the test.
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                // idle() runs tasks that background answers have posted to the main looper; the 20
                // ms sleep gives worker threads time between checks.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }

        /** The events the Sensors SDK uploaded to [server] (path "sa", gzip + Base64 in data_list), after asking it to flush. */
        fun sensorsUploads(server: StubServer): List<JSONObject> {
            // The flush is asked for before the server log is read; events not yet uploaded when
            // the log is read are not in the result.
            SensorsDataAPI.sharedInstance().flush()
            // Each "sa" request's data_list is Base64-decoded, gunzipped and parsed as a JSON
            // array, and the arrays of all requests are flattened in request order; getValue
            // throws if a request lacks data_list.
            return server.requests("sa").flatMap { r ->
                val list = JSONArray(GZIPInputStream(Base64.getDecoder().decode(r.params.getValue("data_list")).inputStream()).reader().readText())
                (0 until list.length()).map { list.getJSONObject(it) }
            }
        }
    }

    /**
     * A getter rather than a stored value, so each use returns the application Robolectric created
     * for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A device has an Android id (Robolectric's has none); the device id is made from it. The
     * activities of the tests before are gone, as in a new process.
     */
    @Before
    fun device() {
        // The same fixed value in every test, so each test derives the same device id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Without this, hashes of activities left over from earlier tests would still count as
        // started or resumed.
        AppStatusManager.getStartedActivityHashes().clear()
        AppStatusManager.getResumedActivityHashes().clear()
        // Every test starts in the foreground; the bridge test therefore sees no foreground event
        // on its first resume.
        AppStatusManager.setAppInForeground(true)
    }

    @Test
    fun startLaunchMainScreenAndConsent() {
        // app start: prefs, device report, user ids, uploads back on
        assertTrue(EzCommercePrefs.getFirstOpenTime() > 0)
        // The device report goes out off the main thread; the stored device id is waited for
        // separately afterwards.
        waitFor("device report") { server.requests(StubServer.EZ_DEVICE_REPORT).isNotEmpty() }
        waitFor("device id") { EzCommercePrefs.getMoId().isNotEmpty() }
        // Once the id is stored, the create flag must read false.
        assertFalse(EzCommercePrefs.isCreateMoId())
        // no advertising id here (no Play services): Firebase gets the device id
        waitFor("Firebase user ids") {
            // Both SDKs must carry exactly the stored device id; polled, because the ids are set
            // after asynchronous work.
            FirebaseCrashlytics.getInstance().userId == EzCommercePrefs.getMoId() &&
                FirebaseAnalytics.getInstance(app).userId == EzCommercePrefs.getMoId()
        }

        // launch: reports the cold start and hands over to the main screen
        val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // create() alone is enough, because the launch activity finishes and starts the main
        // screen during creation.
        val launchController = Robolectric.buildActivity(EzLaunchActivity::class.java, launchIntent).create()
        assertTrue(launchController.get().isFinishing)
        // nextStartedActivity removes the intent from Robolectric's queue, so a second read gives
        // the next intent or null.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(EzMainActivity::class.java.name, started.component?.className)
        // The plan field tells a cold start from a warm one; the same record type with "warm
        // start" is awaited near the end.
        waitFor("app_start record") { collected().any { it.getString("event") == "app_start" && it.optString("plan") == "cold start" } }

        // main screen: consent requested, notification permission asked with code 1001
        val mainController = Robolectric.buildActivity(EzMainActivity::class.java, started).create().start().resume()
        val main = mainController.get()
        // Runs the work posted during create, start and resume, so the permission request has been
        // made before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1001, shadowOf(main).lastRequestedPermission.requestCode)
        assertFalse(UmpConsentManager.umpCompleted)

        // the permission result shows the consent form, whose dismissal completes the start once;
        // the default ad config preloads reward and interstitial ads once MAX has started
        System.setProperty("commerce.default.ad_config",
            "{\"ad_config\":[{\"adType\":\"reward\",\"preloadSwitch\":1},{\"adType\":\"inter\",\"preloadSwitch\":1}]}")
        // The grant is made in the shadow before the callback, so code that re-checks the
        // permission sees it as granted and not only in the result array.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric does not deliver permission results by itself, so the callback is invoked
        // directly with the same request code.
        main.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UmpConsentManager.umpCompleted)
        // Both records must be present in the same snapshot of collected().
        waitFor("permission and RAM records") {
            val events = collected()
            events.any { it.getString("event") == "callback_pushment" && it.optString("remark") == "1" } &&
                events.any { it.getString("event") == "get_ram" }
        }
        assertTrue(EzCommercePrefs.isUploadMemory())
        waitFor("preloaded, no show") { BridgeManager.isAdReady("reward") && BridgeManager.isAdReady("inter") }
        // Cleared once the preload has been seen, so later tests run without this ad config.
        System.clearProperty("commerce.default.ad_config")
        // the country looked up from the main screen
        waitFor("country") { EzCommercePrefs.getBoolean("commerce_key_bool_country_confirm", false) }

        // all screens closed, the process alive: the next launch is a warm start
        launchController.destroy()
        // Only the activities are destroyed; AppStatusManager keeps its process state, and so the
        // next create counts as a warm start.
        mainController.pause().stop().destroy()
        Robolectric.buildActivity(EzLaunchActivity::class.java, launchIntent).create()
        waitFor("warm start record") { collected().any { it.getString("event") == "app_start" && it.optString("plan") == "warm start" } }

        // what the start did (the README's start command prints this)
        println("commerce start: device id ${EzCommercePrefs.getMoId()}, country ${BridgeManager.country()}, launches ${EzCommercePrefs.getLaunchCount()}")
        // Each path prints as "path xN", with N the number of requests the server logged for it.
        println("  server got: " + listOf(StubServer.EZ_DEVICE_REPORT, StubServer.EZ_RECORD_COLLECT, StubServer.EZ_USER_UPDATE, StubServer.IP_LOOKUP)
            .joinToString { "$it x${server.requests(it).size}" })
        println("  records sent: " + collected().joinToString { it.getString("event") })
        println("  consent complete: ${UmpConsentManager.umpCompleted}, Unity messages: ${UnityPlayer.sentMessages}")
    }

    @Test
    fun secondLauncherTapOnRunningTaskFinishesAtOnce() {
        val controller = Robolectric.buildActivity(EzLaunchActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        // The launch activity is marked as not the task root before create, which makes it finish
        // without starting anything.
        shadowOf(controller.get()).setIsTaskRoot(false)
        controller.create()
        assertTrue(controller.get().isFinishing)
        // Null means no intent was queued, so the main screen was never opened.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun remoteConfigIsFetchedDecryptedAndReported() {
        // Before any config has been received, the lookup returns NOT_CONFIGURED instead of a
        // value.
        assertEquals("NOT_CONFIGURED", ConfigManager.getConfigValue("level_config", false))
        // force = true makes a request even when an earlier test in this process has already
        // fetched the config.
        ConfigManager.requestConfig("test", force = true)
        waitFor("config") { BridgeManager.hadGetServerConfig() }
        assertEquals("on", BridgeManager.getConfigValue("bonus_switch"))
        assertEquals("{\"max_level\":100}", BridgeManager.getConfigValue("level_config"))
        // The bridge's notice to Unity is a message whose arg is "103"; it arrives asynchronously,
        // hence the wait.
        waitFor("Unity message") { UnityPlayer.sentMessages.any { it.arg == "103" } }
        // the request carried the device parameters, encrypted
        val mobile = server.requests(StubServer.EZ_CONFIG).last().params.getValue("mobile")
        // The mobile parameter decrypts to JSON carrying the package name; !! fails the test with
        // an NPE if decrypt returns null.
        assertEquals(app.packageName, JSONObject(DesUtil.decrypt(mobile)!!).getString("package_name"))
        // the stored config is restored on the next start
        assertTrue(EzCommercePrefs.getString("commerce_key_str_config_content", "").isNotEmpty())
    }

    @Test
    fun blankConfigAnswerIsAskedForAgainWhenTheNetworkReturns() {
        // a server that holds no config for the app answers with blank content
        val noConfig = File.createTempFile("no_commerce_config", ".json")
        // A copy of the server's config file with the commerceConfig key removed.
        noConfig.writeText(JSONObject(File("stubs/stubserver/config.json").readText()).apply { remove("commerceConfig") }.toString())
        System.setProperty("stubserver.config", noConfig.path)
        // The property is cleared in finally, so only this server reads the altered file, even if
        // its start fails.
        val blank = try { StubServer.start(0) } finally { System.clearProperty("stubserver.config") }
        // an earlier test in this sandbox may have fetched the config already
        (ConfigManager::class.java.getDeclaredField("requestSucceeded").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        System.setProperty("server.base.url", blank.baseUrl())
        try {
            ConfigManager.requestConfig("test", force = true)
            // After the blank answer, ConfigManager registers itself as a connection listener; the
            // test waits for that registration.
            waitFor("blank answer, waiting for the network") { ConfigManager in NetworkUtil.connectionListeners }
            assertFalse(BridgeManager.hadGetServerConfig())
            System.setProperty("server.base.url", server.baseUrl())
            // Passing through false first makes the second call a change to connected, not a
            // repeat of the state already held.
            NetworkUtil.updateConnected(false)
            NetworkUtil.updateConnected(true)
            waitFor("config") { BridgeManager.hadGetServerConfig() }
        } finally {
            // Restored in finally, so later tests talk to the main server even if a wait above
            // timed out.
            System.setProperty("server.base.url", server.baseUrl())
            blank.stop()
        }
    }

    @Test
    fun countryIsLookedUpOnceAndHandedOn() {
        // Counts callbacks; the wait needs exactly 1, so a second onComplete before the check
        // would make it time out.
        var completed = 0
        CountryManager.requestCountry(object : CountryManager.CountryCallback {
            override fun onComplete() { completed++ }
        })
        waitFor("country") { completed == 1 }
        assertEquals("de", BridgeManager.country())
        assertEquals("Europe/Berlin", BridgeManager.getTimeZone())
        // The lookup count is taken before confirming, to show that confirmCountry answers without
        // a new IP lookup.
        val lookups = server.requests(StubServer.IP_LOOKUP).size
        var confirmed: String? = null
        // The callback must have run by the time confirmCountry returns, since confirmed is
        // checked on the next line.
        assertTrue(CountryManager.confirmCountry(false) { confirmed = it })
        assertEquals("de", confirmed)
        assertEquals(lookups, server.requests(StubServer.IP_LOOKUP).size)
        // The country record carries the country code in its entrance field.
        waitFor("country record") { collected().any { it.getString("event") == "get_country_result" && it.optString("entrance") == "de" } }
    }

    @Test
    fun bridgeDeviceAndAppCalls() {
        waitFor("device id") { BridgeManager.mobileId().isNotEmpty() }
        // The bridge string is URL-encoded ciphertext: it is URL-decoded, then DES-decrypted, then
        // parsed as JSON.
        val mobile = JSONObject(DesUtil.decrypt(URLDecoder.decode(BridgeManager.getUrlMobileStr(), "UTF-8"))!!)
        assertEquals(BridgeManager.mobileId(), mobile.getString("mobile_id"))
        assertEquals(11, JSONObject(BridgeManager.getMobileJson()).getInt("app_version"))

        BridgeManager.setTimeZone("Asia/Tokyo")
        // At time 0, Tokyo's offset is 9 × 3,600,000 = 32,400,000 ms.
        assertEquals(9 * 3600_000L, BridgeManager.getTimeOffset(0L))
        // Tokyo has no daylight saving time, so the offset now equals the zone's raw offset.
        assertEquals(TimeZone.getTimeZone("Asia/Tokyo").rawOffset.toLong(), BridgeManager.getTimeOffset(System.currentTimeMillis()))

        BridgeManager.openGooglePlayStore()
        val store = shadowOf(app).nextStartedActivity
        // The store intent's data must name this app's package.
        assertTrue(store.data.toString().contains(app.packageName))

        BridgeManager.vibrate()
        assertTrue(shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating)

        BridgeManager.sendMessageToUnity("121")
        assertEquals("121", UnityPlayer.sentMessages.last().arg)

        // foreground / background with the time spent in the other state
        val times = ArrayList<String>()
        // Records the order of the events, not the times passed to them.
        val listener = object : IAppStatusWithTimeListener {
            override fun onAppForeground(time: Long) { times.add("fg") }
            override fun onAppBackground(time: Long) { times.add("bg") }
        }
        BridgeManager.registerAppStatusWithTimeListener(listener)
        val main = Robolectric.buildActivity(EzMainActivity::class.java).create().start().resume()
        // pause().stop() sends the app to the background and start() brings it back; the listener
        // is removed before the assert, so later tests add nothing to times.
        main.pause().stop()
        main.start()
        BridgeManager.unregisterAppStatusWithTimeListener(listener)
        // Exactly one background and one foreground event, in that order.
        assertEquals(listOf("bg", "fg"), times)

        // in-app review: the real review manager finds no Play Store here and says so
        var result: String? = null
        BridgeManager.requestAppReview(object : IRequestAppReviewListener {
            override fun onSuccess() { result = "success" }
            override fun onFail(isCancel: Boolean, code: Int, msg: String) { result = "fail $code" }
        })
        // The review callback may run off the main looper, so the result is polled rather than
        // read at once.
        waitFor("review result") { result != null }
        assertNotNull(result)
        // the main screen's country lookup ends before the next test
        waitFor("country") { EzCommercePrefs.getBoolean("commerce_key_bool_country_confirm", false) }
    }

    @Test
    fun screenRotationIsNoTripToTheBackground() {
        val seen = ArrayList<String>()
        val timed = object : IAppStatusWithTimeListener {
            override fun onAppForeground(time: Long) { seen.add("fg") }
            override fun onAppBackground(time: Long) { seen.add("bg") }
        }
        // Counts warm starts, so a recreate that counted as a warm start would show up here.
        val warm = AppStatusManager.WarmStartListener { _, _ -> seen.add("warm") }
        AppStatusManager.addTimedStatusListener(timed)
        AppStatusManager.addWarmStartListener(warm)
        try {
            // recreate() destroys the activity and creates it again, as a rotation does; the
            // listeners are removed in finally.
            Robolectric.buildActivity(Activity::class.java).setup().recreate()
        } finally {
            AppStatusManager.removeTimedStatusListener(timed)
            AppStatusManager.getWarmStartListeners().remove(warm)
        }
        // A recreate may fire no background, foreground or warm start event.
        assertEquals(emptyList<String>(), seen)
    }

    /**
     * Each collect request body is one JSON record; records are returned in the order the server
     * received them.
     */
    private fun collected(): List<JSONObject> =
        server.requests(StubServer.EZ_RECORD_COLLECT).map { JSONObject(it.body) }
}
