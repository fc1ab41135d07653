/*
 * Routes analytics events from app code to the trackers held in `platforms`; today that is one
 * SensorsTracker under the name "sensor". Public track and update methods build an Event, usually
 * with a JSONObject of properties, and hand it to enqueueEvent with a list of platform names. A
 * tracker that is already identified gets the event at once through dispatchEvent. Otherwise the
 * event is written to RecordOperationCacheMgr on an IO coroutine. initPlatforms initializes each
 * tracker, and its completion callback sets user ids and calls startPlatformJob, which keeps at
 * most one active drain per platform replaying stored events in pages of 100.
 */
package app.pending

import android.app.Activity
import android.content.Intent
import android.util.ArrayMap
import app.consent.LogUtil
import app.consent.MemoryUtil
import app.outline.DoubleOutline
import app.prefs.EzPreferences
import record.RecordMgr
import app.sensors.SensorsTracker
import com.ez.commerce.EzCommerceSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide singleton: its maps and job fields are read from callers' threads and from IO
 * coroutines.
 */
object RecordManager {

    /**
     * Each subclass passes a fixed typeId to the base; the values (0–4 and 11–13) differ for every
     * subclass.
     */
    sealed class Event(val typeId: Int) {
        data class UpdateThirdPartyId(val thirdPartyId: String) : Event(2)
        data class UpdateCountry(val country: String) : Event(1)

        data class UpdateFirstRewardAdRevenue(val revenue: Double) : Event(3)
        data class UpdatePushPermission(val isGranted: Boolean) : Event(4)
        data class ProfileSetOnce(val properties: JSONObject) : Event(11)
        data class ProfileSet(val properties: JSONObject) : Event(12)
        data class Track(val eventName: String, val properties: JSONObject?) : Event(13)
        data class UpdateUserId(val moId: String, val gaId: String) : Event(0)
    }

    /**
     * Null until the first report, so the first reportMemory call always reaches the trackers.
     */
    private var lastAvailMem: Double? = null
    /**
     * enqueueEvent and the drain look up trackers by these names; a name that is not a key here is
     * skipped without a log.
     */
    private val platforms = mapOf(
        "sensor" to SensorsTracker()
    )

    /**
     * Taken once from the keys, so it is ["sensor"]; most public methods use it as the default
     * target list.
     */
    private val allPlatforms = platforms.keys.toList()
    private val pureServerPlatforms = listOf("server_new")
    private val pureClientPlatforms = listOf("sensor")
    /**
     * Sending an event with this list makes enqueueEvent log a warning and drop it.
     */
    private val noPlatforms = emptyList<String>()

    private val store = RecordOperationCacheMgr()

    /**
     * A non-null value stops startCheckPendingOperations from launching a second check;
     * cancelCheckPendingOperations resets it.
     */
    private var pendingCheckJob: Job? = null
    /**
     * Last drain job launched per platform; startPlatformJob reads and writes it only while
     * holding that platform's lock.
     */
    private val platformJobs = java.util.LinkedHashMap<String, Job>()
    /**
     * One monitor object per platform name, created on first use; the map itself is guarded by
     * synchronizing on it.
     */
    private val platformLocks = java.util.LinkedHashMap<String, Any>()
    private val scope = CoroutineScope(Dispatchers.IO)
    private var initJob: Job? = null

    private fun reportMemory() {
        val memInfo = MemoryUtil.getMemoryInfo(EzCommerceSdk.getContext())
        // Available memory in GB
        val currentAvailMem = DoubleOutline.normalize(memInfo.availMem / 1.073741824E9)
        val availMemNum = currentAvailMem
        // Trackers are called only when the normalized value differs from the last one sent, so
        // repeated initPlatforms calls with unchanged memory send nothing.
        if (availMemNum != lastAvailMem) {
            this.lastAvailMem = availMemNum
            platforms.values.forEach { tracker ->
                tracker.updateRam(availMemNum)
            }
        }
    }

    fun updateCountry(country: String) {
        enqueueEvent(Event.UpdateCountry(country), allPlatforms)
    }

