/*
 * Builds analytics event records from one shared snapshot of device and app fields and sends them
 * to a server. recordEvent stamps the event fields on a copy of that snapshot and hands it to
 * sendRecord. sendRecord posts each record on its own and retries on failure; once the retries run
 * out, the record is stored as a database row. uploadCache later sends those rows in batches of
 * 20, adding a fresh snapshot to each batch, and deletes each batch after the server accepts it.
 * While uploading is disabled, records wait in memory until uploadDelayCache sends them.
 */
package record

import android.content.Context
import android.os.Build

import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.EzCommerceSdk

import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.config.ConfigManager
import app.consent.ActivityMgr
import app.consent.AppUtil
import app.consent.DisplayUtil
import app.consent.LogUtil
import app.consent.NetworkUtil
import app.country.HttpUtils
import prefs.SdkPreferences

import model.UploadResult

import bean.MultiRecordBean
import bean.RecordBean
import bean.SingleRecordBean

import metrics.Metrics

object RecordMgr {
    /**
     * The one shared snapshot. refreshRecordBean, updateCountry and updateMoId change it in place,
     * and recordEvent copies it for each event.
     */
    private val recordBean: RecordBean = RecordBean()
    /**
     * Holds records made while uploadEnabled is false, in arrival order. uploadDelayCache drains
     * it.
     */
    private val delayedCache = Vector<RecordBean>()

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * When false, sendRecord keeps records in delayedCache, and uploadCache returns before it
     * starts. A batch loop that is already running does not check it again.
     */
    private var uploadEnabled = true

    /**
     * Keeps uploadCache to one batch loop at a time. getAndSet claims it, and the finally block in
     * the launched coroutine releases it.
     */
    private val uploading : AtomicBoolean = AtomicBoolean(false)

    /**
     * Runs once, on first use of the object. It fills the fixed device and app fields, makes a
     * cold-start upload attempt, and then registers the triggers for later batch uploads.
     */
    init {
        val context: Context = EzCommerceSdk.getContext()
        val versionName: String = AppUtil.getVersionName(context)
        val versionCode: Int = AppUtil.getVersionCode(context)
        val installVersionCode: Int = SdkPreferences.getInstallVersionCode()
        val serverPkgName: String = EzCommerceSdk.serverPkgName
        val moId: String = SdkPreferences.getMoId()
        val inch: Double = DisplayUtil.getScreenInches(context)
        val resolution: String = DisplayUtil.getResolution(context)
        val density: Int = DisplayUtil.getDensity(context)
        val isUpgrade = SdkPreferences.isUpgrade()
        val country: String = SdkPreferences.getCountry()
        val lang: String = AppUtil.getLanguage(context)
        val firstOpenDate: Long = SdkPreferences.getFirstOpenDate()
        val openDaysCount = SdkPreferences.getOpenDaysCount()
        recordBean.versionCode = versionCode
        recordBean.versionName = versionName
        recordBean.installVersionCode = installVersionCode
        recordBean.serverPkgName = serverPkgName
        recordBean.moId = moId
        recordBean.osVersion = Build.VERSION.RELEASE
        recordBean.model = Build.MODEL
        recordBean.inch = inch
        recordBean.resolution = resolution
        recordBean.density = density
        recordBean.isUpgrade = isUpgrade
            recordBean.country = country
        recordBean.lang = lang
        recordBean.firstOpenDate = firstOpenDate
        recordBean.openDaysCount = openDaysCount
        recordBean.userStatus = SdkPreferences.getUserStatus()
        // Still subject to every gate in uploadCache, so this does nothing inside 3 minutes of the
        // last successful batch.
        uploadCache("appColdStart")
        ActivityMgr.addStatusListener(object : ActivityMgr.AppStatusListener {
            override fun onForeground() {
            }
            // Going to the background starts a batch upload. Coming to the foreground does
            // nothing.
            override fun onBackground() {
                uploadCache("onAppBackground")
            }
        })
        NetworkUtil.addConnectionListener(object : NetworkUtil.ConnectionListener {
            override fun onConnectionChanged(isConnected: Boolean) {
                // Only a change to connected starts an upload; losing the connection is ignored.
                if (isConnected) {
                    uploadCache("networkConnected")
                }
            }
        })
    }

