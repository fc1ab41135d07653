package com.ss.baselib

import android.os.Looper
import com.ss.baselib.base.netConfig.ShotConfigManager
import com.ss.baselib.base.netConfig.shot.BaseShotConfigManager
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubserver.StubServer

/**
 * One server stand-in for the baselib tests of this sandbox. The build gives the test JVM its port
 * and addresses (pom.xml: stubserver.port), because AppInfo, IpLocator and the Retrofit clients
 * read them once, whichever test starts the program first.
 */
object BaselibTestKit {
    var server: StubServer = runCatching { StubServer.start(Integer.getInteger("stubserver.port", 0)) }
        .getOrElse { StubServer.start(0) }.also {
        System.setProperty("server.base.url", it.baseUrl())
        System.setProperty("iplookup.base.url", it.baseUrl())
    }
        private set

    /** Stops the server; [restart] brings it back on the same port. */
    fun stopServer() = server.stop()

    fun restartServer() {
        server = StubServer.start(server.port())
    }

    /** Runs the main looper, its clock moving 50 ms a step, until [condition] holds; at most [timeoutMs] real ms. */
    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    /** Fetches the shot config as a new start would: a fetch that succeeded before ends the fetching of its process. */
    fun fetchShotConfigsAgain() {
        BaseShotConfigManager::class.java.getDeclaredField("isPullConfigSuccess").apply { isAccessible = true }
            .setBoolean(ShotConfigManager.getInstance(), false)
        ShotConfigManager.getInstance().getShotConfigs(true)
    }

    /** The statistics events the server got, by name. */
    fun statEvents(event: String): List<StubServer.Request> =
        server.requests("rest/v1/stat/collect").filter { it.body.contains("\"event\":\"$event\"") }
}