    /**
     * Launches one coroutine that starts a drain for every tracker that is already identified;
     * unidentified trackers are left for their init callback.
     */
    private fun startCheckPendingOperations() {
        if (pendingCheckJob == null) {
            LogUtil.debug("RecordMgrNew", "startCheckPendingOperations")
            pendingCheckJob = scope.launch {
                platforms.forEach { (key, platform) ->
                    if (platform.isIdentified()) {
                        startPlatformJob(key, platform)
                    }
                }
            }
        }
    }

    /**
     * Memory reporting and tracker init run independently: the first is launched on IO, the second
     * calls each tracker's init directly on the caller's thread.
     */
    fun initPlatforms(activity: Activity) {
        val info = DeviceInfo()
        // Cancelling the previous job means two quick calls never report memory twice in parallel.
        initJob?.cancel()
        initJob = scope.launch {
            reportMemory()
        }
        platforms.forEach { (key, platform) ->
            if (platform.isSensorsReady()) {
                LogUtil.warn("RecordMgrNew", "$key already init")
                return@forEach
            }
            platform.init(activity, info) {
                LogUtil.info("RecordMgrNew", "init complete: $key")
                // Missing or null preferences become empty strings, so setUserProperty always
                // receives non-null ids.
                val moId = EzPreferences.getString("commerce_key_string_mo_id", "") ?: ""
                val currentGaId = EzPreferences.getString("commerce_key_string_gaid", "") ?: ""
                platform.setUserProperty(moId, currentGaId)
                // Ids are set before the drain is launched; the drain runs asynchronously, so
                // trackInstall may reach the tracker before the replayed events do.
                startPlatformJob(key, platform)
                platform.trackInstall()
            }
        }
    }

    private fun dispatchEvent(
        analytics: AnalyticsApi,
        event: Event
    ) {
        // Maps each Event subclass to one tracker call; all eight subclasses have a branch, so a
        // new subclass needs a new branch here.
        when (event) {
            is Event.Track -> analytics.track(event.eventName, event.properties)
            is Event.UpdateUserId ->
                analytics.setUserProperty(event.moId, event.gaId)
            is Event.UpdateCountry -> analytics.updateCountry(event.country)
            is Event.UpdateFirstRewardAdRevenue ->
                analytics.setRevenue(event.revenue)
            is Event.UpdatePushPermission ->
                analytics.setDebugMode(event.isGranted)
            is Event.UpdateThirdPartyId ->
                analytics.identify(event.thirdPartyId)
            is Event.ProfileSet ->
                analytics.profileSet(event.properties)
            is Event.ProfileSetOnce ->
                analytics.profileSetOnce(event.properties)
        }
    }

    private fun platformsFor(type: String): List<String> {
        // Only the exact type "banner" gets no platforms, so banner events for the ad methods
        // below are dropped in enqueueEvent.
        return if (type == "banner") noPlatforms else allPlatforms
    }


    /**
     * Chooses per platform between sending now and storing for later; a null or empty target list
     * drops the event after a warning.
     */
    fun enqueueEvent(
        event: Event,
        targetPlatforms: List<String>?
    ) {
        if (targetPlatforms.isNullOrEmpty()) {
            LogUtil.warn(
                "RecordMgrNew",
                "当前事件指定上传的平台为空,跳过操作步骤 $event"
            )
            return
        }
        targetPlatforms.forEach { platformName ->
            val platform = platforms[platformName] ?: return@forEach
            // A user-id update goes out as soon as the tracker reports userIdReady, even if it is
            // not yet identified, so ids are not held back in the store.
            if (event is Event.UpdateUserId && platform.userIdReady) {
                dispatchEvent(platform, event)
            } else if (platform.isIdentified()) {
                dispatchEvent(platform, event)
            } else {
                LogUtil.warn(platform.tag, "[$platformName] addPendingOperation: $event")
                // The store write happens on an IO coroutine, so this method returns before the
                // event is saved.
                scope.launch {
                    store.addPendingOperation(platformName, event)
                }
            }
        }
    }

    private fun cancelCheckPendingOperations() {
        pendingCheckJob?.cancel()
        pendingCheckJob = null
        LogUtil.info("RecordMgrNew", "cancelCheckPendingOperations")
    }

