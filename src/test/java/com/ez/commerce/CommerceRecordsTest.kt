/*
 * Checks the program's event records against a StubServer started once per class. Before each test
 * the device gets an Android id and Wi-Fi. Server records go to collect one at a time, fall back
 * to the cache_record table when the server is out of reach, and are drained as one batch when a
 * main screen is created. Platform records wait in the pending table under "sensor" until
 * initPlatforms makes the platform ready, then replay. The last test builds a version 1 database
 * by hand and lets Room migrate it to version 3 and check it against the schema the entities
 * declare.
 */
package com.ez.commerce

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.room.Room
import app.commerce.EzCommercePrefs
import app.device.RecordMgrNew
import app.pending.PendingRecordOperation
import app.util.NetworkUtil
import com.ez.commerce.CommerceStartTest.Companion.waitFor
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.inter.EzApp
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.record.bean.CacheRecordItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import recordcache.RecordMgr
import stubserver.StubServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Event records from the Unity bridge: to the server (cached in Room, sent in batches), to the
 * analytics platform (queued in Room until it is ready), and the user level; plus the schema the
 * Room classes declare.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzApp::class)
class CommerceRecordsTest {
    /**
     * One server for the class; both URL properties are set before any test starts the program.
     */
    companion object {
        lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer.start(0)
            System.setProperty("server.base.url", server.baseUrl())
            System.setProperty("iplookup.base.url", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** A device with an Android id and Wi-Fi (Robolectric's has neither). */
    @Before
    fun device() {
        // A fixed Android id, so the program has one to read on this device.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Wi-Fi capabilities on the active network, so the program's network checks find a Wi-Fi
        // connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
    }

    /**
     * Each request body the server received on this path, parsed as JSON.
     */
    private fun events(path: String): List<JSONObject> = server.requests(path).map { JSONObject(it.body) }

    /**
     * The event names of up to 100 cached rows, read through Room while the test thread blocks.
     */
    private fun cachedEvents(): List<String> = runBlocking { EzCommerceDatabase.withDao { it.queryCaches(100) } }.map { it.event }

    @Test
    fun serverEventIsSentOrCachedThenBatchedAndHeldEventsFollowUploads() {
        waitFor("device id, uploads on") { EzCommercePrefs.getMoId().isNotEmpty() }
        // The bridge's arguments come out on the server as location "level_3" and remark "win", as
        // the asserts below show.
        BridgeManager.statEvent("level_end", "level_3", "win", "120")
        waitFor("collect") { events(StubServer.EZ_RECORD_COLLECT).any { it.optString("event") == "level_end" } }
        val sent = events(StubServer.EZ_RECORD_COLLECT).first { it.optString("event") == "level_end" }
        assertEquals("level_3", sent.getString("location"))
        assertEquals("win", sent.getString("remark"))
        assertEquals(EzCommercePrefs.getMoId(), sent.getString("mobile_id"))

        // the server is out of reach: the event is kept in cache_record
        System.setProperty("server.base.url", "http://127.0.0.1:1/")
        BridgeManager.statEvent("shop_open", "menu", "p1", "p2", "p3", "p4")
        waitFor("cached") { "shop_open" in cachedEvents() }
        System.setProperty("server.base.url", server.baseUrl())

        // the main screen drains the cache in one batch and empties it
        Robolectric.buildActivity(EzMainActivity::class.java).create()
        waitFor("batch") {
            server.requests(StubServer.EZ_RECORD_BATCH).any { it.body.contains("\"event\":\"shop_open\"") }
        }
        val batch = JSONObject(server.requests(StubServer.EZ_RECORD_BATCH).first { it.body.contains("shop_open") }.body)
        assertEquals(app.packageName, batch.getString("package_name"))
        val list = batch.getJSONArray("log_detail_list")
        // Of the six arguments, the last one, "p4", arrives as remark3 in the batch item.
        assertEquals("p4", (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("event") == "shop_open" }.getString("remark3"))
        waitFor("cache emptied") { "shop_open" !in cachedEvents() }

        // events held while uploads are off are sent once, when they are on again
        RecordMgr.setUploadEnabled(false)
        BridgeManager.statEvent("held", "a", "b", "c")
        // 300 ms without a collect for "held" shows that records wait while uploads are off.
        Thread.sleep(300)
        assertFalse(events(StubServer.EZ_RECORD_COLLECT).any { it.optString("event") == "held" })
        RecordMgr.setUploadEnabled(true)
        waitFor("held sent") { events(StubServer.EZ_RECORD_COLLECT).any { it.optString("event") == "held" } }
        // A second enable finds nothing held, so "held" is still sent only once.
        RecordMgr.setUploadEnabled(true)
        Thread.sleep(300)
        assertEquals(1, events(StubServer.EZ_RECORD_COLLECT).count { it.optString("event") == "held" })
    }

    @Test
    fun cacheThatCannotBeClearedOrWrittenIsNotResentAndDoesNotCrash() {
        waitFor("device id, uploads on") { EzCommercePrefs.getMoId().isNotEmpty() }
        // The raw SQLite handle under Room, so triggers can be added to cache_record.
        val db = EzCommerceDatabase.getDatabase().openHelper.writableDatabase
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected here instead of ending the test; the
        // old handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // the server accepts the batch, but its rows cannot be deleted: one post per drain
            runBlocking { EzCommerceDatabase.withDao { it.insertCache(CacheRecordItem().apply { event = "undeletable" }) } }
            // The trigger aborts every delete, so the row stays after the server accepts the
            // batch.
            db.execSQL("CREATE TRIGGER keep_rows BEFORE DELETE ON cache_record BEGIN SELECT RAISE(ABORT, 'kept'); END")
            fun posts() = server.requests(StubServer.EZ_RECORD_BATCH).count { it.body.contains("\"event\":\"undeletable\"") }
            Robolectric.buildActivity(EzMainActivity::class.java).create()
            waitFor("batch") { posts() > 0 }
            // Half a second later there is still one post, so the failed delete does not start
            // another send.
            Thread.sleep(500)
            assertEquals(1, posts())

            // an event that can be neither sent nor cached is dropped without a crash
            db.execSQL("CREATE TRIGGER refuse_rows BEFORE INSERT ON cache_record BEGIN SELECT RAISE(ABORT, 'full'); END")
            System.setProperty("server.base.url", "http://127.0.0.1:1/")
            BridgeManager.statEvent("uncached", "menu", "p1", "p2")
            // About a second of idling and sleeping gives the failed send and insert time to
            // happen.
            repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            System.setProperty("server.base.url", server.baseUrl())
            // Triggers are dropped so later tests can write and delete in cache_record again.
            db.execSQL("DROP TRIGGER IF EXISTS keep_rows")
            db.execSQL("DROP TRIGGER IF EXISTS refuse_rows")
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun heldRetryRecordIsSentWithoutAnotherAnalyticsLog() {
        waitFor("device id, uploads on") { EzCommercePrefs.getMoId().isNotEmpty() }
        Robolectric.buildActivity(EzMainActivity::class.java).create()
        RecordMgr.setUploadEnabled(false)
        // A retry record sent while uploads are off is held like any other.
        RecordMgr.recordEvent("resent", "a", isRetry = true)
        RecordMgr.setUploadEnabled(true)
        waitFor("held sent") { events(StubServer.EZ_RECORD_COLLECT).any { it.optString("event") == "resent" } }
        // No Firebase event of that name shows the retry did not log to analytics again.
        assertFalse(FirebaseAnalytics.getInstance(app).events.any { it.name == "resent" })
    }

    @Test
    fun platformEventWaitsInTheQueueUntilThePlatformIsReady() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val activity = Robolectric.buildActivity(EzMainActivity::class.java).create().get()
        // more than one page (100) of the queue
        for (level in 1..150) BridgeManager.statEventNew("level_up", "{\"level\":$level}")
        // Counts the "sensor" rows with status 0, the ones still waiting.
        fun pending() = runBlocking { EzCommerceDatabase.transaction { countItems("sensor", 0) } }
        waitFor("queued") { pending() >= 150 }

        val tracked = CopyOnWriteArrayList<String>()
        RecordMgrNew.initPlatforms(activity)
        SensorsDataAPI.sharedInstance().setTrackEventCallBack { name, properties ->
            tracked.add("$name ${properties.optInt("level")}")
            true
        }
        waitFor("replayed") { tracked.count { it.startsWith("level_up") } >= 150 && pending() == 0 }
        // Sorted, so the replay order is not checked, only that each level arrives once.
        assertEquals((1..150).toList(), tracked.filter { it.startsWith("level_up") }.map { it.substringAfter(' ').toInt() }.sorted())
        // the platform, once ready, records the install
        waitFor("install uploaded") { CommerceStartTest.sensorsUploads(server).any { it.optString("event") == "\$AppInstall" } }

        // once ready, events go straight to the platform; the no-platform form goes nowhere
        BridgeManager.statEventNew("shop_buy", JSONObject().put("level", 4))
        // true asks for the form that skips the platform; the checks below show it is neither
        // tracked nor queued.
        BridgeManager.statEventNew("quiet", "{\"level\":5}", true)
        waitFor("direct") { "shop_buy 4" in tracked }
        assertFalse(tracked.any { it.startsWith("quiet") })
        assertEquals(0, pending())
    }

    @Test
    fun userLevelIsStoredBucketedAndReported() {
        // The exact level is stored, while Firebase and the server get a rounded one: 357 becomes
        // 350 and 1234 becomes 1200.
        BridgeManager.setUserLevel(357)
        assertEquals(357, EzCommercePrefs.getUserLevel())
        assertEquals("350", FirebaseAnalytics.getInstance(app).userProperties["u_user_level"])
        waitFor("user update") {
            events(StubServer.EZ_USER_UPDATE).any { it.optInt("user_level") == 350 }
        }
        BridgeManager.setUserLevel(1234)
        assertEquals("1200", FirebaseAnalytics.getInstance(app).userProperties["u_user_level"])
    }

    @Test
    fun roomSchemaAndMigrationsFromVersionOne() {
        // a version 1 database: cache_record without the last two parameters
        val name = "ez_commerce_v1.db"
        app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE `cache_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` TEXT NOT NULL, `entrance` TEXT, `location` TEXT, `remark` TEXT, `remark2` TEXT, `adNetwork` TEXT, `revenue` REAL NOT NULL, `plan` TEXT, `logTime` INTEGER NOT NULL, `msg` TEXT, `installDays` INTEGER NOT NULL, `netType` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `installDaysNature` INTEGER NOT NULL)")
            // A row with every NOT NULL column filled, so the migration has data to carry.
            db.execSQL("INSERT INTO cache_record (event, revenue, logTime, installDays, netType, operationType, installDaysNature) VALUES ('old', 0.5, 1, 2, 'wifi', 0, 3)")
            // Version 1 makes Room run its migrations starting from one.
            db.version = 1
        }
        // Room validates the migrated tables against the schema the Room classes declare
        val db = Room.databaseBuilder(app, EzCommerceDatabase::class.java, name).allowMainThreadQueries().build()
        runBlocking {
            val records = db.cacheRecordDao()
            assertEquals(listOf("old"), records.queryCaches(10).map { it.event })
            records.insertCache(CacheRecordItem().apply { event = "new"; remark4 = "r4"; revenue = 1.5 })
            val rows = records.queryCaches(10)
            assertEquals("r4", rows.last().remark4)
            // queryCaches takes a row limit: with two rows, a limit of 1 returns one.
            assertEquals(1, records.queryCaches(1).size)
            records.deleteCaches(ArrayList(rows.map { it.id }))
            assertTrue(records.queryCaches(10).isEmpty())

            val items = db.pendingRecordOperationDao()
            for (i in 1..3) {
                // Three Track operations, e1 to e3, under the key "sensor".
                items.insertItem(PendingRecordOperation("sensor", 7, i, RecordMgrNew.RecordOperation.Track("e$i", JSONObject().put("n", i))))
            }
            // offset before limit, in sort order; the payload comes back decrypted
            val page = items.queryItems("sensor", 0, 1, 1)
            assertEquals("e2", (page.single().operation as RecordMgrNew.RecordOperation.Track).eventName)
            // Setting status 4 takes the item out of the status 0 count, leaving 2.
            items.updateItems(page.onEach { it.status = 4 })
            assertEquals(2, items.countItems("sensor", 0))
            items.getByKey("sensor")
            assertEquals(2, items.queryItems("sensor", 0, 0, 10).size)
            assertEquals(0, items.queryItems("sensor", 4, 0, 10).size)
        }
        // The migrations brought the file from version 1 to version 3.
        assertEquals(3, db.openHelper.readableDatabase.version)
        db.close()
    }
}
