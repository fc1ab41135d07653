/*
 * Starts the Adjust SDK from the settings in EzCommerceSdk.data and reports ad revenue and single
 * events to it. It also sends the Adjust adid, together with the Google ad id, to the server. init
 * starts loading the event config in the background, then starts the SDK. If the adid has not been
 * uploaded yet, it calls checkUploadAdId, which leads to startUploadDelay and then uploadAdId;
 * each failure schedules the next delay. The uploading flag, curDelayIndex and the booleans saved
 * through DataMgr are shared by these steps.
 */
package com.ez.commerce.adjust

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.data.DataMgr
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.net.bean.ResponseBean
import com.ez.commerce.record.RecordMgr
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adjust SDK初始化及事件上报
 */
object AdjustMgr {
    const val TAG = "AdjustMgr"
    /**
     * Set just before the request and cleared in both callbacks, so a second trigger, such as a
     * return to the foreground, cannot start an overlapping upload.
     */
    internal var uploading = false
    /**
     * Index of the next delay in delayMillisArray; it is reset to 0 on every getAdid callback.
     */
    private var curDelayIndex = 0
    /**
     * The first upload waits 5 s, and failures then wait 15, 30, 60 and 90 s, so one chain makes
     * at most five attempts.
     */
    private val delayMillisArray: Array<Long> = arrayOf(5 * 1000L, 15 * 1000L, 30 * 1000L, 60 * 1000L, 90 * 1000L)
    /**
     * Runs the delayed uploads on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val mainScope = MainScope()
    /**
     * Filled asynchronously, so it stays empty or stale until the coroutine in fillEventCfgList
     * finishes.
     */
    internal val _eventCfgList = mutableListOf<AdjustEventCfg>()

    internal fun checkUploadAdId() {
        LogUtil.i(TAG, "Adjust 开始获取 adId")
        // Each callback restarts the retry chain from the first delay with the adid it receives.
        Adjust.getAdid { adId ->
            RecordMgr.record(
                eventName = "get_adjust_adid",
                recordRemark2 = DataMgr.recordRemark2FirstStart
            )
            //从第一个延迟开始尝试上传adId
            curDelayIndex = 0
            startUploadDelay(adId)
        }
    }

    private fun fillEventCfgList() {
        mainScope.launch {
            // Parses on a background dispatcher; the list is then replaced back on the main
            // dispatcher.
            val list = withContext(Dispatchers.Default) {
                // Missing data gives an empty string, which JSONArray rejects, so the catch in
                // parseCfgJson returns an empty list.
                val json = EzCommerceSdk.data?.adjustEventCfg ?: ""
                //解析json
                parseCfgJson(json)
            }
            _eventCfgList.clear()
            _eventCfgList.addAll(list)
        }
    }

    /**
     * Defaults to false, so a fresh install keeps trying until one upload succeeds.
     */
    internal fun getUploadAdIdSuccess(): Boolean = DataMgr.getBoolean("commerce_key_upload_ad_id_success", false)