    /**
     * 处理事件队列
     */
    private suspend fun processPendingOperations(platformName: String, platform: AnalyticsApi) {
        // Page size for reading stored events. For example, 250 stored events are read as 100, 100
        // and 50 at offsets 0, 100 and 200, and the short page ends the loop.
        val limit = 100
        var offset = 0
        LogUtil.debug("RecordMgrNew_cache", "processPendingOperations: $platformName")
        while (true) {
            // The second argument is passed as 0 on every call, and only offset changes between
            // pages.
            val operations = store.getPendingOperations(platformName, 0, offset, limit)
            LogUtil.info("RecordMgrNew_cache", "processPendingOperations: $platformName offset = $offset, count = ${operations.size}")
            operations.forEach { event ->
                event.getOperation()?.let { operation ->
                    LogUtil.info("RecordMgrNew_cache", "processPendingOperations op: $operation")
                    dispatchEvent(platform, operation)
                }
            }
            store.markWaitInitOperationsComplete(platformName, operations)
            offset += operations.size
            // An empty first page ends the loop at once, and clearTrash still runs.
            if (operations.size < limit) break
        }
        store.clearTrash(platformName)
    }

    /**
     * 启动指定平台的执行任务
     */
    private fun startPlatformJob(platformName: String, platform: SensorsTracker) {
        // Holding the map monitor only while fetching the lock object keeps different platforms
        // from blocking each other during the job check below.
        val lock = synchronized(platformLocks) {
            platformLocks.getOrPut(platformName) { Any() }
        }

        synchronized(lock) {
            val jobs = platformJobs
            val existingJob = jobs[platformName]
            // A running drain is left alone, so two quick calls for one platform never replay the
            // same page twice at once. A finished or cancelled job is not active, so a new drain
            // starts.
            if (existingJob?.isActive == true) {
                LogUtil.debug(
                    "RecordMgrNew",
                    "Platform $platformName is already executing operations"
                )
                return
            }

            val job = scope.launch {
                processPendingOperations(platformName, platform)
            }
            // The new job is stored while the lock is still held, so the next caller sees it as
            // active.
            jobs[platformName] = job
        }
    }

    // App 启动相关事件
    fun trackAppStart(launchIntent: Intent?, isColdStart: Boolean, usingTime: Long) {
        // Called before any first-launch value is read below.
        EzPreferences.recordLaunch()
        val startType = if (isColdStart) "cold start" else "warm start"
        // Extras are copied into a map so isPushIntent can scan the keys without touching the
        // Bundle.
        val extrasMap = ArrayMap<String, Any?>()
        launchIntent?.extras?.let { extras ->
            for (key in extras.keySet()) {
                extrasMap[key] = extras.get(key)
            }
        }
        // The push check comes first, so a launcher intent whose extras hold "from" or a key
        // starting with "google." counts as "pushment", not "icon".
        val startEntrance = if (isPushIntent(extrasMap)) {
            "pushment"
        } else {
            if (launchIntent?.action == Intent.ACTION_MAIN && launchIntent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true) {
                "icon"
            } else if (launchIntent == null) {
                "else_intent_is_null"
            } else {
                // For example, a VIEW intent with no data, type or categories and one extra "k"
                // gives
                // "else_action=android.intent.action.VIEW,data=null,type=null,categories=[],extras_keys=[k,]";
                // each list item keeps a trailing comma.
                val intentInfo = StringBuilder("").apply {
                    append("action=${launchIntent.action},")
                    append("data=${launchIntent.data},")
                    append("type=${launchIntent.type},")
                    append("categories=[")
                    launchIntent.categories?.forEach { append("$it,") }
                    append("],")
                    append("extras_keys=[")
                    launchIntent.extras?.keySet()?.forEach { append("$it,") }
                    append("]")
                }
                "else_$intentInfo"
            }
        }
        RecordMgr.recordEvent(
            eventType = "app_start",
            duration = if (isColdStart) usingTime.toString() else null,
            firstFlag = EzPreferences.getFirstLaunchFlag(),
            startType = startType,
            startEntrance = startEntrance
        )
        val extraParams = JSONObject().apply {
            put("first_start", EzPreferences.isFirstLaunch().toString())
            put("start_type", startType)
            put("start_entrance", startEntrance)
            // A null value makes org.json remove the key, so warm starts send no start_using_time
            // at all.
            put("start_using_time",  if (isColdStart) usingTime else null)
        }
        trackWithJson("start_app_start", extraParams)
    }

