/*
 * Routes analytics operations to the platforms in the platforms map, which here holds only the
 * "sensor" entry. Each public track or update method builds a RecordOperation and passes it to
 * dispatchOperation. That method applies the operation at once when the platform is ready, or for
 * UpdateUserId when allowDirect is set; otherwise it launches a write to pendingStore.
 * initPlatforms queues the push-test tag and user level, then initializes each platform. The init
 * callback sets the ids, launches a replay that reads, applies and removes stored operations page
 * by page, and then calls onReady without waiting for that replay.
 */
package app.device

import app.pending.DeviceInfo
import app.pending.PendingRecordOperation as RecordCache
import app.pending.RecordOperationCacheMgr as PendingStore
import app.sensors.SensorsTracker
import android.app.Activity
import android.content.Intent
import android.util.ArrayMap
import com.ez.commerce.EzCommerceSdk
import app.commerce.EzCommercePrefs
import app.country.HttpUtils
import extensions.memoryTier
import firebase.AnalyticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import recordcache.RecordMgr
import app.util.LogUtil
import app.util.MemoryUtil

object RecordMgrNew {
    /**
     * Keys here are the platform names callers put in target lists. dispatchOperation skips any
     * key not in this map, and allPlatformKeys is copied from it when the object initializes.
     */
    private val platforms: Map<String, SensorsTracker> = mapOf("sensor" to SensorsTracker())

    /**
     * Holds the replay job for each platform key. An entry whose job has finished is harmless,
     * because executePendingOperationsForPlatform only checks isActive.
     */
    private val runningJobs = mutableMapOf<String, Job>()
    /**
     * One monitor object per platform key, created on first use while this map's own monitor is
     * held, so two threads never get different locks for the same key.
     */
    private val platformLocks = mutableMapOf<String, Any>()

    /**
     * Shared by replays, pending-store writes, the memory check and the pending scan. It is
     * private and nothing here cancels it, so launched work outlives its caller.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Non-null while a scan is running or after one has run. startCheckPendingOperations refuses
     * to start another until cancelCheckPendingOperations clears it.
     */
    private var checkPendingJob: Job? = null
    /**
     * Replaced on each initPlatforms call, and the previous memory check is cancelled first, so
     * only the latest one keeps running.
     */
    private var pushTestJob: Job? = null

    /**
     * Runs from the initialize callback. Ids are set before the replay, so replayed events go out
     * after setProperty. onReady is called as soon as the replay coroutine is launched, not after
     * it finishes.
     */
    private fun onPlatformInit(key: String, platform: SensorsTracker, success: Boolean) {
        LogUtil.info(TAG, "init complete: $key")
        if (!success) {
            LogUtil.warn(TAG, "init failed: $key")
            return
        }

        val moId = EzCommercePrefs.getMoId()
        val gaId = EzCommercePrefs.getGaid()
        platform.setProperty(moId, gaId)

        executePendingOperationsForPlatform(key, platform)

        platform.trackInstall()
    }

    /**
     * On a fresh start the push-test tag and user level are dispatched before any platform is
     * initialized, so they usually land in pendingStore and are replayed once initialize calls
     * back. Calling this again skips platforms that are already initialized, but it still resends
     * the tag and level and restarts the memory check.
     */
    fun initPlatforms(activity: Activity) {
        val deviceInfo = DeviceInfo()

        pushTestJob?.cancel()
        pushTestJob = scope.launch {
            updateMemoryLevel()
        }

        val pushTestTag = EzCommercePrefs.getHadCreatedPushTestTag()
        LogUtil.info(TAG, "pushTestTag: $pushTestTag")
        val pushTestProperties = JSONObject().apply {
            put("u_pushtest_tag", pushTestTag)
        }
        // The same tag is sent three ways: as a set-once profile property to every platform, as a
        // Firebase user property, and to HttpUtils.
        dispatchOperation(RecordOperation.ProfileSetOnce(pushTestProperties), allPlatformKeys)
        AnalyticsManager.setUserProperty("u_pushtest_tag", pushTestTag)
        HttpUtils.updateUserTestTag(pushTestTag)

        val userLevel = EzCommercePrefs.getUserLevel()
        // Goes through the public bucketing path, so the level is rounded before it reaches any
        // platform.
        updateUserLevel(userLevel)

        platforms.forEach { (key, platform) ->
            if (platform.isSensorsReady) {
                LogUtil.warn(TAG, "$key already init")
            } else {
                platform.init(activity, deviceInfo) { success ->
                    onPlatformInit(key, platform, success)
                }
            }
        }
    }

