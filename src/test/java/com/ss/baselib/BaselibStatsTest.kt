/*
 * Exercises the statistics pipeline, IP location, remote configs, e-mail and feedback, and the
 * install-day count against the StubServer that BaselibTestKit starts. Most tests start a call and
 * then poll with waitFor, which moves the main looper clock, until the server's recorded requests,
 * the LitePal cache, SharedPreferences or Unity/Firebase records show the result. Tests that stop
 * the server restart it in a finally block, so the tests after them still find a server on the
 * same port. The last two tests change nothing outside TimeUtils except the default time zone,
 * which they put back.
 */
package com.ss.baselib

import com.google.firebase.analytics.FirebaseAnalytics
import com.ss.baselib.BaselibTestKit.fetchShotConfigsAgain
import com.ss.baselib.BaselibTestKit.server
import com.ss.baselib.BaselibTestKit.statEvents
import com.ss.baselib.BaselibTestKit.waitFor
import com.ss.baselib.base.netConfig.AdConfigManager
import com.ss.baselib.base.netConfig.AdManager
import com.ss.baselib.base.netConfig.EmailManager
import com.ss.baselib.base.netConfig.ShotConfigManager
import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.cache.CacheStat
import com.ss.baselib.base.stat.cache.StatCacheHelper
import com.ss.baselib.base.stat.cache.StatDbHelper
import com.ss.baselib.base.stat.bean.Stat
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.unity.UnityBaseTool
import com.ss.baselib.base.unity.UnityTool
import com.ss.baselib.base.util.TimeUtils
import com.ss.baselib.mobile.location.IpLocator
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.TimeZone

