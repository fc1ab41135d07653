package abtest

import android.Manifest
import android.os.Looper
import app.config.ConfigManager
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.inter.EzApp
import com.ez.commerce.inter.EzMainActivity
import com.sensorsdata.abtest.SensorsABTest
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
import java.time.Duration

/**
 * The bridge's A/B calls, and the fetch strategies of the self-built provider over the server config
 * (`bonus_switch` is "on" in the server stand-in's config.json). The program starts once per class loader, so this
 * class has a sandbox of its own (instrumentedPackages) in which it starts with an A/B server URL set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzApp::class, instrumentedPackages = ["abtest"])
class ABTestJobsTest {
    companion object {
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start(0)
            System.setProperty("server.base.url", server.baseUrl())
            System.setProperty("iplookup.base.url", server.baseUrl())
            System.setProperty("commerce.sensors.ab.server.url", server.baseUrl() + "ab")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("commerce.sensors.ab.server.url")
            server.stop()
        }
    }

    @Before
    fun startProgram() {
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(EzMainActivity::class.java).setup()
        waitFor { ConfigManager.getConfigValue("bonus_switch", false) == "on" }
    }

    private fun waitFor(ms: Long = 0, done: () -> Boolean = { true }) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("condition not reached", done())
    }

    private fun selfProvider() = SelfABTestProvider().apply {
        applyConfig(RuntimeEnvironment.getApplication(), CustomPropertiesConfig(JSONObject(), true))
    }

    @Test
    fun bridgeHandsTheValueToTheCallback() {
        // Sensors' A/B server (its stand-in) has the experiment.
        SensorsABTest.shareInstance().experiments["bonus_switch"] = "on"
        val got = ArrayList<String>()
        val callback = object : AbTestCallback {
            override fun onResult(value: String) {
                got += value
            }
        }
        BridgeManager.getAbTestConfigFast("bonus_switch", "off", callback)
        BridgeManager.getAbTestConfigAsync("bonus_switch", "off", callback)
        waitFor { got.size == 2 }
        assertEquals(listOf("on", "on"), got)
        assertEquals("on", BridgeManager.getAbTestConfigCache("bonus_switch", "off"))
    }

    @Test
    fun cacheAndConfiguredFastAnswerAtOnceTheRestWaitsForTheNextParse() {
        val provider = selfProvider()
        val got = ArrayList<String>()
        provider.fetchValueAsync("bonus_switch", "off", { got += "fast $it" }, FetchStrategy.FAST)
        provider.fetchValueAsync("no_such_key", "dflt", { got += "cache $it" }, FetchStrategy.CACHE)
        assertEquals(listOf("fast on", "cache dflt"), got)
        provider.fetchValueAsync("no_such_key", "dflt", { got += "queued $it" }, FetchStrategy.FAST)
        // ASYNC forces a config request and answers after its parse.
        provider.fetchValueAsync("bonus_switch", "off", { got += "async $it" }, FetchStrategy.ASYNC)
        assertEquals(2, got.size)
        waitFor { got.size == 4 }
        assertEquals(listOf("queued dflt", "async on"), got.drop(2))
    }

    @Test
    fun aQueuedLookupGetsItsDefaultByTheSoftTimeout() {
        val provider = selfProvider()
        val got = ArrayList<Int>()
        provider.fetchValueAsync("no_such_key", 7, { got += it }, FetchStrategy.FAST)
        assertTrue(got.isEmpty())
        // The 20 s timer answers it, unless a config parse (which other requests may bring) flushes it first.
        waitFor(20_500) { got.isNotEmpty() }
        assertEquals(listOf(7), got)
    }
}