    /**
     * Ensures a single replay per key. The key's lock is fetched under platformLocks, then the
     * active check and the launch happen together under that lock, so a second caller sees the new
     * job and returns. The method returns as soon as the replay is launched.
     */
    private fun executePendingOperationsForPlatform(key: String, platform: AnalyticsApi) {
        val lock = synchronized(platformLocks) {
            platformLocks.getOrPut(key) { Any() }
        }

        synchronized(lock) {
            // A finished job may still sit in the map; only an active one blocks a new replay.
            if (synchronized(runningJobs) { runningJobs[key] }?.isActive == true) {
                LogUtil.debug(TAG, "Platform $key is already executing operations")
                return
            }

            val job = scope.launch {
                try {
                    processPendingOperations(key, platform)
                } finally {
                    // Only drop the entry if it still belongs to this job
                    synchronized(runningJobs) {
                        if (runningJobs[key] == this) {
                            runningJobs.remove(key)
                        }
                    }
                }
            }
            synchronized(runningJobs) {
                runningJobs[key] = job
            }
        }
    }

    /**
     * Drains pendingStore for one key in pages of 100. Each page is applied in order and then
     * marked done, which takes it out of the status-0 query, so every page is read from offset 0;
     * a page shorter than 100 ends the loop, and then finish is called. Example: if the store holds
     * 250 entries, three fetches at offset 0 return 100, 100 and 50, and the 50 stops the loop. A
     * full page always causes one more fetch.
     */
    private suspend fun processPendingOperations(key: String, platform: AnalyticsApi) {
        LogUtil.debug(TAG_CACHE, "processPendingOperations: $key")

        // Stored operations are read and removed page by page
        val pageSize = 100
        val offset = 0
        var pendingOperations: List<RecordCache> = pendingStore.getPendingOperations(key, 0, offset, pageSize)
        while (true) {
            LogUtil.info(TAG_CACHE, "processPendingOperations: $key offset = $offset, count = ${pendingOperations.size}")
            for (pendingOp in pendingOperations) {
                val operation = pendingOp.operation
                // Entries without an operation are skipped, but they are still removed with their
                // page below.
                if (operation != null) {
                    LogUtil.info(TAG_CACHE, "processPendingOperations op: $operation")
                    applyOperation(platform, operation)
                }
            }
            // Removal happens after applying, so an exception in applyOperation leaves the page in
            // the store. The finally block in the launching coroutine still runs.
            val saved = pendingStore.markWaitInitOperationsComplete(key, pendingOperations)
            if (!saved || pendingOperations.size < pageSize) {
                break
            }
            pendingOperations = pendingStore.getPendingOperations(key, 0, offset, pageSize)
        }

        pendingStore.clearTrash(key)
    }


    /**
     * This operation can take the allowDirect path in dispatchOperation, so a platform can receive
     * new ids before it is ready.
     */
    fun updateUserId(moId: String, gaId: String) {
        dispatchOperation(RecordOperation.UpdateUserId(moId, gaId), allPlatformKeys)
    }

    fun trackEvent(eventName: String, properties: JSONObject?) {
        dispatchOperation(RecordOperation.Track(eventName, properties), allPlatformKeys)
    }

    fun updateCountry(country: String) {
        dispatchOperation(RecordOperation.UpdateCountry(country), allPlatformKeys)
    }

    fun updateFirstRewardAdRevenue(revenue: Double) {
        dispatchOperation(RecordOperation.UpdateFirstRewardAdRevenue(revenue), allPlatformKeys)
    }

    fun updatePushPermission(show: Boolean) {
        dispatchOperation(RecordOperation.UpdatePushPermission(show), allPlatformKeys)
    }

    fun trackCfgRequest(requestTiming: String) {
        val properties = JSONObject()
        properties.put("request_timing", requestTiming)
        // noPlatformKeys is empty, so dispatchOperation only logs a warning and no platform
        // receives cfg_request.
        dispatchOperation(RecordOperation.Track("cfg_request", properties), noPlatformKeys)
    }

    fun trackCfgSuccess(requestTiming: String) {
        trackCfgCallback(requestTiming, "success", null)
    }

