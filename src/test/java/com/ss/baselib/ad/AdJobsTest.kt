package com.ss.baselib.ad

import android.view.View
import android.view.ViewGroup
import com.anythink.core.api.ATSDK
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.ss.baselib.BaseLibApp
import com.ss.baselib.BaselibTestKit
import com.ss.baselib.BaselibTestKit.waitFor
import com.ss.baselib.ad.AdTestKit.adStats
import com.ss.baselib.ad.AdTestKit.pastRepeatGuard
import com.ss.baselib.ad.AdTestKit.serveMediation
import com.ss.baselib.ad.AdTestKit.startMainScreen
import com.ss.baselib.ad.admob.AdMobAdUtil
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.ad.topon.TopOnAdUtil
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.common.adListener.AdCloseListener
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IShowAdCallback
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.ad.mediation.MediationRegistry
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.unity.UnityTool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The ad jobs from their Unity and start entries, over the ad stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseLibApp::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AdJobsTest {
    /**
     * Reading BaselibTestKit.server starts the server and sets the base-URL properties before any
     * test opens the main screen.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            BaselibTestKit.server
        }
    }

    private val sp get() = SharedPreferencesDataManager.getInstance()

    /** A MAX reward or interstitial close reaches its caller once, even when the reloads after it find no fill. */
    @Test
    fun m_maxCloseIsHeardOnceWhenTheReloadFails() {
        startMainScreen()
        serveMediation("MAX_rewards", "MAX_inter")
        waitFor("MAX reward and inter ready") {
            ApplovinAdUtil.getAdTool("reward")?.isAdReady() == true && ApplovinAdUtil.getAdTool("inter")?.isAdReady() == true
        }
        // Loads from now on get no fill; the two ads already loaded are still shown.
        MaxAd.setFilling(false)
        try {
            val closes = mutableListOf<String>()
            // The reward close reports its count as the second value; the inter close, given
            // through the same listener type, reports 0 (see the assert below).
            ApplovinAdUtil.showAd("reward", "reward_once", RewardAdCloseListener { shown, count -> closes.add("reward $shown $count") })
            ApplovinAdUtil.showAd("inter", "inter_once", RewardAdCloseListener { shown, count -> closes.add("inter $shown $count") })
            waitFor("both closed") { closes.size >= 2 }
            // The reloads fail at once and their first retries 2 s later.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            assertEquals(listOf("reward true 1", "inter true 0"), closes)
        } finally {
            // Restored in finally so the later tests can load MAX ads even if an assert failed.
            MaxAd.setFilling(true)
        }
    }

    /** The SDKs start 2.5 s after the main screen shows; the local default config loads MAX; a server config loads what it turns on. */
    @Test
    fun a_adsStartAndFollowTheMediationConfig() {
        startMainScreen()
        // All the platform tools exist after the start, whether or not their config is on.
        assertNotNull(AdMobAdUtil.getAdTool("open"))
        assertNotNull(BigoAdUtil.getAdTool("reward"))
        assertNotNull(TopOnAdUtil.getAdTool("inter"))
        // Outside ru/br the local default has MAX reward and inter on, everything else off.
        assertTrue(MediationConfigMgr.getMediationConfig("MAX", "reward").isSwitchOn)
        assertFalse(MediationConfigMgr.getMediationConfig("Bigo", "reward").isSwitchOn)
        assertFalse(MediationConfigMgr.isOpenAdSwitchOn())
        // Waiting on the ready check ends once the MAX reward ad has loaded after the start.
        waitFor("MAX reward loaded") { ApplovinAdUtil.getAdTool("reward")?.checkIsAdReadyNoLoad() == true }
        // "mobpub_media_reward" is the statistics ad type under which the MAX reward's events are
        // recorded.
        waitFor("load stats") { adStats("ad_loaded", "mobpub_media_reward").isNotEmpty() }
        assertTrue(adStats("ad_request", "mobpub_media_reward").isNotEmpty())
        // Bigo reward is off in the default config, so it has not loaded.
        assertFalse(BigoAdUtil.getAdTool("reward")!!.checkIsAdReadyNoLoad())

        // The server turns Bigo reward and TopOn inter on: both load at once (lazy_init 0).
        serveMediation("MAX_rewards", "bigo_rewards", "Topon_inter")
        assertTrue(MediationConfigMgr.getMediationConfig("Bigo", "reward").isSwitchOn)
        waitFor("Bigo reward loaded") { BigoAdUtil.getAdTool("reward")!!.checkIsAdReadyNoLoad() }
        waitFor("TopOn inter loaded") { TopOnAdUtil.getAdTool("inter")!!.checkIsAdReadyNoLoad() }
        // MAX inter is off now because serveMediation turns on only the entries it is given.
        assertFalse(MediationConfigMgr.getMediationConfig("MAX", "inter").isSwitchOn)
    }

    /** Mediation: the ready ad with the higher revenue wins; with none ready the first switched-on platform is the default. */
    @Test
    fun b_mediationPicksTheBestReadyAd() {
        startMainScreen()
        // The revenue is set before resetErrorAndLoad, so the reloaded MAX reward ad carries
        // 0.001.
        MaxAd.setFillRevenue(0.001)
        ApplovinAdUtil.resetErrorAndLoad("reward", null)
        sg.bigo.ads.BigoAdSdk.setStandInPrice(5.0)
        serveMediation("MAX_rewards", "bigo_rewards")
        // Forces a new Bigo reward load, so the 5.0 price applies to the ad that is ready.
        BigoAdUtil.getAdTool("reward")!!.loadAdByDestroy("test")
        waitFor("both reward ads ready") {
            ApplovinAdUtil.getAdTool("reward")!!.checkIsAdReadyNoLoad() && BigoAdUtil.getAdTool("reward")!!.checkIsAdReadyNoLoad()
        }
        // Bigo pays 5.0 per thousand = 0.005 > MAX's 0.001.
        assertEquals(Pair(false, "Bigo"), MediationRegistry.selectAdPlatform("reward"))
        // 0.5 per thousand is 0.0005, now below MAX's 0.001, so MAX wins after Bigo reloads.
        sg.bigo.ads.BigoAdSdk.setStandInPrice(0.5)
        BigoAdUtil.getAdTool("reward")!!.loadAdByDestroy("test")
        waitFor("Bigo reloaded") { BigoAdUtil.getAdTool("reward")!!.checkIsAdReadyNoLoad() }
        assertEquals(Pair(false, "MAX"), MediationRegistry.selectAdPlatform("reward"))
        // Nothing of the switched-on platforms ready: the first of them is the default, else MAX.
        ATSDK.setStandInFill(false)
        serveMediation("Topon_banner")
        // Only TopOn's banner is on and it cannot fill, so the default is TopOn and the first
        // value is true.
        assertEquals(Pair(true, "TOPON"), MediationRegistry.selectAdPlatform("banner"))
        ATSDK.setStandInFill(true)
        // With every entry off, the default is MAX.
        serveMediation()
        assertEquals(Pair(true, "MAX"), MediationRegistry.selectAdPlatform("banner"))
    }

    /** A banner from Unity in a bottom container, AdMob first, else the mediated platform; refreshed every 30 s; hidden. */
    @Test
    fun c_bannerShowsRefreshesAndHides() {
        val main = startMainScreen()
        // Only AdMob's banner is on, so the AdMob banner is the one expected in the container.
        serveMediation("admob_banner")
        waitFor("AdMob banner loaded") { AdMobAdUtil.getAdTool("banner")?.checkIsAdReadyNoLoad() == true }
        UnityTool.showBannerAds(true, "banner_home")
        val content = main.get().findViewById<ViewGroup>(android.R.id.content)!!
        // The banner view is the first child of a container tagged "banner_ad_container" inside
        // the activity's content view.
        waitFor("banner shown") { content.findViewWithTag<ViewGroup>("banner_ad_container")?.getChildAt(0) is AdView }
        waitFor("banner stats") { adStats("ad_show", "admob_banner").isNotEmpty() }
        assertTrue(adStats("ad_trigger", "admob_banner").any { it.body.contains("banner_home") })
        // The refresh comes back 30 s later.
        val triggers = adStats("ad_trigger", "admob_banner").size
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        waitFor("banner refreshed") { adStats("ad_trigger", "admob_banner").size > triggers }

        UnityTool.hideBannerAds()
        // Hiding removes the tagged container itself, not just its banner view.
        waitFor("banner hidden") { content.findViewWithTag<View>("banner_ad_container") == null }
        // AdMob off, Bigo's banner on: the mediated platform shows.
        serveMediation("bigo_banner")
        waitFor("Bigo banner loaded") { BigoAdUtil.getAdTool("banner")?.checkIsAdReadyNoLoad() == true }
        UnityTool.showBannerAds(false, "banner_shop")
        waitFor("Bigo banner shown") { adStats("ad_show", "bigo_banner").isNotEmpty() }
        assertTrue(adStats("ad_trigger", "bigo_banner").any { it.body.contains("banner_shop") })
        // Auto refresh is stopped before the hide, so a refresh timer does not carry into the next
        // tests.
        UnityTool.stopBannerAutoRefresh()
        UnityTool.hideBannerAds()
    }

    /** Rewarded and interstitial ads from Unity end in the listener, the show counters, revenue and statistics. */
    @Test
    fun d_rewardAndInterFromUnity() {
        startMainScreen()
        // The revenue is set before resetErrorAndLoad, so the reward shown carries 0.002, the
        // value checked below.
        MaxAd.setFillRevenue(0.002)
        serveMediation("MAX_rewards", "admob_inter")
        ApplovinAdUtil.resetErrorAndLoad("reward", null)
        waitFor("MAX reward ready") { ApplovinAdUtil.getAdTool("reward")!!.checkIsAdReadyNoLoad() }
        val heard = mutableListOf<String>()
        val listener = object : AdEventListener {
            override fun onAdShow(adPlatform: String, adType: String, adRevenue: Double) { heard.add("show $adPlatform $adType") }
            override fun onAdClick(adPlatform: String, adType: String) {}
            override fun onAdClose(adPlatform: String, adType: String, isLoadedAndShow: Boolean) { heard.add("close $adPlatform $adType $isLoadedAndShow") }
        }
        AdUtil.addAdEventListener(listener)
        // The count can carry over from earlier tests, so the check is for one more show, not for
        // 1.
        val shows = AdUtil.getAdShowCount("reward")
        var rewardClose: Pair<Boolean, Int>? = null
        // Ensures that this show is not dropped by the 500 ms repeat guard.
        pastRepeatGuard()
        UnityTool.showRewardAD(true, "reward_level_end", RewardAdCloseListener { shown, count -> rewardClose = Pair(shown, count) })
        waitFor("reward closed") { rewardClose != null }
        // A shown reward ad closes with true and a count of 1.
        assertEquals(Pair(true, 1), rewardClose)
        assertEquals(shows + 1, AdUtil.getAdShowCount("reward"))
        assertEquals(0.002, AdUtil.getHighestRevenue("reward"), 1e-6)
        // Once closed, no reward ad is reported as showing.
        assertTrue(AdUtil.isShowingAd("reward").not())
        assertTrue(adStats("ad_trigger", "mobpub_media_reward").any { it.body.contains("reward_level_end") })
        assertTrue(adStats("ad_show", "mobpub_media_reward").isNotEmpty())
        assertTrue("show MAX reward" in heard && "close MAX reward true" in heard)
        val firebase = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events
        // The MAX impression reaches Firebase with platform "applovin" and the ad's revenue as
        // "value".
        assertTrue(firebase.any { it.name == "ad_impression" && it.params.getString("ad_platform") == "applovin" && it.params.getDouble("value") == 0.002 })

        // AdMob's interstitial pays 2500 micros = 0.0025.
        MobileAds.setStandInRevenueMicros(2500)
        waitFor("AdMob inter ready") { AdMobAdUtil.getAdTool("inter")!!.checkIsAdReadyNoLoad() }
        var interClose: Boolean? = null
        pastRepeatGuard()
        UnityTool.showFullVideoAD(true, "inter_pause", AdCloseListener { interClose = it })
        waitFor("inter closed") { interClose != null }
        assertEquals(true, interClose)
        assertTrue(adStats("ad_trigger", "admob_inter").any { it.body.contains("inter_pause") })
        waitFor("inter revenue stat") { adStats("ad_revenue", "admob_inter").isNotEmpty() }
        assertEquals(0.0025, AdUtil.getHighestRevenue("inter"), 1e-6)
        // The parameter key is not fixed here; any parameter equal to 0.0025 passes.
        assertTrue(firebase.any { e -> e.name == "Ad_Impression_Revenue" && e.params.keySet().any { e.params.get(it) == 0.0025 } })
        assertTrue("close Admob inter false" in heard)
        AdUtil.removeAdEventListener(listener)
    }

    /** Wait-then-give-up: nothing ready, the callback waits behind the loading dialog and closes unshown; an ad that loads in time is shown. */
    @Test
    fun e_waitForAnAdThenGiveUpOrShow() {
        startMainScreen()
        // Destroying AdMob's inter leaves TopOn's inter, which cannot fill, as the only candidate.
        AdMobAdUtil.getAdTool("inter")?.destroy()
        ATSDK.setStandInFill(false)
        serveMediation("Topon_inter")
        // The callback asks the show to wait up to 3000 ms for an ad, behind a loading dialog.
        val wait = object : IShowAdCallback {
            override fun needWaitAdLoad() = true
            override fun shouldShowAd() = true
            override fun shouldShowLoadingDlg() = true
            override fun getWaitTime() = 3000L
        }
        var closed: Pair<Boolean, Int>? = null
        pastRepeatGuard()
        AdUtil.showFullVideoAD("inter_wait", RewardAdCloseListener { shown, count -> closed = Pair(shown, count) }, wait)
        waitFor("loading dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Moving the clock 4 s passes the 3 s wait, so the show gives up.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        waitFor("gave up") { closed != null }
        // Given up: not shown, count 0, and the dialog is closed.
        assertEquals(Pair(false, 0), closed)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A show with nothing ready is recorded as a trigger under "default_inter".
        assertTrue(adStats("ad_trigger", "default_inter").any { it.body.contains("inter_wait") })

        // The ad fills while the timer waits: it is shown and the timer does not close it unshown.
        ATSDK.setStandInFill(true)
        closed = null
        pastRepeatGuard()
        AdUtil.showFullVideoAD("inter_wait", RewardAdCloseListener { shown, count -> closed = Pair(shown, count) }, wait)
        waitFor("shown after waiting") { closed != null }
        // Shown during the wait: true, with count 0 for an interstitial.
        assertEquals(Pair(true, 0), closed)
        assertTrue(adStats("ad_show", "topon_inter").isNotEmpty())
    }

    /** The debuggers from Unity, by name. */
    @Test
    fun f_adDebuggersOpenByName() {
        val main = startMainScreen()
        // Clearing the log keeps entries from earlier tests from passing the checks below.
        ShadowLog.clear()
        UnityTool.showAdDebugger("AdMob")
        UnityTool.showAdDebugger("TopOn")
        // The AppLovin debugger count is read before the call, since earlier tests may have
        // changed it.
        val before = AppLovinSdk.getInstance(main.get()).debuggerShown
        UnityTool.showAdDebugger("AppLovin")
        waitFor("AdMob inspector opened") { ShadowLog.getLogsForTag("MobileAds").any { it.msg == "openAdInspector" } }
        assertTrue(ShadowLog.getLogsForTag("ATSDK").any { it.msg == "showDebuggerUI" })
        assertEquals(before + 1, AppLovinSdk.getInstance(main.get()).debuggerShown)
    }

    /** A failed Bigo load retries after 2, 4, ... 64 s, then stops: seven failures in all. */
    @Test
    fun g_bigoRetriesAFailedLoadWithBackoff() {
        startMainScreen()
        sg.bigo.ads.BigoAdSdk.setStandInFill(false)
        serveMediation("bigo_inter")
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        // The retries wait 2, 4, 8, 16, 32 and 64 s, 126 s in all, so 200 s covers the first load
        // and its six retries: seven failures.
        looper.idleFor(java.time.Duration.ofSeconds(200))
        waitFor("seven failed loads") { adStats("ad_failed", "bigo_inter").size == 7 }
        // Another 200 s plus a short real sleep, for any late statistics send, show that no eighth
        // load follows.
        looper.idleFor(java.time.Duration.ofSeconds(200))
        Thread.sleep(300)
        assertEquals(7, adStats("ad_failed", "bigo_inter").size)
        sg.bigo.ads.BigoAdSdk.setStandInFill(true)
    }

    /** A shown AdMob rewarded or interstitial ad is spent: when it closes, its tool no longer reports it ready. */
    @Test
    fun h_admobShownAdIsNotReadyAtItsClose() {
        startMainScreen()
        serveMediation("admob_rewards", "admob_inter")
        val reward = AdMobAdUtil.getAdTool("reward")!!
        val inter = AdMobAdUtil.getAdTool("inter")!!
        waitFor("AdMob reward and inter ready") { reward.checkIsAdReadyNoLoad() && inter.checkIsAdReadyNoLoad() }
        var rewardReadyAtClose: Boolean? = null
        pastRepeatGuard()
        // The listener reads readiness inside the close callback, so it sees the state at close
        // time, before any later reload.
        UnityTool.showRewardAD(true, "reward_level_end", RewardAdCloseListener { _, _ -> rewardReadyAtClose = reward.checkIsAdReadyNoLoad() })
        waitFor("reward closed") { rewardReadyAtClose != null }
        assertEquals(false, rewardReadyAtClose)
        var interReadyAtClose: Boolean? = null
        pastRepeatGuard()
        UnityTool.showFullVideoAD(true, "inter_pause", AdCloseListener { interReadyAtClose = inter.checkIsAdReadyNoLoad() })
        waitFor("inter closed") { interReadyAtClose != null }
        assertEquals(false, interReadyAtClose)
    }

    /** A destroyed and reloading AdMob banner is not ready until its new view fills. */
    @Test
    fun i_admobBannerReloadedAfterDestroyIsNotReadyUntilFilled() {
        startMainScreen()
        serveMediation("admob_banner")
        val banner = AdMobAdUtil.getAdTool("banner")!!
        waitFor("AdMob banner loaded") { banner.checkIsAdReadyNoLoad() }
        // The reload destroys the old banner, so the tool reports not ready at once, before the
        // new view fills.
        banner.loadAdByDestroy("hide banner")
        assertFalse(banner.checkIsAdReadyNoLoad())
        waitFor("AdMob banner reloaded") { banner.checkIsAdReadyNoLoad() }
    }
}
