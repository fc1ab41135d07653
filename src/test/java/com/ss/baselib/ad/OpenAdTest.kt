package com.ss.baselib.ad

import android.os.Looper
import androidx.startup.InitializationProvider
import com.ss.baselib.BaseLibApp
import com.ss.baselib.BaselibTestKit
import com.ss.baselib.BaselibTestKit.waitFor
import com.ss.baselib.MainActivity
import com.ss.baselib.ad.AdTestKit.adStats
import com.ss.baselib.ad.AdTestKit.serveMediation
import com.ss.baselib.ad.AdTestKit.startMainScreen
import com.ss.baselib.ad.admob.AdMobAdUtil
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.ad.openad.OpenAdActivity
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.unity.UnityTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.LocalDate

/** The app-open ad at the end of loading (cold start), after a return from background (hot start), and its rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseLibApp::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class OpenAdTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            BaselibTestKit.server
        }
    }

    private val sp get() = SharedPreferencesDataManager.getInstance()

    /** The Bigo (or TopOn) splash that OpenAdManager asks for runs in OpenAdActivity, which closes with it. */
    private fun showsSplash(main: ActivityController<MainActivity>, entrance: String, statisticAdType: String = "bigo_open") {
        waitFor("open ad screen started") {
            shadowOf(main.get()).peekNextStartedActivity()?.component?.className == OpenAdActivity::class.java.name
        }
        val shows = adStats("ad_show", statisticAdType).size
        val openAd = Robolectric.buildActivity(OpenAdActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        waitFor("splash shown and closed") { openAd.get().isFinishing }
        assertTrue(adStats("ad_trigger", statisticAdType).any { it.body.contains(entrance) })
        waitFor("splash show stat") { adStats("ad_show", statisticAdType).size == shows + 1 }
        openAd.pause().stop().destroy()
    }

    @Test
    fun a_coldStartThenHotStartShowTheMediatedSplash() {
        // The manifest's androidx.startup provider starts the process lifecycle (Robolectric creates providers only when asked).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.milavia.brain.game.androidx-startup")
        val main = startMainScreen()
        serveMediation("bigo_open")
        assertTrue(MediationConfigMgr.isOpenAdSwitchOn())
        waitFor("Bigo open loaded") { BigoAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true }
        UnityTool.isLoadingFinish()
        showsSplash(main, "cold_start")
        waitFor("Bigo open reloaded") { BigoAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true }

        // To the background and back: the process lifecycle brings the hot-start splash 200 ms after the return.
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        main.start().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        showsSplash(main, "hot_start")
    }

    /** AdMob's open ad goes first while it has shown fewer than 10 times today; from the 10th, the mediated one; the next day AdMob's again (last: it leaves AdMob's ad loaded). */
    @Test
    fun d_admobOpenFirstUnderItsDailyCapThenNextDay() {
        val main = startMainScreen()
        serveMediation("admob_open", "bigo_open")
        waitFor("AdMob and Bigo open loaded") {
            AdMobAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true && BigoAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true
        }
        val times = sp.getAdmobOpenAdTimes()
        UnityTool.isLoadingFinish()
        waitFor("AdMob open shown") { sp.getAdmobOpenAdTimes() == times + 1 }
        assertTrue(sp.getLong("key_open_ad_show_time", 0) > 0)
        assertTrue(adStats("ad_trigger", "admob_open").any { it.body.contains("cold_start") })
        waitFor("AdMob open reloaded") { AdMobAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true }

        while (sp.getAdmobOpenAdTimes() < 10) sp.addAdmobOpenAdTimes()
        UnityTool.isLoadingFinish()
        showsSplash(main, "cold_start")
        assertEquals(10, sp.getAdmobOpenAdTimes())

        // The next day (the count's day is past) the count starts from 0: AdMob's open ad shows and loads again.
        sp.putString("key_admob_open_ad_day", LocalDate.now().minusDays(1).toString())
        UnityTool.isLoadingFinish()
        waitFor("AdMob open shown the next day") { sp.getAdmobOpenAdTimes() == 1 }
        waitFor("AdMob open reloaded") { AdMobAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true }
    }

    /** TopOn's splash, when the mediation config turns it on, runs in OpenAdActivity too. */
    @Test
    fun c_toponSplashRunsInOpenAdActivity() {
        val main = startMainScreen()
        serveMediation("Topon_open")
        waitFor("TopOn open loaded") { com.ss.baselib.ad.topon.TopOnAdUtil.getAdTool("open")?.checkIsAdReadyNoLoad() == true }
        UnityTool.isLoadingFinish()
        showsSplash(main, "cold_start", "topon_open")
    }
}
