package com.ss.baselib.ad

import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.ss.baselib.BaselibTestKit.fetchShotConfigsAgain
import com.ss.baselib.BaselibTestKit.server
import com.ss.baselib.BaselibTestKit.statEvents
import com.ss.baselib.BaselibTestKit.waitFor
import com.ss.baselib.MainActivity
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.base.netConfig.ShotConfigManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** The ad tests' start: the main screen with the ads started 2.5 s after it shows, and the server's mediation config. */
object AdTestKit {
    /** Opens MainActivity afresh (the ads start runs once per process) and lets the 2.5 s ads start run. */
    fun startMainScreen(): ActivityController<MainActivity> {
        for ((field, value) in listOf("hadInitWhenFirstActivityVisible" to false, "activityCount" to 0)) {
            NormalLibSdk::class.java.getDeclaredField(field).apply { isAccessible = true }.set(NormalLibSdk, value)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        return main
    }

    /**
     * The server's shot config gets a "mediation_config" that turns on exactly [on] (server spelling, e.g.
     * "MAX_rewards", "bigo_banner"; lazy_init 0) and the program fetches it.
     */
    fun serveMediation(vararg on: String) {
        val rules = JsonArray()
        for (mediation in listOf("admob", "MAX", "bigo", "Topon")) {
            for (adType in listOf("open", "rewards", "inter", "banner")) {
                val isOn = "${mediation}_$adType" in on
                rules.add(JsonObject().apply {
                    addProperty("mediation", mediation)
                    addProperty("ad_type", adType)
                    addProperty("switch", if (isOn) "on" else "off")
                    addProperty("lazy_init", if (isOn) "0" else "-")
                })
            }
        }
        val config = StubServer::class.java.getDeclaredField("config").apply { isAccessible = true }.get(server) as JsonObject
        config.getAsJsonObject("shotConfig").add("mediation_config", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("function_module", "mediation_config")
                addProperty("action", rules.toString())
                addProperty("all_medium_activated", true)
            })
        })
        fetchShotConfigsAgain()
        waitFor("mediation config fetched") { ShotConfigManager.getInstance().mediationConfig == rules.toString() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The statistics events [event] the server got whose body names [adType] (the statistics ad type). */
    fun adStats(event: String, adType: String) = statEvents(event).filter { it.body.contains("\"$adType\"") }

    /** Waits past the 500 ms repeat guard of the show calls. */
    fun pastRepeatGuard() = Thread.sleep(600)
}