    /**
     * 刷新会变动的字段（打开天数、距首次打开的天数等），并返回缓存。
     */
    @Synchronized
    fun refreshRecordBean(): RecordBean {
        // Synchronized, so two callers cannot interleave their writes to the shared snapshot. The
        // same instance is returned, not a copy.
        recordBean.openDaysCount = SdkPreferences.getOpenDaysCount()
        recordBean.timeZone = AppUtil.getTimeZone()
        val currentTimeMillis = System.currentTimeMillis()
        // 按 UTC+8 的自然日计算距首次打开的天数，从 1 开始
        recordBean.daysSinceFirstOpen = if (currentTimeMillis < 0L) {
            1
        } else {
            val firstOpenDate = SdkPreferences.getFirstOpenDate()
            val offset = 28800000L
            (abs(currentTimeMillis - (currentTimeMillis + offset) % 86400000L - (firstOpenDate - (offset + firstOpenDate) % 86400000L))
                    / 86400000L + 1L).toInt()
        }
        recordBean.userStatus = SdkPreferences.getUserStatus()
        return recordBean
    }

    /**
     * 覆盖国家字段
     */
    fun updateCountry(country: String) {
        // Logs and writes only when the value differs, so repeated calls with the same country
        // stay quiet.
        if (country != recordBean.country) {
            LogUtil.info("RecordMgr", "updateCountry: country = $country")
            recordBean.country = country
        }
    }

    /**
     * 覆盖 moId 字段
     */
    fun updateMoId(moId: String) {
        LogUtil.info("RecordMgr", "updateMoId: moId = $moId")
        recordBean.moId = moId
    }

    /**
     * 记录事件，并尝试立即上传。
     */
    fun recordEvent(
        eventName: String?,
        eventAction: String? = "",
        pageTag: String? = "",
        orderProduct: String? = "",
        orderId: String? = "",
        appSku: String? = "",
        skuAppType: String? = "",
        paySource: String? = "",
        cost: Double = 0.0,
        sessionId: String? = "",
        retryCount: Int = 3,
        timestamp: Long = System.currentTimeMillis(),
        includeBuildApp: Boolean = false,
    ) {
        // Records with a null or blank event name are dropped without any log.
        if (eventName.isNullOrBlank()) {
            return
        }
        // Event fields go onto the value returned by copy(), not onto the shared recordBean.
        refreshRecordBean().copy().also {
            // In debug builds every event name gets the test_ prefix, so test events stay apart on
            // the server.
            it.eventName = eventName.let { name -> if (EzCommerceSdk.debug) "test_$name" else name }
            it.eventAction = eventAction
            it.pageTag = pageTag
            it.orderProduct = orderProduct
            it.orderId = orderId
            it.appSku = appSku
            it.skuAppType = skuAppType
            it.paySource = paySource
            it.cost = cost
            // With no caller session, one id is built on first need from the device id plus the
            // current millis, and reused after that. A caller-supplied id applies only to this
            // event and does not replace the stored one.
            if (sessionId.isNullOrEmpty()) {
                if (this.sessionId.isEmpty()) {
                    this.sessionId = HttpUtils.getInstance().getDeviceId() + System.currentTimeMillis()
                }
                it.sessionId = this.sessionId
            } else {
                it.sessionId = sessionId
            }
            it.timestamp = timestamp
            // isRetry is false here, so Metrics.track runs for this first send.
            sendRecord(it, false, retryCount, includeBuildApp)
        }
    }

    /**
     * Keeps only the per-event fields, marked as the "cache" upload type, for the database row.
     * The device fields are supplied again at batch time by toMultiRecordBean.
     */
    private fun RecordBean.toSingleRecordBean() : SingleRecordBean {
        val bean = SingleRecordBean()
        bean.eventName = this.eventName
        bean.eventAction = this.eventAction
        bean.pageTag = this.pageTag
        bean.orderProduct = this.orderProduct
        bean.orderId = this.orderId
        bean.appSku = this.appSku
        bean.skuAppType = this.skuAppType
        bean.paySource = this.paySource
        bean.cost = this.cost
        bean.uploadType = "cache"
        bean.openDaysCount = this.openDaysCount
        bean.sessionId = this.sessionId
        bean.timestamp = this.timestamp
        bean.daysSinceFirstOpen = this.daysSinceFirstOpen
        bean.eventType = this.eventType
        bean.eventExtra = this.eventExtra
        return bean
    }

    /**
     * Carries only the shared device and app fields. uploadCache attaches the stored rows as
     * records.
     */
    private fun RecordBean.toMultiRecordBean() : MultiRecordBean {
        val bean: MultiRecordBean = MultiRecordBean()
        bean.versionCode = versionCode
        bean.versionName = versionName
        bean.installVersionCode = installVersionCode
        bean.serverPkgName = serverPkgName
        bean.moId = moId
        bean.osVersion = osVersion
        bean.model = model
        bean.inch = inch
        bean.resolution = resolution
        bean.density = density
        bean.isUpgrade = isUpgrade
        bean.country = country
        bean.lang = lang
        bean.firstOpenDate = firstOpenDate
        bean.userStatus = userStatus
        bean.timeZone = timeZone
        return bean
    }