    /**
     * Skips entries whose event_name is already marked uploaded, and missing fields become empty
     * strings. A parse error stops the loop but keeps the entries added so far; for example, three
     * entries where the second was uploaded yield two configs.
     */
    internal fun parseCfgJson(json: String): ArrayList<AdjustEventCfg> {
        LogUtil.i(TAG, "parseCfgJson json = $json")
        val list = ArrayList<AdjustEventCfg>()
        try {
            val jsonArray = org.json.JSONArray(json)
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val eventName = jsonObject.optString("event_name")
                if (isEventUploaded(eventName)) {
                    LogUtil.e(TAG, "$eventName 已经上传过，过滤")
                    continue
                }
                val eventType = jsonObject.optString("event_type")
                val eventToken = jsonObject.optString("event_token")
                val eventValue1 = jsonObject.optString("value1")
                val eventValue2 = jsonObject.optString("value2")
                list.add(AdjustEventCfg(eventType, eventName, eventToken, eventValue1, eventValue2))
                LogUtil.i(TAG, "parseCfgJson 添加到列表 eventName = $eventName")
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "parseCfgJson error", e)
        }
        return list
    }

    /**
     * Returns the live mutable list, so callers see later refills.
     */
    fun getEventCfgList(): List<AdjustEventCfg> = _eventCfgList

    fun init(application: Application) {
        fillEventCfgList()
        val data = EzCommerceSdk.data
        val token = data?.adjustAppToken
        // fillEventCfgList has already been launched at this point; returning here also skips the
        // push token step.
        if (token.isNullOrBlank()) {
            LogUtil.e(TAG, "无法初始化Adjust SDK，AppToken为空")
            return
        }
        val debug = EzCommerceSdk.debug
        // Debug builds use the sandbox environment and verbose logging.
        val environment = if (debug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION

        val config = AdjustConfig(application, token, environment)
        if (debug) {
            config.setLogLevel(LogLevel.VERBOSE)
        } else {
            config.setLogLevel(LogLevel.WARN)
        }
        Adjust.initSdk(config)
        Adjust.onResume()
        // The listener is registered only while the flag is false, and its callback checks the
        // flag again, so it does nothing after a success.
        if (!getUploadAdIdSuccess()) {
            ActivityMgr.addAppStatusListener(
                object : ActivityMgr.OnAppStatusListener {
                    //前台变后台
                    override fun onAppBackground() {
                    }

                    //后台变前台
                    override fun onAppForeground() {
                        if (!getUploadAdIdSuccess()) {
                            LogUtil.i(TAG, "应用回到前台，尝试上传adId")
                            checkUploadAdId()
                            return
                        }
                    }
                })
            //先尝试去上传adId
            checkUploadAdId()
        } else {
            LogUtil.i(TAG, "Adjust adId已经上传成功，无需再获取")
        }

        // Asks Firebase for the push token on every init; a failed task is ignored.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    setPushToken(task.result)
                }
            }
    }

    fun isEventUploaded(eventName: String): Boolean {
        // The key is the prefix plus the name, e.g. "purchase" reads
        // commerce_key_bool_event_uploaded_purchase.
        return DataMgr.getBoolean("commerce_key_bool_event_uploaded_" + eventName, false)
    }

    fun markEventUploaded(eventName: String) {
        DataMgr.putBoolean("commerce_key_bool_event_uploaded_" + eventName, true)
    }

    fun trackAdRevenue(adRevenue: Double, currency: String, adNetwork: String?, adUnitId: String?, adPlacement: String?) {
        LogUtil.i(
            TAG,
            "trackAdRevenue revenue = $adRevenue, currency = $currency, adNetwork = $adNetwork, adUnitId = $adUnitId, adPlacement = $adPlacement"
        )
        // The revenue source is always AppLovin MAX, counted as one impression per call.
        val adjustAdRevenue = AdjustAdRevenue(AdjustConfig.AD_REVENUE_APPLOVIN_MAX)
        adjustAdRevenue.setRevenue(adRevenue, currency)
        adjustAdRevenue.adImpressionsCount = 1
        adjustAdRevenue.adRevenueNetwork = adNetwork
        adjustAdRevenue.adRevenuePlacement = adPlacement
        adjustAdRevenue.adRevenueUnit = adUnitId
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    fun trackEvent(eventName: String?, eventToken: String?) {
        // Only null is rejected; empty strings still pass.
        if (eventName == null || eventToken == null) {
            LogUtil.i(TAG, "trackEvent eventName和eventToken不能为空")
            return
        }
        LogUtil.i(TAG, "trackEvent eventName = $eventName, eventToken = $eventToken")
        // 标记为已上传
        markEventUploaded(eventName)
        // The event was marked uploaded before sending, whatever Adjust does with it, so the next
        // parseCfgJson filters it out.
        val adjustEvent = AdjustEvent(eventToken)
        Adjust.trackEvent(adjustEvent)
        RecordMgr.record(eventName = eventName)
    }

    private fun setPushToken(token: String?) {
        if (token == null) {
            return
        }
        LogUtil.i(TAG, "setPushToken token = $token")
        Adjust.setPushToken(token, EzCommerceSdk.context)
    }

    internal fun setUploadAdIdSuccess(uploadSuccess: Boolean) {
        DataMgr.putBoolean("commerce_key_upload_ad_id_success", uploadSuccess)
    }

    /**
     * 延迟重试
     */
    private fun startUploadDelay(adId: String) {
        // Once all five delays are used, getOrNull returns null and the chain ends until getAdid
        // fires again.
        val tempDelay = delayMillisArray.getOrNull(curDelayIndex) ?: return
        curDelayIndex++
        handler.postDelayed({
            uploadAdId(adId)
        }, tempDelay)
    }

    private fun uploadAdId(adId: String) {
        if (uploading) {
            LogUtil.e(TAG, "正在上传中....")
            return
        }
        // Stops retries that were queued before an earlier success.
        if (getUploadAdIdSuccess()) {
            LogUtil.i(TAG, "adId = $adId，已经上传，不重复上传")
            return
        }
        uploading = true
        LogUtil.i(TAG, "adId = $adId，开始上传")
        val googleAdId = DataMgr.gaId
        // Both ids are appended as query parameters to the base upload URL.
        val url = HttpUtils.uploadAdIdUrl +
                "&advertising_id=$googleAdId" + "&ad_id=$adId"
        HttpUtils.getAsync(
            url,
            ResponseBean::class.java,
            object : HttpUtils.OkHttpCallback<ResponseBean> {
                override fun onSuccess(entity: ResponseBean) {
                    LogUtil.i(TAG, "adId = $adId，上传成功")
                    // The flag is cleared before saving success, so a new call made between the
                    // two lines still returns at the success check.
                    uploading = false
                    setUploadAdIdSuccess(true)
                    RecordMgr.record(
                        eventName = "upload_adjust_adid",
                        recordRemark2 = DataMgr.recordRemark2FirstStart
                    )
                }

                override fun onFailure(e: Exception) {
                    uploading = false
                    LogUtil.e(TAG, "adId = $adId，上传失败", e)
                    // Schedules the next delay, or does nothing once all five delays are used.
                    startUploadDelay(adId)
                }
            }
        )
    }
}