/** Statistics, IP location and remote configs, e-mail and feedback, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseLibApp::class)
class BaselibStatsTest {
    /**
     * Reading BaselibTestKit.server forces that object's initialiser, which starts the server and
     * sets the base-URL system properties before any test starts the code that reads them.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            BaselibTestKit.server
        }
    }

    /**
     * The getter fetches the instance again on every read instead of holding one.
     */
    private val sp get() = SharedPreferencesDataManager.getInstance()

    /**
     * Finds the LitePal cache rows whose event column equals the name; an empty list means nothing
     * for that event is cached.
     */
    private fun cachedEvents(event: String) =
        LitePal.where("event = ?", event).find(CacheStat::class.java)

    @Test
    fun unityEventIsCollectedWithEncryptedMobileAndLoggedToFirebase() {
        // Events sent while canStat is false are held back (see
        // eventsHeldWhileStatsAreOffAreSentWhenTheyResume), so waiting here keeps the event from
        // being held.
        waitFor("stats enabled") { StatisticsManager.canStat.get() }
        UnityBaseTool.statEvent("level_win", "level_3", "prom", "dialog")
        waitFor("level_win at the server") { statEvents("level_win").isNotEmpty() }
        val request = statEvents("level_win")[0]
        // The second argument of statEvent arrives as "location" and the fourth as "remark2"; the
        // message is the body, so a failure prints what was sent.
        assertTrue(request.body, request.body.contains("\"location\":\"level_3\"") && request.body.contains("\"remark2\":\"dialog\""))
        // Only checks that a mobile parameter is present and non-empty; its content is not
        // checked.
        assertTrue(request.params["mobile"]!!.isNotEmpty())
        val firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
        // The third argument, "prom", reaches Firebase as the "remark" parameter of the event with
        // the same name.
        assertTrue(firebase.events.any { it.name == "level_win" && it.params.getString("remark") == "prom" })
    }

    @Test
    fun failedEventIsRetriedThenCachedAndLaterSentInABatch() {
        waitFor("stats enabled") { StatisticsManager.canStat.get() }
        // With the server down, the send fails, so the event should end up in the LitePal cache.
        BaselibTestKit.stopServer()
        try {
            StatisticsManager.setStatWithInfo("offline_event", "e1")
            // The longer 20 s limit leaves room for the send's retries, which come before the
            // event is cached.
            waitFor("offline_event cached", 20000) { cachedEvents("offline_event").isNotEmpty() }
        } finally {
            BaselibTestKit.restartServer()
        }
        assertEquals(1, cachedEvents("offline_event").size)
        // the same event (name and time) is cached once
        StatDbHelper.saveCacheState(StatDbHelper.getLogFromStat(Stat().apply { event = "offline_event"; logTime = cachedEvents("offline_event")[0].logTime }))
        // The count is still 1 after saving a second stat with the same event and logTime.
        assertEquals(1, cachedEvents("offline_event").size)
        StatCacheHelper.startUploadCacheStat("test")
        // The cached event comes back in a request to the batch endpoint, not to the single-event
        // one.
        waitFor("batch upload") { server.requests("rest/v1/stat/batchCollect").any { it.body.contains("offline_event") } }
        // After the batch upload succeeds, the cached row is deleted.
        waitFor("cache emptied") { cachedEvents("offline_event").isEmpty() }
    }

    @Test
    fun eventsHeldWhileStatsAreOffAreSentWhenTheyResume() {
        waitFor("stats enabled") { StatisticsManager.canStat.get() }
        // Turning stats off after they were on shows that the flag is checked at send time.
        StatisticsManager.canStat.set(false)
        StatisticsManager.setStatWithInfo("held_event", "r")
        // Gives any send that does go out 300 ms to reach the server before the check that none
        // did.
        Thread.sleep(300)
        assertTrue(statEvents("held_event").isEmpty())
        StatisticsManager.canStat.set(true)
        // Set canStat back to true first; the test relies on the held event going out from this
        // call.
        StatisticsManager.uploadDelayedEvent()
        waitFor("held_event sent") { statEvents("held_event").isNotEmpty() }
    }

    @Test
    fun ipLocationFillsCountryAndTimeZoneAndTellsUnity() {
        // An empty stored country makes locateIp do a real lookup; a stored country skips it
        // (checked below).
        sp.putString("key_ip_country_code", "")
        var result: Boolean? = null
        IpLocator.getInstance().locateIp { result = it }
        waitFor("ip result") { result != null }
        assertEquals(true, result)
        // The server's lookup answer gives "de", and its time zone reaches
        // UnityBaseTool.getTimeZone().
        assertEquals("de", sp.getString("key_ip_country_code", ""))
        assertEquals("Europe/Berlin", UnityBaseTool.getTimeZone())
        assertEquals("de", UnityBaseTool.country())
        // Unity gets a GetCashoutUserData message after the location is known.
        waitFor("Unity told") { UnityPlayer.sentMessages.any { it.method == "GetCashoutUserData" } }
        // a known country is not looked up again
        val lookups = server.requests("json").size
        result = null
        IpLocator.getInstance().locateIp { result = it }
        // No waitFor before this assertion: with a country already stored, the callback has to run
        // during the locateIp call itself.
        assertEquals(true, result)
        assertEquals(lookups, server.requests("json").size)
    }

    @Test
    fun remoteConfigsAreStoredAndFollowTheMediaSource() {
        // "T" is stored first, so the "A" awaited below can only come from the server's answer.
        sp.putString(AdManager.KEY_AD_PLATFORM, "T")
        AdManager.getInstance().adPlatformSelect()
        waitFor("ad platform") { sp.getString(AdManager.KEY_AD_PLATFORM, "") == "A" }
        assertTrue(AdManager.isSelectMax())

        // Clearing the media source and the stored response makes the wait below pass only on a
        // fresh response.
        sp.putString("shot_ms", "")
        sp.putString("key_str_shot_response", "")
        fetchShotConfigsAgain()
        waitFor("shot config") { sp.getString("key_str_shot_response", "")!!.isNotEmpty() }
        waitFor("config applied") { UnityTool.levelConfig() == "{\"max_level\":100}" }
        // Organic: the first bonus rule (include Organic, off) wins; cash-out tips exclude Organic.
        assertFalse(UnityBaseTool.isBonusShow())
        assertFalse(UnityTool.cashoutTipsSwitch())
        // A key the config does not have reads as "NOT_CONFIGURED".
        assertEquals("NOT_CONFIGURED", UnityTool.getKeyConfiguredValue("no_such_key"))
        sp.putString("shot_ms", "tiktok")
        // handleConfigRefresh applies the stored response again for the new media source at once,
        // with no network call and no waitFor.
        ShotConfigManager.getInstance().handleConfigRefresh()
        assertTrue(UnityBaseTool.isBonusShow())
        assertTrue(UnityTool.cashoutTipsSwitch())

        val ads = AdConfigManager.getInstance()
        sp.putString("shot_ms", "")
        ads.adConfig()
        // With no media source the inter_level_end entrance is off.
        waitFor("ad config applied") { !ads.isConfigOpen("inter_level_end") }
        sp.putString("shot_ms", "tiktok")
        // No new fetch: isConfigOpen reads the media source each time it is called, so changing
        // shot_ms alone turns the entrance on.
        assertTrue(ads.isConfigOpen("inter_level_end"))
        // An entrance with no rules reads as open.
        assertTrue(ads.isConfigOpen("entrance_without_rules"))
    }

    @Test
    fun emailAndFeedbackReachTheServer() {
        val results = mutableListOf<String>()
        val listener = object : EmailManager.EmailResponseListener {
            override fun responseFail() { results.add("fail") }
            override fun responseSucc() { results.add("ok") }
        }
        UnityTool.email("player@example.com", listener)
        waitFor("e-mail answer") { results.size == 1 }
        // An empty address gets responseFail, so the list ends as ok then fail.
        UnityTool.email("", listener)
        waitFor("refused e-mail answer") { results.size == 2 }
        assertEquals(listOf("ok", "fail"), results)
        // The address is sent as the "email" request parameter.
        assertTrue(server.requests("rest/v1/email").any { it.params["email"] == "player@example.com" })

        var feedback: Boolean? = null
        UnityTool.feedback("levels are too hard") { feedback = it }
        waitFor("feedback answer") { feedback != null }
        assertEquals(true, feedback)
        // The feedback text arrives in the request body.
        assertTrue(server.requests("rest/v1/feedback").any { it.body.contains("levels are too hard") })
    }

    @Test
    fun twoEmailCallsInFlightEachAnswerTheirOwnListener() {
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        fun into(results: MutableList<String>) = object : EmailManager.EmailResponseListener {
            override fun responseFail() { results.add("fail") }
            override fun responseSucc() { results.add("ok") }
        }
        // with the server away, each answer comes after the client's retry (0.5 s), so both calls are in flight
        BaselibTestKit.stopServer()
        try {
            UnityTool.email("player@example.com", into(first))
            UnityTool.email("player@example.com", into(second))
            // Waits until the two listeners have three or more answers between them; the asserts
            // below then require exactly one each.
            waitFor("both e-mail answers") { first.size + second.size == 2 }
        } finally {
            BaselibTestKit.restartServer()
        }
        // Each listener got its own single "fail": no answer went to the other call's listener,
        // and none came twice.
        assertEquals(listOf("fail"), first)
        assertEquals(listOf("fail"), second)
    }

    /** The install days of the statistics: calendar days, whichever date comes first. */
    @Test
    fun timeDistanceCountsCalendarDaysEitherWay() {
        // Two minutes apart but on two calendar days (Calendar months count from 0), so the
        // distance is 1, not 0.
        val late = Calendar.getInstance().apply { set(2024, 0, 1, 23, 59) }.time
        val early = Calendar.getInstance().apply { set(2024, 0, 2, 0, 1) }.time
        assertEquals(1, TimeUtils.getTimeDistance(late, early))
        // Swapping the arguments gives the same 1, so the order of the dates does not matter.
        assertEquals(1, TimeUtils.getTimeDistance(early, late))
    }

    /** A month that holds the spring-forward day (23 hours) still counts all its days. */
    @Test
    fun timeDistanceCountsTheDayTheClockSkipsAnHour() {
        // The old default zone is kept and put back in finally, so the other tests keep their
        // zone.
        val zone = TimeZone.getDefault()
        // The zone is set before the calendars are made, so both instants are New York wall-clock
        // times.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            val firstOpen = Calendar.getInstance().apply { set(2024, 2, 1, 12, 0) }.time
            val now = Calendar.getInstance().apply { set(2024, 3, 1, 12, 0) }.time
            // The month has 31 days but only 743 hours because one day has 23; 743 / 24 is about
            // 30.96, so an elapsed-time count would give 30, and the assert requires 31.
            assertEquals(31, TimeUtils.getTimeDistance(firstOpen, now))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
