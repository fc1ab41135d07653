/*
 * Sets up the Adjust SDK, tracks events and ad revenue through it, and obtains the Adjust adId so
 * it can be sent once to a backend match endpoint. init loads the event configuration on a
 * background coroutine while it builds the SDK config on the calling thread, then starts an adId
 * request. The request path is requestAdId, then onAdIdReceived, then scheduleAdIdUpload, then
 * uploadAdId, which hands the adId to AdjustUploadCallback. The flags uploading and
 * adIdRequestAllowed, the timeout runnable and retryIndex are shared across that path. Persisted
 * preference flags record whether the adId and each named event were already sent.
 */
package push

import android.app.Application
import android.os.Handler
import android.os.Looper
import adjust.AdjustEventCfg
import adjust.AdjustUploadCallback
import adjust.KeyBehaviorMgr
import adjust.isEventI
import app.commerce.EzCommercePrefs
import app.config.ConfigManager
import app.country.HttpUtils
import app.device.RecordMgrNew
import app.util.AppStatusManager
import app.util.LogUtil
import recordcache.RecordMgr
import com.ez.commerce.net.bean.ResponseBean
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.ez.commerce.EzCommerceSdk
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton that is also a config listener, so later remote config updates reach onConfigParsed
 * and rebuild the event list.
 */
object PushTokenStore : ConfigManager.ConfigListener {
    private const val ADJUST_AD_ID_UPLOADED_KEY = "commerce_key_upload_ad_id_success"
    /**
     * The event name is appended to this prefix to form a per-event boolean key.
     * trackEventWithRevenue writes it and parseEventCfgJson reads it to filter.
     */
    private const val EVENT_PREFIX = "commerce_key_bool_event_uploaded_"

    /**
     * Upload delays in milliseconds, indexed by retryIndex. There are five entries, so at most
     * five uploads are scheduled per reset: the first waits 5 s, the second 15 s, and so on.
     */
    private val retryDelays = arrayOf(5000L, 15000L, 30000L, 60000L, 90000L)
    /**
     * Reset to 0 by onAdIdReceived, so every fresh adId starts again from the 5 s delay.
     */
    private var retryIndex = 0

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The pending 60 s adId timeout, if any. requestAdId replaces it and onAdIdReceived cancels
     * it, so at most one timer is kept.
     */
    private var timeoutTask: Runnable? = null

    private val scope = MainScope()
    private val eventCfgListMutex = Mutex()
    /**
     * Written only under eventCfgListMutex. Outside readers go through withEventCfgListLock.
     */
    private val eventCfgList = ArrayList<AdjustEventCfg>()

    /**
     * Set by the attribution callback. isAdjustReady reports it.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Registered only while the adId is not yet uploaded. Its foreground retry uses
     * localOnly=false, so it respects the adIdRequestAllowed gate.
     */
    private class AppLifecycleListener : AppStatusManager.AppStateListener {
        override fun onAppForeground() {
            if (!isAdIdUploaded()) {
                LogUtil.info("AdjustMgr", "应用回到前台，尝试上传adId")
                requestAdId(localOnly = false)
            }
        }

        override fun onAppBackground() {
        }
    }

    /**
     * Returns the object itself.
     */
    val store: PushTokenStore get() = this