    fun trackCfgCallback(requestTiming: String, result: String, messageInfo: String?) {
        val properties = JSONObject()
        properties.put("request_timing", requestTiming)
        properties.put("result", result)
        // code_message is added only when result is exactly "fail" and a message is present.
        // trackCfgSuccess always passes null, so success events never carry it.
        if (result == "fail" && !messageInfo.isNullOrEmpty()) {
            properties.put("code_message", messageInfo)
        }
        // Like cfg_request, this goes to the empty list and reaches no platform.
        dispatchOperation(RecordOperation.Track("cfg_callback", properties), noPlatformKeys)
    }

    /**
     * Malformed JSON is caught and the event is still tracked with null properties. A null or
     * empty platforms list makes dispatchOperation skip the event entirely.
     */
    fun trackEventFromJson(eventName: String, eventArgsConfig: String?, platforms: List<String>?) {
        val eventArgs = eventArgsConfig?.let { jsonString ->
            try {
                JSONObject(jsonString)
            } catch (_: JSONException) {
                null
            }
        }
        dispatchOperation(
            operation = RecordOperation.Track(
                eventName = eventName,
                properties = eventArgs
            ),
            targetPlatforms = platforms
        )
    }

    /**
     * Same as trackEventFromJson but takes properties that are already built; target keys missing
     * from platforms are skipped without a log.
     */
    fun trackEventToPlatforms(
        eventName: String,
        eventArgs: JSONObject?,
        platforms: List<String>?
    ) {
        dispatchOperation(
            operation = RecordOperation.Track(
                eventName = eventName,
                properties = eventArgs
            ),
            targetPlatforms = platforms
        )
    }

    /**
     * Only the status strings matched below add a third field. Any other status sends just
     * event_status and first_start.
     */
    fun trackUmpProcess(
        eventStatus: String,
        isFirstStart: Boolean,
        isUmppopSucceess: Boolean? = null,
        isTcf1Agree: Boolean? = null,
        ummResult: String? = null
    ) {
        val properties = JSONObject().apply {
            put("event_status", eventStatus)
            put("first_start", isFirstStart.toString())

            when (eventStatus) {
                "2.callback_googleUMP" -> {
                    // Calling toString() on a Boolean? gives the text "null" when the argument is
                    // omitted, so the key is still sent, with that string.
                    put("is_umppop_succeess", isUmppopSucceess.toString())
                }

                "4.close_googleUMP" -> {
                    put("is_TCF1_agree", isTcf1Agree.toString())
                }

                "6.finish_googleUMP" -> {
                    // Unlike the Boolean fields, a null ummResult passed to JSONObject.put removes
                    // the key, so UMP_result is left out.
                    put("UMP_result", ummResult)
                }
            }
        }

        trackEvent("start_ump_process", properties)
    }

    // Push-opened intents carry FCM extras such as google.* or from
    private fun hasPushPayload(extras: Map<String, Any?>): Boolean {
        // Example: the keys "google.message_id" and "from" match, while "fromX" and "google"
        // without the dot do not.
        return extras.keys.any { it.startsWith("google.") || it == "from" }
    }

    /**
     * Chooses the entrance in priority order: push extras win over a launcher intent, so a push
     * opened through the launcher activity still reports pushment. A null intent comes next, then
     * everything else.
     */
    fun trackAppStart(intent: Intent?, isNewProcess: Boolean, usingTime: Long) {
        EzCommercePrefs.recordLaunch()
        val startType = if (isNewProcess) "cold start" else "warm start"
        // Extras are copied only for push detection. A missing intent or bundle yields an empty
        // map, which never counts as a push.
        val bundleKeys = intent?.extras?.let { bundle ->
            ArrayMap<String, Any?>().apply {
                bundle.keySet().forEach { key ->
                    put(key, bundle.get(key))
                }
            }
        } ?: ArrayMap()

        val pushCheck = hasPushPayload(bundleKeys)
        val startEntrance = when {
            pushCheck -> "pushment"
            intent?.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER) -> "icon"
            // Handled before the else branch, so that branch uses intent without a null check.
            intent == null -> "else_intent_is_null"
            else -> {
                // Describes the unexpected intent, for example
                // action=android.intent.action.VIEW,data=null,type=null,categories=[],extras_keys=[],
                // which is then prefixed with else_.
                val elseBuilder = StringBuilder().apply {
                    append(StringBuilder().append("action=").append(intent.action).append(',').toString())
                    append("data=${intent.data},")
                    append("type=${intent.type},")
                    append("categories=[")
                    intent.categories?.forEach { append("$it,") }
                    append("],")
                    append("extras_keys=[")
                    intent.extras?.keySet()?.forEach { append("$it,") }
                    append("]")
                }
                elseBuilder.toString().let { "else_$it" }
            }
        }

