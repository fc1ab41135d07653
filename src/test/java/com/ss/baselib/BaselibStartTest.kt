/*
 * Robolectric tests run the baselib program through its real launch and main activities, Unity
 * calls, rating dialog and revenue tracking. They use BaselibTestKit's shared server and its
 * waitFor and statEvents helpers. Each test sets the SharedPreferencesDataManager keys it depends
 * on before acting, because prefs and SDK singletons stay alive between tests in the same process.
 * Where process-wide flags or pools would get in the way, private fields of NormalLibSdk and
 * TaskManager are reached by reflection. Results are read from server paths, stored prefs, Unity
 * messages and the events the Firebase, Facebook and Tenjin classes recorded.
 */
package com.ss.baselib

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Vibrator
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.ss.baselib.BaselibTestKit.server
import com.ss.baselib.BaselibTestKit.statEvents
import com.ss.baselib.BaselibTestKit.waitFor
import com.ss.baselib.appconfig.ActivityTracker
import com.ss.baselib.base.firebase.FirebaseRevenueManager
import com.ss.baselib.base.listener.RateDialogListener
import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.cache.StatDbHelper
import com.ss.baselib.base.stat.bean.Stat
import com.ss.baselib.base.stat.cache.receiver.NetworkChangeReceiver
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.unity.UnityBaseTool
import com.ss.baselib.base.unity.UnityTool
import com.ss.baselib.feature.dialog.rate.RateDialog
import com.ss.baselib.tenjin.TenjinTracker
import com.tenjin.android.TenjinSDK
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import com.ss.baselib.base.util.TaskManager
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The baselib program's start, launch and main screens, lifecycle, Unity calls, rating, revenue, push. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseLibApp::class)
class BaselibStartTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Only reads the property, so BaselibTestKit's server is set up before the first test
            // runs.
            BaselibTestKit.server
        }
    }

    /**
     * Both are getters, so each use asks again for the current application and prefs instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val sp get() = SharedPreferencesDataManager.getInstance()

    /**
     * setClass gives the intent an explicit component, so it builds a LaunchActivity.
     */
    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, LaunchActivity::class.java)

    /** The whole start, printed: BaseLibApp, LaunchActivity, MainActivity with the ads start at 2.5 s, then background. */
    @Test
    fun startLaunchAndMainScreenRun() {
        // App start (BaseLibApp.onCreate ran NormalLibSdk.init): GAID settled, IP location, configs, ipInfoUpdate.
        waitFor("ipInfoUpdate") { NormalLibSdk.ipInfoUpdate.value != null }
        // Both config paths must have been requested before the test goes on.
        waitFor("configs fetched") { server.requests("rest/v1/shot/new").isNotEmpty() && server.requests("rest/v1/shot/ad").isNotEmpty() }
        // Both conditions are needed: the GAID step finished and statistics allowed.
        waitFor("gaid settled") { !sp.needGetGaid() && StatisticsManager.canStat.get() }
        assertEquals("A", sp.getString("key_a_p", ""))
        assertTrue(sp.getUUID().isNotEmpty())
        assertTrue(sp.hadOpenBefore())

        // Launch: consent, then MainActivity once, and the launch screen finishes.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcherIntent()).setup()
        // Finishing is taken as the sign that consent was answered.
        waitFor("consent answered") { launch.get().isFinishing }
        val next = shadowOf(launch.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // A second read gives null, so MainActivity was started exactly once.
        assertNull(shadowOf(launch.get()).nextStartedActivity)
        launch.pause().stop().destroy()

        // Main screen over the Unity stand-in; Tenjin has attribution data for the ads start.
        sp.putString("shot_adc", "")
        // These flags and the empty campaign make the values checked later come from this run, not
        // from an earlier test's prefs.
        sp.putBoolean("is_get_tenjin_callback", false)
        sp.putBoolean("is_get_server_campaign", false)
        TenjinSDK.attribution["ad_network"] = "tiktok"
        TenjinSDK.attribution["campaign_name"] = "Spring Sale (v2)"
        // The ads start runs once per process and activities are counted per process: start afresh
        // even if another test of this sandbox opened MainActivity.
        for ((field, value) in listOf("hadInitWhenFirstActivityVisible" to false, "activityCount" to 0)) {
            // Private fields of the NormalLibSdk object, set on that object itself; a rename makes
            // getDeclaredField throw.
            NormalLibSdk::class.java.getDeclaredField(field).apply { isAccessible = true }.set(NormalLibSdk, value)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // Creating MainActivity registers the network receiver; destroying it unregisters the
        // receiver, as the check after destroy shows.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is NetworkChangeReceiver })
        assertEquals(main.get(), ActivityTracker.getInstance().currentActivity)
        assertTrue(NormalLibSdk.isForeground)
        // Moves the looper clock forward 2.5 s, so the ads start delayed by that amount runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        // Tenjin's own attribution reaches CampaignManager, then the server's attribution is stored.
        waitFor("ads start: Tenjin") { statEvents("tenjin_get_deeplink_success").any { it.body.contains("tiktok") } }
        waitFor("server attribution") { statEvents("attribution_collection").isNotEmpty() }
        // Both values are the server's attribution answer as stored in prefs.
        assertEquals("googleadwords_int", sp.getString("shot_ms", ""))
        assertEquals("stub_campaign", sp.getString("shot_adc", ""))
        TenjinTracker.sendBigoRevenue(0.5)
        // A Bigo revenue of 0.5 must be logged to Tenjin as an ad_impression event starting with
        // "ad_impression Bigo".
        assertTrue(TenjinSDK.getInstance(app, "").events.any { it.startsWith("ad_impression Bigo") })
        // Billing connects about 1 s after the ads start; the connect_finished stat is the proof.
        waitFor("billing connected after 1 s") { statEvents("connect_finished").isNotEmpty() }

        UnityTool.shareApp("come and play")
        // shareApp starts a chooser from the current activity, so the intent is read from main.
        val chooser = shadowOf(main.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        // Background: cached statistics go up in a batch.
        StatDbHelper.saveCacheState(StatDbHelper.getLogFromStat(Stat().apply { event = "cached_before_stop"; logTime = 42 }))
        main.pause().stop()
        assertFalse(NormalLibSdk.isForeground)
        // Stopping the activity sends the cache as a batch; its body must contain the cached
        // event.
        waitFor("batch on background") { server.requests("rest/v1/stat/batchCollect").any { it.body.contains("cached_before_stop") } }
        main.destroy()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is NetworkChangeReceiver })

        println("baselib run: screens LaunchActivity -> ${next.component!!.shortClassName}; Unity messages ${UnityPlayer.sentMessages}")
        println("baselib run: events sent ${server.requests("rest/v1/stat/collect").map { Regex("\"event\":\"([^\"]*)\"").find(it.body)?.groupValues?.get(1) }}")
        println("baselib run: server paths ${listOf("json", "api/intermediary/get", "rest/v1/shot/new", "rest/v1/shot/ad", "rest/v1/tenjin/attribution", "rest/v1/stat/batchCollect").associateWith { server.requests(it).size }}")
        // mPreference is private, so it is read by reflection to print every stored key in sorted
        // order.
        val prefs = SharedPreferencesDataManager::class.java.getDeclaredField("mPreference").apply { isAccessible = true }
        println("baselib run: prefs ${(prefs.get(sp) as android.content.SharedPreferences).all.toSortedMap()}")
    }

    @Test
    fun secondLauncherTapOnARunningTaskFinishesAtOnce() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, launcherIntent())
        // Not the task root, as when the task is already running: the launch screen finishes and
        // starts nothing.
        shadowOf(launch.get()).setIsTaskRoot(false)
        launch.create()
        assertTrue(launch.get().isFinishing)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(launch.get()).nextStartedActivity)
    }

    @Test
    fun staticSplashCoversUnityWhenTheMetaDataAsks() {
        // Sets the app's metadata flag in the package manager shadow before MainActivity reads it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putBoolean("ShowStaticSplashScreen", true)
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        // The Unity player is the first child of the content view.
        val unityPlayer = main.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as UnityPlayer
        // The engine's loading view and the splash over it; once the player has started (main looper), both are gone.
        assertEquals(2, unityPlayer.childCount)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, unityPlayer.childCount)
        main.destroy()
    }

    @Test
    fun unityCallsReadPrefsAndForwardEvents() {
        UnityBaseTool.setTimeZone("Asia/Tokyo")
        // 9 h = 9 × 3600 × 1000 = 32,400,000 ms, as an Int here.
        assertEquals(9 * 3600 * 1000, UnityBaseTool.getOffset(0))
        // The local timestamp is the given time plus the offset: 1000 + 32,400,000 = 32,401,000.
        assertEquals(1000L + 9 * 3600 * 1000, UnityTool.getLocalTimeStamp(1000L))
        assertTrue(UnityBaseTool.getMobileJson().contains(sp.getUUID()))

        // The start asks the server for the net time on a pool thread, which writes these keys when it answers: let it finish.
        val pool = TaskManager::class.java.getDeclaredField("sThreadPools").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        val until = System.currentTimeMillis() + 10_000
        while (pool.activeCount > 0 && System.currentTimeMillis() < until) Thread.sleep(20)
        sp.putLong("key_net_timestamp", 1_000_000L)
        sp.putLong("key_local_timestamp", System.currentTimeMillis() - 5000)
        // Net time is the stored net stamp plus the time since the local stamp: 1,000,000 + about
        // 5000 = 1,005,000, with 1000 ms of slack.
        assertTrue(UnityTool.getNetTimeStamp() in 1_005_000L..1_006_000L)

        UnityTool.vibrate()
        // A single vibrate call lasts 25 ms.
        assertEquals(25L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)

        UnityTool.fbEvent("purchase", "item", "sword")
        UnityTool.fbEvent("open", "", null)
        // Takes the last two logged events; index 1 of each holds the parameter bundle.
        val fb = AppEventsLogger.loggedEvents.takeLast(2)
        assertEquals("sword", (fb[0][1] as android.os.Bundle).getString("item"))
        // An empty key means no bundle, so the parameters are null.
        assertNull(fb[1][1])
        UnityTool.arriveLevel(7)
        // arriveLevel logs the arrive_level event with the level as an int parameter.
        assertTrue(FirebaseAnalytics.getInstance(app).events.any { it.name == "arrive_level" && it.params.getInt("level") == 7 })

        NormalLibSdk.productTool.onShotConfigUpdate()
        // A shot config update sends Unity a message whose method is isBonusShow.
        assertEquals("isBonusShow", UnityPlayer.sentMessages.last().method)
    }

    @Test
    fun ratingDialogFollowsItsRulesAndSendsTheAnswer() {
        // A plain activity that hosts the dialogs.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val answers = mutableListOf<Boolean>()
        val listener = RateDialogListener { answers.add(it) }
        sp.putBoolean("key_rate_should_show", true)
        sp.putInt("key_rate_show_times", 0)
        // The dialog may show, has been shown 0 times, and was last shown at time 0.
        sp.putLong("key_rate_pre_show_time", 0)
        // No Play Store: no dialog.
        UnityTool.showRateDialog(activity, listener)
        // Without a Play Store the answer is false and no dialog appears.
        assertEquals(listOf(false), answers)

        // With the Play Store package installed, the dialog can show.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        UnityTool.showRateDialog(activity, listener)
        val dialog = ShadowDialog.getLatestDialog() as RateDialog
        // Showing the dialog raises the show count to 1.
        assertEquals(1, sp.getInt("key_rate_show_times", 0))
        // Shown less than an hour ago: refused.
        UnityTool.showRateDialog(activity, listener)
        assertEquals(listOf(false, false), answers)
        // Two stars open the dislike dialog instead of the store.
        dialog.findViewById<android.view.View>(R.id.rate_confirm_start2)!!.performClick()
        val dislike = ShadowDialog.getLatestDialog()
        val reasons = dislike.findViewById<android.widget.LinearLayout>(R.id.lv_dislike_custom)!!
        (reasons.getChildAt(1) as android.widget.CheckBox).isChecked = true
        dislike.findViewById<android.view.View>(R.id.right_btn)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Sending the dislike answers false a third time.
        assertEquals(listOf(false, false, false), answers)
        waitFor("dislike sent") { server.requests("rest/v1/unlike_feedback").any { it.params["price_expensive"] == "true" && it.params["other"] == "false" } }

        // Resetting the last show time passes the one-hour rule again.
        sp.putLong("key_rate_pre_show_time", 0)
        UnityTool.showRateDialog(activity, listener)
        // Five stars answer true, switch the dialog off for good and open the Play Store.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.rate_confirm_start5)!!.performClick()
        assertEquals(true, answers.last())
        assertFalse(sp.getBoolean("key_rate_should_show", true))
        assertEquals("com.android.vending", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun adRevenueIsTotalledForFirebase() {
        val firebase = FirebaseAnalytics.getInstance(app)
        // Starts the cached revenue at 0.
        sp.putFloat(FirebaseRevenueManager.REVENUE_CACHE_KEY, 0f)
        val totals = { firebase.events.count { it.name == "Total_Ads_Revenue_001" } }
        val impressions = { firebase.events.count { it.name == "ad_impression" } }
        val before = totals()
        val impressionsBefore = impressions()
        FirebaseRevenueManager.trackAdRevenue("applovin", "bigo", "INTER", "unit", null, 0.004)
        // Revenue without a precision only builds up the cache: 0.004 + 0.004 = 0.008, and no
        // total event is logged.
        FirebaseRevenueManager.trackAdRevenue("admob", "admob", "INTER", "unit", null, 0.004)
        assertEquals(before, totals())
        assertEquals(0.008f, sp.getFloat(FirebaseRevenueManager.REVENUE_CACHE_KEY, 0f), 1e-6f)
        // A call with a precision logs the totals and resets the cache to 0.
        FirebaseRevenueManager.trackAdRevenue("applovin", "bigo", "INTER", "unit", "exact", 0.004)
        // logged once by the revenue manager and once by the statistics event of the same name
        assertEquals(before + 2, totals())
        assertEquals(0f, sp.getFloat(FirebaseRevenueManager.REVENUE_CACHE_KEY, 1f))
        waitFor("total revenue stat") { statEvents("Total_Ads_Revenue_001").isNotEmpty() }
        // admob impressions are not logged as ad_impression
        assertEquals(impressionsBefore + 2, impressions())
    }
}