    // A launch counts as a push open when the extras carry FCM keys
    private fun isPushIntent(extras: Map<String, Any?>): Boolean {
        for (key in extras.keys) {
            // Returns on the first matching key; an empty map is not a push.
            if (key.startsWith("google.") || key == "from") {
                return true
            }
        }
        return false
    }

    // UMP 处理相关事件
    fun trackUmpProcess(
        eventStatus: String,
        isFirstLaunch: Boolean,
        isUmpPopSuccess: Boolean? = null,
        isTCF1Passed: Boolean? = null,
        umpResult: String? = null
    ) {
        val props = JSONObject().apply {
            put("event_status", eventStatus)
            put("first_start", isFirstLaunch.toString())
            if (eventStatus == "2.callback_googleUMP")
                // Each status adds at most one extra key. Boolean.toString on a null flag stores
                // the text "null", while a null umpResult leaves UMP_result out.
                put("is_umppop_succeess", isUmpPopSuccess.toString())
            if (eventStatus == "4.close_googleUMP")
                put("is_TCF1_agree", isTCF1Passed.toString())
            if (eventStatus == "6.finish_googleUMP")
                put("UMP_result", umpResult)
        }
        trackWithJson("start_ump_process", props)
    }

    // 配置请求相关事件
    fun trackCfgRequest(requestTiming: String) {
        val properties = JSONObject().apply {
            put("request_timing", requestTiming)
        }
        // With noPlatforms, enqueueEvent only logs and returns, so this event reaches no tracker.
        enqueueEvent(Event.Track("cfg_request", properties), noPlatforms)
    }

    fun trackCfgCallback(requestTiming: String, result: String, codeMessage: String?) {
        val properties = JSONObject().apply {
            put("request_timing", requestTiming)
            put("result", result)
            // code_message is added only for "fail" with a non-empty message; a success call
            // always omits it.
            if (result == "fail" && !codeMessage.isNullOrEmpty())
                put("code_message", codeMessage)
        }
        enqueueEvent(Event.Track("cfg_callback", properties), noPlatforms)
    }

    fun trackCfgCallbackSuccess(requestTiming: String) {
        trackCfgCallback(requestTiming, "success", null)
    }