        // Using time is reported only for a cold start. For a warm start the null makes
        // JSONObject.put drop start_using_time below, and null is passed to recordEvent.
        val logUsingTime = if (isNewProcess) usingTime else null

        RecordMgr.recordEvent(
            "app_start", null, null, logUsingTime?.toString(),
            EzCommercePrefs.getFirstLaunchFlag(), startType, startEntrance,
            null, 0.0, false
        )

        // Read after recordLaunch() has already run for this start.
        val isFirstStart = EzCommercePrefs.isFirstLaunch()

        val properties = JSONObject().apply {
            put("first_start", isFirstStart.toString())
            put("start_type", startType)
            put("start_entrance", startEntrance)
            put("start_using_time", logUsingTime)
        }
        trackEvent("start_app_start", properties)
    }

    /**
     * Last tier sent to the platforms. It is null until the first check, so the first call always
     * pushes a tier.
     */
    private var lastMemoryBucket: Double? = null

    fun updateMemoryLevel() {
        val memoryInfo = MemoryUtil.getMemoryInfo(EzCommerceSdk.context)
        // availMem is in bytes, so dividing by 1024 cubed gives GiB: 3221225472 bytes becomes 3.0.
        // The divisor is 2^30, which fits in an Int.
        val memoryLevel = memoryInfo.availMem.toDouble() / (1024 * 1024 * 1024) // 转换为 GB 单位

        val currentMemoryTier = memoryLevel.memoryTier()
        // Platforms are notified only when the tier changes, so repeated calls while memory stays
        // in one tier do nothing.
        if (currentMemoryTier != lastMemoryBucket) {
            lastMemoryBucket = currentMemoryTier
            // 更新内存档位
            platforms.forEach {
                it.value.updateRam(currentMemoryTier)
            }
        }
    }

    fun trackAdjustEventUploadFail() {
        dispatchOperation(RecordOperation.Track("start_adjust_event_uploadfail", JSONObject()), noPlatformKeys)
    }

    /**
     * Buckets the raw level. Up to 200 it passes through unchanged, up to 1000 it rounds down to
     * tens, and above that it rounds down to fifties. Examples: 150 stays 150, 357 becomes 350,
     * 1000 stays 1000 and 1234 becomes 1200. Zero and negative levels pass through as they are.
     */
    fun updateUserLevel(level: Int) {
        val tier = when {
            level <= 200 -> level
            level <= 1000 -> {
                // 10 为一档，向下取整
                (level / 10) * 10
            }
            else -> {
                // 50 为一档，向下取整
                (level / 50) * 50
            }
        }
        LogUtil.info("RecordMgrNew", "updateUserLevel raw=$level, bucket=$tier")
        val properties = JSONObject().apply {
            put("u_user_level", tier)
        }
        // The same bucket goes to every platform, to Firebase as a string, and to HttpUtils as an
        // Int.
        dispatchOperation(RecordOperation.ProfileSet(properties), allPlatformKeys)
        AnalyticsManager.setUserProperty("u_user_level", tier.toString())
        HttpUtils.updateUserLevel(tier)
    }

    fun trackPushPermissionShow(isFirstStart: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstStart.toString())
        }
        trackEvent("start_pushpermission_show", properties)
    }

    fun trackPushPermissionClick(isFirstStart: Boolean, clickResultResult: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstStart.toString())
            // Only true maps to allow; false is reported as fail.
            put("result", if (clickResultResult) "allow" else "fail")
        }
        trackEvent("start_pushpermission_click", properties)
    }

    fun trackPushPermissionRequest(isFirstStart: Boolean, requestResult: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstStart.toString())
            put("result", if (requestResult) "allow" else "fail")
        }
        trackEvent("start_pushpermission_request", properties)
    }

    fun trackAdTrigger(adType: String, entrance: String, adOrder: Int) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_order", adOrder)
        }
        trackEvent("ad_trigger", properties)
    }

    fun trackAdUnprepare(adType: String, entrance: String, adOrder: Int, codeMessage: String) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_order", adOrder)
            put("code_message", codeMessage)
        }
        trackEvent("ad_unprepare", properties)
    }

    fun trackAdPrepare(
        adType: String,
        entrance: String,
        adOrder: Int,
        adUnit: String,
        platformName: String?,
        companyName: String?,
        revenue: Double,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_order", adOrder)
            // Mediation is fixed to MAX for every ad event in this object.
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            // A null platformName or companyName makes JSONObject.put remove the key, so
            // ad_network or ad_network_id is left out.
            put("ad_network", platformName)
            put("ad_network_id", companyName)
            put("revenue", revenue)
        }
        trackEvent("ad_prepare", properties)
    }

    fun trackAdRequest(adType: String, entrance: String, adUnit: String, adOrder: Int) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_order", adOrder)
        }
        trackEvent("ad_request", properties)
    }

    fun trackAdFailed(
        adType: String,
        entrance: String,
        adUnit: String,
        adOrder: Int,
        requestTime: Long,
        codeMessage: String,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_order", adOrder)
            // requestTime is sent as ad_take, the same key trackAdLoaded uses for takeTime.
            put("ad_take", requestTime)
            put("code_message", codeMessage)
        }
        trackEvent("ad_failed", properties)
    }

    fun trackAdLoaded(
        adType: String,
        entrance: String,
        adUnit: String,
        platformName: String?,
        adOrder: Int,
        companyName: String?,
        revenue: Double,
        takeTime: Long,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_network", platformName)
            put("ad_order", adOrder)
            put("ad_network_id", companyName)
            put("revenue", revenue)
            put("ad_take", takeTime)
        }
        trackEvent("ad_loaded", properties)
    }

    fun trackAdShow(
        adType: String,
        entrance: String,
        adUnit: String,
        platformName: String?,
        adOrder: Int,
        companyName: String?,
        revenue: Double,
        clickTime: Long?,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_network", platformName)
            put("ad_order", adOrder)
            put("ad_network_id", companyName)
            put("revenue", revenue)
            // A null clickTime removes display_call_time from the event rather than sending a null
            // value.
            put("display_call_time", clickTime)
        }
        trackEvent("ad_show", properties)
    }

    fun trackAdError(
        adType: String,
        entrance: String,
        adUnit: String,
        platformName: String?,
        adOrder: Int,
        companyName: String?,
        codeMessage: String,
        clickTime: Long?,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_network", platformName)
            put("ad_order", adOrder)
            put("ad_network_id", companyName)
            put("code_message", codeMessage)
            put("display_call_time", clickTime)
        }
        trackEvent("ad_error", properties)
    }

    fun trackAdClick(
        adType: String,
        entrance: String,
        adUnit: String,
        platformName: String?,
        companyName: String?,
        revenue: Double,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_network", platformName)
            put("ad_network_id", companyName)
            put("revenue", revenue)
        }
        trackEvent("ad_click", properties)
    }

    fun trackAdClose(
        adType: String,
        entrance: String,
        adUnit: String,
        platformName: String?,
        companyName: String?,
        revenue: Double,
    ) {
        val properties = JSONObject().apply {
            put("ad_type", adType)
            put("entrance", entrance)
            put("ad_mediation", "MAX")
            put("ad_unit", adUnit)
            put("ad_network", platformName)
            put("ad_network_id", companyName)
            put("revenue", revenue)
        }
        trackEvent("ad_close", properties)
    }

    /**
     * trackAdjustAdidUpload sends the same two fields under a different event name.
     */
    fun trackAdjustAdidGet(adId: String, isFirstStart: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstStart.toString())
            put("adid", adId)
        }
        trackEvent("start_adjust_adid_get", properties)
    }

    fun trackAdjustAdidFetchFail() {
        // Sent to the empty list, so it only produces a warning log.
        dispatchOperation(RecordOperation.Track("start_adjust_adid_getfail", JSONObject()), noPlatformKeys)
    }

    fun trackAdjustAdidUpload(adId: String, isFirstStart: Boolean) {
        val properties = JSONObject().apply {
            put("first_start", isFirstStart.toString())
            put("adid", adId)
        }
        trackEvent("start_adjust_adid_upload", properties)
    }

    /**
     * Launches one scan that replays stored operations for every platform that is already ready;
     * platforms not yet ready wait for their init callback. The job reference is kept after the
     * scan ends, so later calls return at once until cancelCheckPendingOperations runs.
     */
    fun startCheckPendingOperations() {
        if (checkPendingJob != null) {
            return
        }
        LogUtil.debug(TAG, "startCheckPendingOperations")
        checkPendingJob = scope.launch {
            platforms.forEach { (key, platform) ->
                if (platform.isIdentified) {
                    executePendingOperationsForPlatform(key, platform)
                }
            }
        }
    }

    /**
     * Cancels only the scan. Replays it started were launched on scope directly, so they keep
     * running and are still tracked in runningJobs.
     */
    fun cancelCheckPendingOperations() {
        checkPendingJob?.cancel()
        checkPendingJob = null
        LogUtil.info(TAG, "cancelCheckPendingOperations")
    }

    private const val TAG = "RecordMgrNew"
    private const val TAG_CACHE = "RecordMgrNew_cache"

    /**
     * Each subclass carries a fixed type code, but applyOperation dispatches on the subclass
     * itself, not on type.
     */
    sealed class RecordOperation(val type: Int) {
        data class UpdateUserId(val moId: String, val gaId: String) : RecordOperation(0)
        data class UpdateCountry(val country: String) : RecordOperation(1)
        data class UpdateThirdPartyId(val thirdPartyId: String) : RecordOperation(2)
        data class UpdateFirstRewardAdRevenue(val revenue: Double) : RecordOperation(3)
        data class UpdatePushPermission(val isGranted: Boolean) : RecordOperation(4)
        data class ProfileSetOnce(val properties: JSONObject) : RecordOperation(11)
        data class ProfileSet(val properties: JSONObject) : RecordOperation(12)
        data class Track(val eventName: String, val properties: JSONObject?) : RecordOperation(13)
    }


    /**
     * The when covers every subclass of the sealed RecordOperation, so a new subclass needs a
     * branch here. It runs on the caller's thread when reached from dispatchOperation, and on a
     * Default thread during replay.
     */
    private fun applyOperation(platform: AnalyticsApi, op: RecordOperation) {
        when (op) {
            is RecordOperation.UpdateUserId -> {
                platform.setProperty(op.moId, op.gaId)
            }

            is RecordOperation.Track -> {
                platform.track(op.eventName, op.properties)
            }

            is RecordOperation.UpdateCountry -> {
                platform.unset(op.country)
            }

            is RecordOperation.UpdateThirdPartyId -> {
                platform.identify(op.thirdPartyId)
            }

            is RecordOperation.UpdateFirstRewardAdRevenue -> {
                platform.setNumber(op.revenue)
            }

            is RecordOperation.UpdatePushPermission -> {
                platform.setBoolean(op.isGranted)
            }

            is RecordOperation.ProfileSetOnce -> {
                platform.profileSetOnce(op.properties)
            }

            is RecordOperation.ProfileSet -> {
                platform.profileSet(op.properties)
            }
        }
    }

    /**
     * A null or empty target list is logged and ignored, and unknown keys are skipped.
     * UpdateUserId goes straight through when allowDirect is set, and any operation goes straight
     * through when the platform is ready. Otherwise the operation is written to pendingStore in a
     * launched coroutine, so the write may finish after this method returns.
     */
    private fun dispatchOperation(operation: RecordOperation, targetPlatforms: List<String>?) {
        val platformTargets: List<String> = if (targetPlatforms.isNullOrEmpty()) {
            LogUtil.warn(TAG, "当前事件指定上传的平台为空,跳过操作步骤 $operation")
            return
        } else {
            targetPlatforms
        }

        for (key in platformTargets) {
            val platform = platforms[key] ?: continue
            if (operation is RecordOperation.UpdateUserId && platform.allowDirect) {
                applyOperation(platform, operation)
            } else if (platform.isIdentified) {
                applyOperation(platform, operation)
            } else {
                // 其他未初始化的操作加入待办
                LogUtil.warn(platform.tag, "[${key}] addPendingOperation: $operation")
                scope.launch {
                    pendingStore.addPendingOperation(key, operation)
                }
            }
        }
    }

    /**
     * Declared after platforms because object properties initialize top to bottom and this reads
     * its keys once.
     */
    val allPlatformKeys: List<String> = platforms.keys.toList()
    /**
     * Passing this list makes dispatchOperation drop the operation after a warning; the cfg events
     * and the Adjust failure events use it.
     */
    val noPlatformKeys: List<String> = emptyList()
    /**
     * Holds queued operations for each platform key. The only calls made on it here are add,
     * fetch, remove and finish.
     */
    private val pendingStore: PendingStore = PendingStore()
}