    private fun getRecordBean(): RecordBean {
        return refreshRecordBean()
    }

    /**
     * 尝试上传延迟上传的记录。
     */
    fun uploadDelayCache() {
        // The early check is made without the lock. The copy-and-clear is done under the lock, so
        // records added meanwhile are either in the copy or stay in the list.
        if (delayedCache.isEmpty()) {
            return
        }
        LogUtil.info("RecordMgr", "uploadDelayCache")
        val heldList = synchronized(delayedCache) {
            ArrayList(delayedCache).also { delayedCache.clear() }
        }
        for (bean in heldList) {
            // If uploading is still disabled, sendRecord puts each record back into delayedCache.
            // Since sendRecord returned before Metrics.track when it kept them, their tracking
            // happens here.
            sendRecord(bean, false, 3, false)
        }
    }

    /**
     * 尝试上传缓存的记录。
     */
    fun uploadCache(entrance: String) {
        LogUtil.info("RecordMgr", "uploadCache start, from $entrance")
        if (!uploadEnabled) {
            LogUtil.warn("RecordMgr", "uploadCache error，当前不允许上传")
            return
        }
        val context: Context = EzCommerceSdk.getContext()
        if (!NetworkUtil.isNetworkAvailable(context)) {
            LogUtil.warn("RecordMgr", "uploadCache error，网络不可用")
            return
        }
        val lastTime = SdkPreferences.getLong(
            "commerce_key_long_last_upload_multi_record_time", 0L
        )
        // The stored time is written only after a successful batch, so failed attempts never block
        // the next one. abs also blocks a clock that moved back by less than 3 minutes.
        if (abs(System.currentTimeMillis() - lastTime) < 180000L) {
            LogUtil.error("RecordMgr", "uploadCache error，间隔时间太短（< 3 min），不能重复上传")
            return
        }
        if (uploading.getAndSet(true)) {
            LogUtil.warn("RecordMgr", "uploadCache error，另一个上传任务正在进行中")
            return
        }
        scope.launch {
            try {
                var retryCount = 0
                val retryCountMax = 3
                val pageSize = 20
                var batchSize = 0
                var totalRecords = 0
                // The loop keeps reading batches until one of these happens: the table is empty, a
                // read fails, a delete fails, or 3 uploads fail in a row. A success resets the
                // failure count.
                while (retryCount < retryCountMax) {
                    var caches: List<SingleRecordBean>
                    try {
                        caches = EzCommerceDatabase.runWithDao {
                            it.queryBatch(pageSize)
                        }
                    } catch (e: Exception) {
                        LogUtil.exception("RecordMgr", "uploadCache error，读取缓存记录失败", e)
                        break
                    }
                    if (caches.isEmpty()) {
                        break
                    }
                    batchSize = caches.size
                    // A fresh snapshot is taken for each batch, so device fields show current
                    // values, not those at event time.
                    val recordBean = getRecordBean().toMultiRecordBean()
                    recordBean.records = caches
                    val parameters = recordBean.toJSONObject().toString()
                    if (EzCommerceSdk.debug) {
                        LogUtil.info(
                            "RecordMgr",
                            "uploadCache batchSize = $batchSize, json：${recordBean.toJsonString()}",
                        )
                    }
                    try {
                        val result: UploadResult = HttpUtils.postJson(
                            HttpUtils.getMultiRecordUrl(),
                            parameters
                        )
                        LogUtil.info(
                            "RecordMgr",
                            "uploadCache success ${result.message}, batchSize = $batchSize",
                        )
                        retryCount = 0
                        totalRecords += batchSize
                        // Written after each accepted batch, so the 3-minute gap counts from the
                        // last successful batch.
                        SdkPreferences.putLong("commerce_key_long_last_upload_multi_record_time", System.currentTimeMillis())
                        // Rows are deleted only after the server accepts them. If the delete
                        // fails, this upload ends, and a later one sends the same rows again.
                        val removed = removeCache(caches)
                        ConfigManager.onRecordUploaded()
                        if (!removed) {
                            break
                        }
                    } catch (e: Exception) {
                        retryCount++
                        LogUtil.exception(
                            "RecordMgr",
                            "uploadCache failed batchSize = $batchSize, retryCount = $retryCount",
                            e,
                        )
                        if (retryCount >= retryCountMax) {
                            LogUtil.error("RecordMgr", "uploadCache error，重试次数达到上限，放弃本次上传时机")
                            break
                        } else {
                            withContext(Dispatchers.Default) {
                                // Backoff is 2^retryCount seconds: 2 s after the first failure and
                                // 4 s after the second. The third failure breaks at the check
                                // above.
                                delay(
                                    2.0.pow(retryCount).toLong() * 1000L
                                )
                            }
                        }
                    }
                }
                LogUtil.info("RecordMgr", "uploadCache end，本次上传成功 $totalRecords 条记录")
            } finally {
                uploading.set(false)
            }
        }
    }