    // 广告请求相关事件
    fun trackAdTrigger(adType: String, entrance: String, adOrder: Int) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_order", adOrder)
        }
        // Target platforms depend on adType, so "banner" triggers are dropped and every other type
        // goes to all platforms.
        enqueueEvent(
            Event.Track("ad_trigger", properties),
            platformsFor(adType)
        )
    }

    fun trackAdUnprepare(adType: String, entrance: String, adOrder: Int, codeMessage: String) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_order", adOrder)
            put("code_message", codeMessage)
        }
        enqueueEvent(Event.Track("ad_unprepare", properties), platformsFor(adType))
    }

    fun trackAdPrepare(adType: String, entrance: String, adOrder: Int, adUnitId: String, adSource: String?, creativeId: String?, value: Double) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_order", adOrder)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_network", adSource)
            put("ad_network_id", creativeId)
            put("revenue", value)
        }
        enqueueEvent(Event.Track("ad_prepare", properties), platformsFor(adType))
    }

    fun trackAdRequest(adType: String, entrance: String, adUnitId: String, adOrder: Int) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_order", adOrder)
        }
        enqueueEvent(Event.Track("ad_request", properties), platformsFor(adType))
    }

    fun trackAdFailed(adType: String, entrance: String, adUnitId: String, adOrder: Int, takeTime: Long, codeMessage: String) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_order", adOrder)
            put("ad_take", takeTime)
            put("code_message", codeMessage)
        }
        enqueueEvent(Event.Track("ad_failed", properties), platformsFor(adType))
    }

    fun trackAdLoaded(adType: String, entrance: String, adUnitId: String, adSource: String?, adOrder: Int, creativeId: String?, value: Double, takeTime: Long) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_network", adSource)
            put("ad_order", adOrder)
            put("ad_network_id", creativeId)
            put("revenue", value)
            put("ad_take", takeTime)
        }
        enqueueEvent(Event.Track("ad_loaded", properties), platformsFor(adType))
    }

    /**
     * 跟踪广告事件
     */
    fun trackAdShow(adType: String, entrance: String, adUnitId: String, adSource: String?, adOrder: Int, creativeId: String?, value: Double, showTime: Long?) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_network", adSource)
            put("ad_order", adOrder)
            put("ad_network_id", creativeId)
            put("revenue", value)
            // A null showTime removes the key, so the event has no display_call_time.
            put("display_call_time", showTime)
        }
        // Unlike the other ad events, shows go to all platforms whatever the ad type, so banner
        // shows are still tracked.
        enqueueEvent(Event.Track("ad_show", properties), allPlatforms)
    }

    fun trackAdError(adType: String, entrance: String, adUnitId: String, adSource: String?, adOrder: Int, creativeId: String?, codeMessage: String, showTime: Long?) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_network", adSource)
            put("ad_order", adOrder)
            put("ad_network_id", creativeId)
            put("code_message", codeMessage)
            put("display_call_time", showTime)
        }
        enqueueEvent(Event.Track("ad_error", properties), platformsFor(adType))
    }

    fun trackAdClick(adType: String, entrance: String, adUnitId: String, adSource: String?, creativeId: String?, value: Double) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_network", adSource)
            put("ad_network_id", creativeId)
            put("revenue", value)
        }
        enqueueEvent(Event.Track("ad_click", properties), platformsFor(adType))
    }

    fun trackAdClose(adType: String, entrance: String, adUnitId: String, adSource: String?, creativeId: String?, value: Double) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnitId)
            put("ad_network", adSource)
            put("ad_network_id", creativeId)
            put("revenue", value)
        }
        enqueueEvent(Event.Track("ad_close", properties), platformsFor(adType))
    }

    fun trackAdjustAdidGet(adid: String, isFirstLaunch: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstLaunch.toString())
            put("adid", adid)
        }
        trackWithJson("start_adjust_adid_get", properties)
    }

    fun trackAdjustAdidUpload(adid: String, isFirstLaunch: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstLaunch.toString())
            put("adid", adid)
        }
        trackWithJson("start_adjust_adid_upload", properties)
    }

    fun trackAdjustAdidFail() {
        // The empty target list means this event is logged as skipped and never dispatched.
        enqueueEvent(Event.Track("start_adjust_adid_getfail", JSONObject()), noPlatforms)
    }

    fun trackAdjustUploadFail() {
        enqueueEvent(Event.Track("start_adjust_event_uploadfail", JSONObject()), noPlatforms)
    }

    fun trackPushPermissionShow(isFirstLaunch: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstLaunch.toString())
        }
        trackWithJson("start_pushpermission_show", properties)
    }

    fun trackPushPermissionClick(isFirstLaunch: Boolean, isAllow: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstLaunch.toString())
            // A denied permission is reported as "fail", not "deny".
            put("result", if (isAllow) "allow" else "fail")
        }
        trackWithJson("start_pushpermission_click", properties)
    }

    fun trackPushPermissionRequest(isFirstLaunch: Boolean, isAllow: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstLaunch.toString())
            put("result", if (isAllow) "allow" else "fail")
        }
        trackWithJson("start_pushpermission_request", properties)
    }

    // 用户相关事件
    fun updateUserId(moId: String, gaId: String) {
        // This event may bypass the pending store when a tracker is userIdReady but not yet
        // identified (see enqueueEvent).
        enqueueEvent(Event.UpdateUserId(moId, gaId), allPlatforms)
    }

    fun updatePushPermission(isEnabled: Boolean) {
        enqueueEvent(Event.UpdatePushPermission(isEnabled), allPlatforms)
    }

    // 埋点请求
    fun trackWithJson(eventType: String, properties: JSONObject?) {
        enqueueEvent(Event.Track(eventType, properties), allPlatforms)
    }

    fun trackEventWithList(eventType: String, properties: JSONObject?, names: List<String>?) {
        // Null or empty names drop the event with a warning; names that are not keys of platforms
        // are skipped one by one.
        enqueueEvent(Event.Track(eventType, properties), names)
    }

    fun trackJsonEvent(eventType: String, properties: String?, names: List<String>?) {
        // A null string or malformed JSON still tracks the event, just with null properties rather
        // than failing.
        enqueueEvent(Event.Track(eventType, properties?.let { json ->
            try {
                JSONObject(json)
            } catch (e: JSONException) {
                null
            }
        }), names)
    }
}