    /**
     * Config loading runs on Dispatchers.Default in parallel with SDK setup. The config listener
     * is registered before the token check, so the event list still reloads on config changes even
     * when the SDK is not started.
     */
    fun init(application: Application) {
        scope.launch(Dispatchers.Default) {
            val configJson = ConfigManager.getConfigValue("event_config")
            // A blank remote value or the NOT_CONFIGURED sentinel falls back to the configuration
            // bundled in the SDK data.
            val validJson = if (configJson.isBlank()
                || configJson == "NOT_CONFIGURED"
            ) {
                EzCommerceSdk.data.adjustEventConfig
            } else {
                configJson
            }

            val eventCfg = parseEventCfgJson(validJson)
            // Clearing and refilling under the lock keeps lock holders from seeing a half-filled
            // list.
            eventCfgListMutex.withLock {
                eventCfgList.clear()
                eventCfgList.addAll(eventCfg)
            }
            // The cold-start key-behavior check runs here only if attribution has already arrived.
            // Otherwise onAdjustInitialized runs it later.
            uploadAdIdIfReady()
        }

        ConfigManager.addConfigListener(this)
        val appToken = EzCommerceSdk.data.adjustAppToken
        // With a blank token, Adjust is never initialized, so no attribution, adId or event
        // tracking callbacks follow from this call.
        if (appToken.isBlank()) {
            LogUtil.error("AdjustMgr", "无法初始化Adjust SDK，AppToken为空")
            return
        }

        val config: AdjustConfig = buildConfig(application, appToken)
        Adjust.initSdk(config)
        Adjust.onResume()
        fetchAttribution()

        // The listener and the first request are set up only while the adId is not stored as
        // uploaded. localOnly=true lets this first request skip the adIdRequestAllowed gate.
        if (!isAdIdUploaded()) {
            val listener: AppStatusManager.AppStateListener = AppLifecycleListener()
            AppStatusManager.addAppStateListener(listener)
            lifecycleListener = listener
            requestAdId(localOnly = true)
        } else {
            LogUtil.info("AdjustMgr", "Adjust adId已经上传成功，无需再获取")
        }
    }