    /**
     * Only sets the flag. Records held in delayedCache are not sent until uploadDelayCache is
     * called.
     */
    fun setUploadEnabled(enabled: Boolean) {
        uploadEnabled = enabled
    }

    /**
     * Session id shared by events whose caller gives none. It is created on first need in
     * recordEvent.
     */
    private var sessionId: String = ""

    // region 上传、缓存逻辑
    fun sendRecord(record: RecordBean, isRetry: Boolean, retryCount: Int, includeBuildApp: Boolean) {
        val json: String = record.toJSONObject().toString()
        if (!uploadEnabled) {
            // Skips a record already held, judged by RecordBean equality.
            if (!delayedCache.contains(record)) {
                if (EzCommerceSdk.debug) {
                    LogUtil.info("RecordMgr", "cache record: ${record.toJsonString()}")
                }
                delayedCache.add(record)
            }
            return
        }
        if (EzCommerceSdk.debug) {
            LogUtil.info("RecordMgr", "upload record: hashCode = ${record.hashCode()}, json = ${record.toJsonString()}")
        }

        HttpUtils.postAsync(
            HttpUtils.getRecordUrl(),
            json,  object : HttpUtils.ResultCallback<UploadResult> {
                override fun onSuccess(result: UploadResult) {
                    LogUtil.info("RecordMgr", "upload record success: hashCode = ${record.hashCode()}, eventName = ${record.eventName}")
                    ConfigManager.onRecordUploaded()
                }

                override fun onFailure(exception: Exception) {
                    LogUtil.exception("RecordMgr", "upload record failed: hashCode = ${record.hashCode()}, eventName = ${record.eventName}", exception)
                    // retryCount counts the attempts left. With the default 3, failures retry with
                    // 2 and then 1, and a failure at 1 goes to the database, so there are 3 posts
                    // at most. Retries start at once, with no delay.
                    if (retryCount - 1 > 0) {
                        retrySendRecord(record, retryCount - 1, includeBuildApp)
                    }
                    else {
                        // The stored row is sent later by uploadCache.
                        saveCache(record.toSingleRecordBean())
                    }
                }
            })

        // Tracking runs right after the post is queued, whatever its outcome. Retries pass isRetry
        // true, so each event is tracked once.
        if (!includeBuildApp && !isRetry) {
            Metrics.track(
                record.eventName,
                record.eventAction,
                record.pageTag,
                record.orderProduct,
                record.orderId,
                record.appSku,
                record.skuAppType,
                record.paySource,
                record.cost,
                record.sessionId,
            )
        }
    }

    private fun retrySendRecord(record: RecordBean, retryCount: Int, includeBuildApp: Boolean)  {
        sendRecord(record, true, retryCount, includeBuildApp)
    }

    private fun saveCache(cache: SingleRecordBean) {
        // Runs without waiting. If the insert fails, the record is only logged and is not kept
        // anywhere else.
        scope.launch {
            try {
                EzCommerceDatabase.runWithDao {
                    it.insert(cache)
                }
            } catch (e: Exception) {
                LogUtil.exception("RecordMgr", "saveCache failed", e)
            }
        }
    }

    /**
     * A false result makes uploadCache stop its loop, so rows that could not be deleted are not
     * posted again in the same run.
     */
    private suspend fun removeCache(caches: List<SingleRecordBean>): Boolean {
        try {
            EzCommerceDatabase.runWithDao {
                it.delete(caches)
            }
            if (EzCommerceSdk.debug) {
                LogUtil.info("RecordMgr", "removeCache ${caches.map { it.id }} success")
            }
            return true
        } catch (e: Exception) {
            LogUtil.exception("RecordMgr", "removeCache failed", e)
            return false
        }
    }
    // endregion 上传、缓存逻辑
}