    private fun buildConfig(application: Application?, appToken: String?): AdjustConfig {
        val isDebug = EzCommerceSdk.debug
        // Debug builds use the sandbox environment with verbose logs. Other builds use production
        // with warning-level logs.
        val environment =
            if (isDebug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION

        val config = AdjustConfig(application, appToken, environment)

        if (isDebug) {
            config.setLogLevel(LogLevel.VERBOSE)
        } else {
            config.setLogLevel(LogLevel.WARN)
        }

        config.setOnSessionTrackingSucceededListener { onSessionTrackingSucceeded(it) }
        config.setOnSessionTrackingFailedListener { onSessionTrackingFailed(it) }
        config.setOnEventTrackingSucceededListener { onEventTrackingSucceeded(it) }
        config.setOnEventTrackingFailedListener { onEventTrackingFailed(it) }

        // Attached only if the adId was not uploaded when the config was built. Every attribution
        // change retries the request, and requestAdId's own checks stop duplicates.
        if (!isAdIdUploaded()) {
            config.setOnAttributionChangedListener(object : OnAttributionChangedListener {
                override fun onAttributionChanged(attribution: AdjustAttribution?) {
                    if (isDebug) {
                        LogUtil.info(
                            "AdjustMgr",
                            "Adjust接口回调成功，是否重新尝试获取adId：" + !isAdIdUploaded()
                        )
                    }
                    requestAdId(localOnly = true)
                }
            })
        }

        return config
    }

    fun trackEvent(eventName: String?, valueToken: String?) {
        trackEventWithRevenue(eventName, valueToken, null, null)
    }

    fun trackEventWithRevenue(
        eventName: String?,
        eventToken: String?,
        revenue: Double?,
        currency: String?
    ) {
        // Null input is logged and dropped without setting the uploaded flag.
        if (eventName == null || eventToken == null) {
            LogUtil.info("AdjustMgr", "trackEvent eventName和eventToken不能为空")
            return
        }

        LogUtil.info("AdjustMgr", "trackEvent eventName = $eventName, eventToken = $eventToken")

        // 标记为已上传
        EzCommercePrefs.setBoolean(EVENT_PREFIX + eventName, true)

        val adjustEvent = AdjustEvent(eventToken)
        // Revenue is attached only when both values are present. If either is null, the event is
        // sent without revenue.
        if (revenue != null && currency != null) {
            adjustEvent.setRevenue(revenue, currency)
            LogUtil.info(
                "AdjustMgr",
                "trackEvent eventName = $eventName, eventToken = $eventToken, revenue = $revenue, currency = $currency"
            )
        } else {
            LogUtil.info("AdjustMgr", "trackEvent eventName = $eventName, eventToken = $eventToken")
        }

        Adjust.trackEvent(adjustEvent)
        RecordMgr.recordEvent(eventName)
    }

    fun isEventUploaded(eventName: String): Boolean {
        return EzCommercePrefs.getBoolean(EVENT_PREFIX + eventName, false)
    }

    private fun requestAdId(localOnly: Boolean) {
        // Gates run in order: the request-in-flight gate (skipped when localOnly), then the
        // upload-in-progress gate, then the persisted uploaded flag.
        if (!localOnly && !adIdRequestAllowed) {
            LogUtil.error("AdjustMgr", "当前仍在请求 adId 回调中，暂不允许重复请求")
            return
        }

        if (uploading) {
            LogUtil.error("AdjustMgr", "正在上传AdId，不重复上传")
            return
        }

        if (isAdIdUploaded()) {
            LogUtil.error("AdjustMgr", "Adjust adId 已成功上传")
            return
        }

        // Set back to true only in onAdIdReceived.
        adIdRequestAllowed = false
        LogUtil.info("AdjustMgr", "Adjust 开始获取 adId")

        // Cancels any earlier timer so only the newest request's timeout can fire.
        timeoutTask?.let {
            LogUtil.info("AdjustMgr", "清理已存在的超时任务")
            mainHandler.removeCallbacks(it)
            timeoutTask = null
        }

        val task = Runnable { onAdIdTimeout() }
        LogUtil.info("AdjustMgr", "设置超时任务，等待获取adId")
        // If getAdid has not answered within 60 s, onAdIdTimeout records a fetch failure.
        mainHandler.postDelayed(task, 60000L)
        timeoutTask = task

        Adjust.getAdid { adId -> onAdIdReceived(adId) }
    }

    private fun onAdIdReceived(adId: String) {
        adIdRequestAllowed = true
        LogUtil.info("AdjustMgr", "Adjust 获取 adId 成功，adId = $adId")

        timeoutTask?.let {
            LogUtil.info("AdjustMgr", "取消超时任务")
            mainHandler.removeCallbacks(it)
            timeoutTask = null
        }

        // The adId is persisted and recorded before any upload is attempted.
        EzCommercePrefs.setAdId(adId)
        RecordMgr.recordEvent("get_adjust_adid", "", "", adId, EzCommercePrefs.getFirstLaunchFlag())
        RecordMgrNew.trackAdjustAdidGet(adId, EzCommercePrefs.isFirstLaunch())
        retryIndex = 0
        scheduleAdIdUpload(adId)
    }

    private fun onAdIdTimeout() {
        LogUtil.error("AdjustMgr", "获取 Adjust ADID 超时")
        RecordMgr.recordEvent("get_adjust_adid_fail")
        RecordMgrNew.trackAdjustAdidFetchFail()
        timeoutTask = null
    }

    internal fun scheduleAdIdUpload(adId: String) {
        // getOrNull returns null once retryIndex passes the last entry, so a sixth call in a row
        // schedules nothing.
        val delay = retryDelays.getOrNull(retryIndex)
        if (delay != null) {
            // Incremented before posting, so the next call uses the next, longer delay.
            retryIndex++
            mainHandler.postDelayed({ uploadAdId(adId) }, delay)
        }
    }

    private fun uploadAdId(adId: String) {
        // uploading is set below and cleared only through clearUploading, so every path must call
        // it to allow another upload.
        if (uploading) {
            LogUtil.error("AdjustMgr", "正在上传中....")
            return
        }

        if (isAdIdUploaded()) {
            LogUtil.info("AdjustMgr", "adId = $adId，已经上传，不重复上传")
            return
        }

        uploading = true
        LogUtil.info("AdjustMgr", "adId = $adId，开始上传")

        // An empty string is used when no gaid is stored.
        val gaid = EzCommercePrefs.getString("commerce_key_string_gaid", "")

        // Builds the GET URL from the HttpUtils base URL and mobile parameter plus the stored gaid
        // and the adId. AdjustUploadCallback is given the adId for its result handling.
        val url = HttpUtils.getBaseUrl() + "/sp/api/ez/v1/adjust/match?mobile=" + HttpUtils.encryptMobileParam() +
                "&advertising_id=" + gaid + "&ad_id=" + adId

        HttpUtils.getAsync(url, ResponseBean::class.java, AdjustUploadCallback(adId))
    }

    private fun fetchAttribution() {
        // If getAttribution throws, the exception is logged at debug level and initialized stays
        // false.
        try {
            Adjust.getAttribution { attribution: AdjustAttribution? ->
                onAdjustInitialized(attribution)
            }
        } catch (e: Exception) {
            LogUtil.debug(
                "AdjustMgr",
                "Adjust 尚未完全初始化: " + e.message
            )
        }
    }

    /**
     * The attribution value is not read. Its arrival alone marks the SDK as ready.
     */
    private fun onAdjustInitialized(attribution: AdjustAttribution?) {
        LogUtil.info("AdjustMgr", "检测到 Adjust 初始化完成")
        initialized.set(true)
        // Always true right after the set above, so the cold-start key-behavior check runs.
        if (isAdjustReady()) {
            KeyBehaviorMgr.checkKeyBehaviorWhenColdStart()
        }
    }

    /**
     * Only runs the cold-start key-behavior check, and only once attribution has arrived.
     */
    private fun uploadAdIdIfReady() {
        if (isAdjustReady()) {
            KeyBehaviorMgr.checkKeyBehaviorWhenColdStart()
        }
    }

    private fun onSessionTrackingSucceeded(sessionSuccessResponseData: AdjustSessionSuccess?) {
        LogUtil.info("AdjustMgr", "adjust 会话成功 sessionSuccessResponseData = $sessionSuccessResponseData")
    }

    private fun onSessionTrackingFailed(sessionFailureResponseData: AdjustSessionFailure?) {
        LogUtil.error(
            "AdjustMgr",
            "adjust 会话失败 sessionFailureResponseData = $sessionFailureResponseData"
        )
    }

    private fun onEventTrackingSucceeded(eventSuccessResponseData: AdjustEventSuccess?) {
        LogUtil.info("AdjustMgr", "adjust 上报事件成功 event = $eventSuccessResponseData")
    }

    /**
     * Records the failure with the SDK's message, or an empty string when the data or message is
     * null.
     */
    private fun onEventTrackingFailed(eventFailureResponseData: AdjustEventFailure?) {
        LogUtil.error(
            "AdjustMgr",
            "adjust 上报事件失败 event = $eventFailureResponseData"
        )
        RecordMgr.recordEvent("upload_event_adjust_fail", "", "", eventFailureResponseData?.message.orEmpty())
        RecordMgrNew.trackAdjustEventUploadFail()
    }

    /**
     * Returns an empty list for the sentinel or blank input. On a parse error it keeps the entries
     * added before the failure.
     */
    private fun parseEventCfgJson(json: String): ArrayList<AdjustEventCfg> {
        LogUtil.info("AdjustMgr", "parseCfgJson json = $json")
        val list = ArrayList<AdjustEventCfg>()

        if (json == "NOT_CONFIGURED" || json.isBlank()) {
            LogUtil.error("AdjustMgr", "parseCfgJson json配置为空")
            return list
        }

        try {
            val array = JSONArray(json)
            val size = array.length()
            for (i in 0 until size) {
                val obj: JSONObject = array.getJSONObject(i)
                val eventName = obj.optString("event_name")
                val eventType = obj.optString("event_type")

                // An entry is skipped only if isEventI rejects its type and its name is already
                // flagged as uploaded. Entries that isEventI accepts are kept even after upload.
                if (!isEventI(eventType) && isEventUploaded(eventName)) {
                    LogUtil.error("AdjustMgr", "$eventName 已经上传过，过滤")
                    continue
                }

                val eventCfg = AdjustEventCfg(
                    eventType,
                    eventName,
                    obj.optString("event_token"),
                    obj.optString("value1"),
                    obj.optString("value2")
                )
                list.add(eventCfg)
                LogUtil.info("AdjustMgr", "parseCfgJson 添加到列表 eventName = $eventName")
            }
        } catch (e: Exception) {
            LogUtil.logException("AdjustMgr", "parseCfgJson error", e)
        }

        return list
    }

    /**
     * Repeats init's loading steps for updated remote config, replacing the whole list.
     */
    override fun onConfigParsed() {
        scope.launch(Dispatchers.Default) {
            val configJson = ConfigManager.getConfigValue("event_config")
            val validJson = if (configJson.isBlank()
                || configJson == "NOT_CONFIGURED"
            ) {
                EzCommerceSdk.data.adjustEventConfig
            } else {
                configJson
            }

            val eventCfg = parseEventCfgJson(validJson)
            eventCfgListMutex.withLock {
                eventCfgList.clear()
                eventCfgList.addAll(eventCfg)
            }
            uploadAdIdIfReady()
        }
    }

    /**
     * Each call reports one impression with the currency fixed at USD.
     */
    fun recordRevenue(revenue: Double, adNetwork: String?, adUnitId: String?, adPlacement: String?) {
        LogUtil.info(
            "AdjustMgr",
            "trackAdRevenue revenue = $revenue" +
                    ", currency = $ADJUST_AD_REVENUE_CURRENCY" +
                    ", adNetwork = $adNetwork" +
                    ", adUnitId = $adUnitId" +
                    ", adPlacement = $adPlacement"
        )

        val adRevenue = AdjustAdRevenue("applovin_max_sdk")
        adRevenue.setRevenue(revenue, ADJUST_AD_REVENUE_CURRENCY)
        adRevenue.setAdImpressionsCount(1)
        adRevenue.setAdRevenueNetwork(adNetwork)
        adRevenue.setAdRevenuePlacement(adPlacement)
        adRevenue.setAdRevenueUnit(adUnitId)

        Adjust.trackAdRevenue(adRevenue)
    }

    /**
     * A null token is ignored.
     */
    fun saveToken(token: String?) {
        if (token == null) return
        LogUtil.info("AdjustMgr", "setPushToken token = $token")
        Adjust.setPushToken(token, EzCommerceSdk.context)
    }

    fun isAdjustReady(): Boolean {
        val ready = initialized.get()
        LogUtil.info("AdjustMgr", "isAdjustReady isInitialized = $ready")
        return ready
    }

    fun isAdIdUploaded(): Boolean {
        return EzCommercePrefs.getBoolean(ADJUST_AD_ID_UPLOADED_KEY, false)
    }

    fun markAdIdUploaded() {
        EzCommercePrefs.setBoolean(ADJUST_AD_ID_UPLOADED_KEY, true)
    }

    fun clearLifecycleListener() {
        lifecycleListener = null
    }

    fun clearUploading() {
        uploading = false
    }

    /**
     * block receives the live list, not a copy, so it must not keep it after returning. The
     * finally releases the lock even if block throws. Mutex is not reentrant, so calling this
     * again inside block would suspend forever.
     */
    suspend fun <T> withEventCfgListLock(block: suspend (List<AdjustEventCfg>) -> T): T {
        eventCfgListMutex.lock()
        return try {
            block(eventCfgList)
        } finally {
            eventCfgListMutex.unlock()
        }
    }

    /**
     * Blocks both requestAdId and uploadAdId while true.
     */
    var uploading = false
    var adIdRequestAllowed = true
    /**
     * clearLifecycleListener only nulls this reference and makes no call to AppStatusManager.
     */
    var lifecycleListener: AppStatusManager.AppStateListener? = null
    
    // Adjust 广告收益货币类型
    private const val ADJUST_AD_REVENUE_CURRENCY = "USD"
}
