/*
 * Collects analytics events into records that carry a shared device and app snapshot, and sends
 * each one to a collect endpoint, retrying or writing it to a local database table when sending
 * fails. recordEvent copies the refreshed shared record, fills in event fields and passes the copy
 * to uploadRecord, which posts it asynchronously or keeps it in memory while uploads are switched
 * off. uploadCache later drains stored rows in batches of up to twenty, wrapped in the current
 * snapshot, on cold start, when the app goes to background and when the network reconnects.
 * initCacheLogic must be called to replay held records and register those triggers, and debug
 * builds fail fast on uploads sent before the first logic activity has started.
 */
package recordcache

import firebase.AnalyticsManager
import android.os.Build
import com.ez.commerce.net.bean.ResponseBean
import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.EzCommerceSdk
import app.commerce.EzCommercePrefs
import app.config.ConfigManager
import app.country.HttpUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ez.commerce.record.bean.MultiRecordBean as BatchRecordData
import com.ez.commerce.record.bean.CacheRecordItem as CacheRecord
import com.ez.commerce.record.bean.RecordBean as RecordData
import app.util.AppStatusManager
import app.util.DeviceUtil
import app.util.DisplayUtil
import app.util.LogUtil
import app.util.NetworkUtil
import java.util.Vector
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.pow

/**
 * A singleton, so the snapshot, session id, held records and upload switch are shared by every
 * caller in the process.
 */
object RecordMgr {
    private const val TAG: String = "RecordMgr"
    private const val KEY_LONG_LAST_UPLOAD_MULTI_RECORD_TIME = "commerce_key_long_last_upload_multi_record_time"
    /**
     * Option bits read by recordEvent: RETRY gives a record three posts, TIME stamps it with the
     * current clock, and ADJUST clears isRetry so the analytics log in uploadRecord still runs.
     */
    private const val RECORD_OPTIONS_RETRY = 0x800
    private const val RECORD_OPTIONS_TIME = 0x1000
    private const val RECORD_OPTIONS_ADJUST = 0x2000

    /**
     * Shared snapshot of device and app fields, filled once in init and then changed by
     * refreshRecord, updateCountry and updateMoId; recordEvent copies it before adding event
     * fields.
     */
    private val currentRecord: RecordData

    // 上传开关，关闭时待上传的记录缓存在内存中
    private var uploadEnabled = true
    /**
     * Records kept while uploadEnabled is false; Vector gives synchronized access, and
     * uploadRecord skips a record already present by equality, so each record is held only once
     * until uploadDelayCache sends it.
     */
    private val delayedRecords = Vector<RecordData>()
    // Held records that were sent with isRetry set, so replaying them keeps that flag.
    private val delayedRetryRecords = Vector<RecordData>()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Shared by all events in this process; empty until the first event, then set to the client id
     * followed by the current time in milliseconds.
     */
    private var sessionId: String

    /**
     * Set while a drain runs, so uploadCache started from another trigger returns instead of
     * reading and posting the same rows twice.
     */
    private val uploading = AtomicBoolean(false)
    // 上传延期最大重试次数
    private const val MAX_DELAY_RETRY_COUNT = 3

    private var appStateListener: AppStatusManager.AppStateListener? = null
    private var networkListener: NetworkUtil.ConnectionListener? = null

    /**
     * Static values are read once here; per-event values such as network type, dayIndex and
     * daysSinceFirstOpen are overwritten in refreshRecord before each use.
     */
    init {
        val context = EzCommerceSdk.context
        val appVersion = DeviceUtil.getVersionName(context)
        val appVersionCode = DeviceUtil.getVersionCode(context)
        val firstInstallVersionCode = EzCommercePrefs.getFirstInstallVersionCode()
        val packageName = EzCommerceSdk.serverPkgName
        val moId = EzCommercePrefs.getMoId()
        val screenInch = DisplayUtil.getScreenInch(context)
        val screenSize = DisplayUtil.getScreenSize(context)
        val densityDpi = DisplayUtil.getDensityDpi(context)
        val isUpdated = EzCommercePrefs.isAppUpdated()
        val country = EzCommercePrefs.getCountry()
        val language = DeviceUtil.getLanguageTag(context)
        val firstOpenTime = EzCommercePrefs.getFirstOpenTime()
        val daysSinceFirstOpen = EzCommercePrefs.getDaysSinceFirstOpen()
        currentRecord = RecordData()
        currentRecord.appVersion = appVersionCode
        currentRecord.appVersionName = appVersion
        currentRecord.appRawVersion = firstInstallVersionCode
        currentRecord.packageName = packageName
        currentRecord.mobileId = moId
        currentRecord.osVersion = Build.VERSION.RELEASE
        currentRecord.phoneModel = Build.MODEL
        currentRecord.screenInch = screenInch
        currentRecord.screenWH = screenSize
        currentRecord.dpi = densityDpi
        currentRecord.upgradeUser = isUpdated
        currentRecord.country = country
        currentRecord.lang = language
        currentRecord.firstDate = firstOpenTime
        currentRecord.installDays = daysSinceFirstOpen
        currentRecord.firstInstall = EzCommercePrefs.isFirstLaunch()
        sessionId = ""
    }

    /**
     * Returns the shared instance itself after refreshing it, not a copy.
     */
    private fun getCurrentRecord(): RecordData {
        return refreshRecord()
    }

    /**
     * Returns early without logging when the country is unchanged; only records copied after this
     * call carry the new value.
     */
    fun updateCountry(country: String) {
        val newCountry = country
        if (newCountry == currentRecord.country) {
            return
        }
        LogUtil.info(TAG, "updateCountry: country = $country")
        currentRecord.country = newCountry
    }

    /**
     * Builds one event record and hands it to uploadRecord; a null or blank name drops the event
     * before any state changes. Example: options 0x1002 empties param1, stamps the current time
     * and leaves one post before the record is stored in the database.
     */
    fun recordEvent(
        name: String?,
        param1: String? = "",
        param2: String? = "",
        param3: String? = "",
        param4: String? = "",
        param5: String? = "",
        param6: String? = "",
        param7: String? = "",
        amount: Double = 0.0,
        isRetry: Boolean = false,
        options: Int = 0
    ) {
        // options 中对应位被置位的参数取默认值
        val eventParam1 = if ((options and 0x2) != 0) "" else param1
        val eventParam2 = if ((options and 0x4) != 0) "" else param2
        val eventParam3 = if ((options and 0x8) != 0) "" else param3
        val eventParam4 = if ((options and 0x10) != 0) "" else param4
        val eventParam5 = if ((options and 0x20) != 0) "" else param5
        val eventParam6 = if ((options and 0x40) != 0) "" else param6
        val eventParam7 = if ((options and 0x80) != 0) "" else param7
        val eventAmount = if ((options and 0x100) != 0) 0.0 else amount
        var sessionId: String? = null
        // Without the RETRY bit the count is 0, so the first failed post stores the record at
        // once; with it the record gets three posts.
        val retryCount = if ((options and RECORD_OPTIONS_RETRY) != 0) 3 else 0
        val time = if ((options and RECORD_OPTIONS_TIME) != 0) System.currentTimeMillis() else 0L
        val isAdjust = if ((options and RECORD_OPTIONS_ADJUST) != 0) false else isRetry
        var eventName = name
        if (eventName.isNullOrBlank()) {
            return
        }
        // Copying keeps the event fields set below out of the shared snapshot and out of other
        // events still in flight.
        val record = getCurrentRecord().copy()
        if (EzCommerceSdk.debug) {
            eventName = "test_$eventName"
        }
        record.event = eventName
        record.entrance = eventParam1
        record.location = eventParam2
        record.remark = eventParam3
        record.remark2 = eventParam4
        record.plan = eventParam5
        record.remark3 = eventParam6
        record.remark4 = eventParam7
        record.revenue = eventAmount
        if (sessionId.isNullOrEmpty()) {
            if (this.sessionId.isEmpty()) {
                this.sessionId = HttpUtils.getClientInfo().getClientId() + System.currentTimeMillis()
            }
            record.sessionId = this.sessionId
        } else {
            record.sessionId = sessionId
        }
        record.logTime = time
        uploadRecord(record, false, retryCount, isAdjust)
    }

    /**
     * Fire-and-forget insert on the IO scope; a stored row is sent again only by a later
     * uploadCache drain. A failed insert is only logged.
     */
    private fun saveToDb(record: CacheRecord) {
        scope.launch {
            try {
                EzCommerceDatabase.withDao { it.insertCache(record) }
            } catch (e: Exception) {
                LogUtil.logException(TAG, "saveCache failed", e)
            }
        }
    }

    /**
     * Keeps only event-level fields and marks the row as cache; device and app fields are not
     * stored, so a drained batch reports the snapshot current at drain time through toBatchRecord.
     */
    private fun toEntity(record: RecordData): CacheRecord {
        val entity = CacheRecord()
        entity.logTime = record.logTime
        entity.event = record.event
        entity.entrance = record.entrance
        entity.location = record.location
        entity.remark = record.remark
        entity.remark2 = record.remark2
        entity.plan = record.plan
        entity.remark3 = record.remark3
        entity.remark4 = record.remark4
        entity.msg = "cache"
        entity.installDays = record.installDays
        entity.revenue = record.revenue
        entity.installDaysNature = record.installDaysNature
        entity.adNetwork = record.adNetwork
        return entity
    }

    /**
     * Passes isFromDb as true so uploadRecord does not repeat the analytics log for an event it
     * already logged.
     */
    private fun retryRecord(record: RecordData, retryCount: Int, isRetry: Boolean) {
        uploadRecord(record, true, retryCount, isRetry)
    }

    /**
     * Starts the post and returns at once; the callback chooses between another post and storing
     * the record. The AnalyticsManager log runs right after the post starts, whatever its outcome,
     * unless isRetry or isFromDb is true.
     */
    private fun uploadRecord(
        record: RecordData,
        isFromDb: Boolean,
        retryCount: Int,
        isRetry: Boolean
    ) {
        // check throws IllegalStateException, so in debug builds a record sent before the first
        // logic activity has started crashes the app, with the record's JSON in the message.
        check(!(EzCommerceSdk.debug && !EzCommerceSdk.hadStartFirstLogicAct)) {
            "别在启动Activity之前发送统计:" + record
        }
        val data = record.toJSONObject().toString()
        // 手动上传开关
        if (!uploadEnabled) {
            if (!delayedRecords.contains(record)) {
                if (EzCommerceSdk.debug) {
                    LogUtil.info(TAG, "cache record: ${record}")
                }
                delayedRecords.add(record)
                if (isRetry) {
                    delayedRetryRecords.add(record)
                }
            }
            return
        }

        if (EzCommerceSdk.debug) {
            LogUtil.info(TAG, "upload record: hashCode = ${record.hashCode()}, json = ${record}")
        }
        HttpUtils.postJsonAsync(HttpUtils.getCollectUrl(), data, object : HttpUtils.ResponseCallback<ResponseBean> {
            override fun onSuccess(result: ResponseBean) {
                LogUtil.info(TAG, "upload record success: hashCode = ${record.hashCode()}, eventName = ${record.event}")
                // Runs after every successful single upload, not only the first.
                ConfigManager.checkRequestWhenFirstStatisticsUploaded()
            }

            override fun onFailure(ex: Exception) {
                LogUtil.logException(TAG,
                    "upload record failed: hashCode = ${record.hashCode()}, eventName = ${record.event}", ex)
                // retryCount counts the posts left: starting at 3, failures leave 2 and then 1,
                // and the third failure gives 0 and stores the record; starting at 0 gives -1,
                // which stores it after the first failure.
                val count = retryCount - 1
                if (count > 0) {
                    retryRecord(record, count, isRetry)
                } else {
                    saveToDb(toEntity(record))
                }
            }
        })

        if (isRetry || isFromDb) {
            return
        }
        AnalyticsManager.logCustomEvent(
            record.event,
            record.entrance,
            record.location,
            record.plan,
            record.adNetwork,
            record.revenue,
            record.remark,
            record.remark2,
            record.remark3,
            record.remark4
        )
    }

    /**
     * Switching off makes uploadRecord hold records and makes uploadCache return; switching back
     * on sends the held records once the first logic activity has started (before that,
     * initCacheLogic sends them).
     */
    fun setUploadEnabled(enabled: Boolean) {
        uploadEnabled = enabled
        if (enabled && EzCommerceSdk.hadStartFirstLogicAct) {
            uploadDelayCache()
        }
    }

    /**
     * Sends the held records, each with MAX_DELAY_RETRY_COUNT posts, and forgets them; while
     * uploads are still off uploadRecord holds them again.
     */
    private fun uploadDelayCache() {
        val records = synchronized(delayedRecords) {
            ArrayList(delayedRecords).also { delayedRecords.clear() }
        }
        if (records.isNotEmpty()) {
            LogUtil.info(TAG, "uploadDelayCache")
            for (record in records) {
                uploadRecord(record, false, MAX_DELAY_RETRY_COUNT, delayedRetryRecords.remove(record))
            }
        }
    }

    /**
     * Copies only device and app fields, so the batch describes the device once while the cached
     * rows in its list carry the per-event fields.
     */
    private fun toBatchRecord(record: RecordData): BatchRecordData {
        val batchRecord = BatchRecordData()
        batchRecord.appVersion = record.appVersion
        batchRecord.appRawVersion = record.appRawVersion
        batchRecord.appVersionName = record.appVersionName
        batchRecord.packageName = record.packageName
        batchRecord.mobileId = record.mobileId
        batchRecord.osVersion = record.osVersion
        batchRecord.phoneModel = record.phoneModel
        batchRecord.screenInch = record.screenInch
        batchRecord.screenWH = record.screenWH
        batchRecord.dpi = record.dpi
        batchRecord.upgradeUser = record.upgradeUser
        batchRecord.country = record.country
        batchRecord.lang = record.lang
        batchRecord.firstInstall = record.firstInstall
        batchRecord.firstDate = record.firstDate
        return batchRecord
    }

    /**
     * Changes the shared snapshot, so only records copied after this call carry the new moId.
     */
    fun updateMoId(moId: String) {
        LogUtil.info(TAG, "updateMoId: moId = $moId")
        currentRecord.mobileId = moId
    }

    /**
     * Guards run in order: debug activity check, upload switch, network, a three minute throttle,
     * then the reentrancy flag, so the flag is set only when a drain actually starts.
     */
    private fun uploadCache(from: String) {
        LogUtil.info(TAG, "uploadCache start, from $from")
        if (EzCommerceSdk.debug && !EzCommerceSdk.hadStartFirstLogicAct) {
            throw IllegalStateException("别在启动Activity之前发送缓存统计:$from")
        }
        // 手动上传开关
        if (!uploadEnabled) {
            LogUtil.warn(TAG, "uploadCache error，当前不允许上传")
            return
        }
        if (!NetworkUtil.isNetworkConnected(EzCommerceSdk.context)) {
            LogUtil.warn(TAG, "uploadCache error，网络不可用")
            return
        }
        val lastUploadTime = EzCommercePrefs.getLong(KEY_LONG_LAST_UPLOAD_MULTI_RECORD_TIME, 0)
        // abs also treats a stored time up to three minutes ahead of the clock as too recent; the
        // time is stored only after a successful batch, so failed drains do not start the
        // throttle.
        if (abs(System.currentTimeMillis() - lastUploadTime) < 180 * 1000L) {
            LogUtil.error(TAG, "uploadCache error，间隔时间太短（< 3 min），不能重复上传")
            return
        }
        // 重入处理
        if (uploading.getAndSet(true)) {
            LogUtil.warn(TAG, "uploadCache error，另一个上传任务正在进行中")
            return
        }
        val maxRetryTimes = 3
        val maxSingleBatchSize = 20
        // Reads up to twenty rows per pass until the table is empty; a successful post resets
        // retryCount, so the three attempts apply to each batch, not to the whole drain.
        scope.launch {
            try {
                var retryCount = 0
                var exception: Exception? = null
                var totalSize = 0
                while (retryCount < maxRetryTimes) {
                    val cacheRecords: MutableList<CacheRecord>
                    try {
                        cacheRecords = EzCommerceDatabase.withDao {
                            it.queryCaches(maxSingleBatchSize)
                        }
                    } catch (e: Exception) {
                        // A database read failure ends the drain at once without retries; the
                        // exception is logged after the loop.
                        exception = e
                        break
                    }
                    if (cacheRecords.isEmpty()) {
                        break
                    }
                    val batchSize = cacheRecords.size
                    val record = toBatchRecord(getCurrentRecord())
                    record.cacheList = cacheRecords
                    val data = record.toJSONObject().toString()
                    if (EzCommerceSdk.debug) {
                        LogUtil.info(TAG, "uploadCache batchSize = $batchSize, json：${record}")
                    }
                    try {
                        val handledResponse = HttpUtils.postJson(HttpUtils.getCollectBatchUrl(), data)
                        LogUtil.info(TAG, "uploadCache success ${handledResponse.message}, batchSize = $batchSize")
                        retryCount = 0
                        totalSize += batchSize
                        EzCommercePrefs.setLong(KEY_LONG_LAST_UPLOAD_MULTI_RECORD_TIME, System.currentTimeMillis())
                        // Rows are deleted only after the server accepted them; a failed delete
                        // ends the drain, so undeleted rows are posted again only by a later one.
                        val removed = removeCacheRecords(cacheRecords)
                        ConfigManager.checkRequestWhenFirstStatisticsUploaded()
                        if (!removed) {
                            break
                        }
                    } catch (e: Exception) {
                        retryCount++
                        LogUtil.logException(TAG, "uploadCache failed batchSize = $batchSize, retryCount = $retryCount", e)
                        if (retryCount >= maxRetryTimes) {
                            LogUtil.error(TAG, "uploadCache error，重试次数达到上限，放弃本次上传时机")
                            break
                        }
                        // Waits 2^n seconds after failure n of a batch, 2 s after the first and 4
                        // s after the second; the third failure breaks before waiting and leaves
                        // the rows for a later trigger.
                        withContext(Dispatchers.Default) {
                            // 指数退避
                            delay(2.0.pow(retryCount.toDouble()).toLong() * 1000L)
                        }
                    }
                }
                if (exception != null) {
                    LogUtil.logException(TAG, "uploadCache error，读取缓存记录失败", exception)
                }
                LogUtil.info(TAG, "uploadCache end，本次上传成功 $totalSize 条记录")
            } finally {
                // Clearing in finally means an exception thrown in the drain cannot leave later
                // drains blocked.
                uploading.set(false)
            }
        }

    }

    private suspend fun removeCacheRecords(cacheRecords: List<CacheRecord>): Boolean {
        try {
            EzCommerceDatabase.withDao { it.deleteCaches(ArrayList(cacheRecords.map { it.id })) }
            if (EzCommerceSdk.debug) {
                LogUtil.info(TAG, "removeCache ${cacheRecords.map { it.id }} success")
            }
            return true
        } catch (e: Exception) {
            LogUtil.logException(TAG, "removeCache failed", e)
            return false
        }
    }

    /**
     * Replays held records with MAX_DELAY_RETRY_COUNT posts each, starts a cold start drain and
     * registers the background and network triggers; the null checks stop repeated calls from
     * adding the same listeners twice.
     */
    fun initCacheLogic() {
        LogUtil.info(TAG, "initCacheLogic")
        // 上传由SDK暂緩上传的数据
        uploadDelayCache()

        // 上传已经缓存的数据
        uploadCache("appColdStart")
        if (appStateListener == null) {
            val listener = OnUploadCacheFromBackgroundListener()
            AppStatusManager.addAppStateListener(listener)
            appStateListener = listener
        }

        // 上传已经缓存的数据
        if (networkListener == null) {
            val listener = OnUploadCacheFromNetworkListener()
            NetworkUtil.addConnectionListener(listener)
            networkListener = listener
        }
    }

    /**
     * Only moving to background starts a drain; moving to foreground does nothing.
     */
    private class OnUploadCacheFromBackgroundListener : AppStatusManager.AppStateListener {
        override fun onAppForeground() {
        }

        override fun onAppBackground() {
            uploadCache("onAppBackground")
        }
    }

    /**
     * Only a change to connected starts a drain, and the throttle and reentrancy guards in
     * uploadCache still apply.
     */
    private class OnUploadCacheFromNetworkListener : NetworkUtil.ConnectionListener {
        override fun onConnectedChanged(isConnected: Boolean) {
            if (isConnected) {
                uploadCache("networkConnected")
            }
        }
    }

    // 生成 record 前调用此接口，主要用来更新部分动态数据
    @Synchronized
    fun refreshRecord(): RecordData {
        // Synchronized so concurrent callers do not interleave updates to the shared snapshot;
        // recordEvent copies the result after the lock is released.
        currentRecord.installDays = EzCommercePrefs.getDaysSinceFirstOpen()
        currentRecord.netType = DeviceUtil.getNetworkTypeCode()
        val now = System.currentTimeMillis()
        val n: Int
        if (now < 0L) {
            n = 1
        } else {
            // 按东八区的自然日计算距首次打开的天数
            val firstOpen = EzCommercePrefs.getFirstOpenTime()
            var time = now
            val offset = 8 * 60 * 60 * 1000L
            val oneDayMs = 1000L * 60 * 60 * 24
            time += offset
            time %= oneDayMs
            // time becomes the epoch time of the current day's midnight at UTC+8: shift now by
            // eight hours, take the part of the day already elapsed, and subtract it from now. The
            // first open time is cut to its midnight the same way below.
            time = now - time
            var firstOpenTime = firstOpen
            val offsetFirstOpen = 8 * 60 * 60 * 1000L
            val oneDayMs2 = 1000L * 60 * 60 * 24
            firstOpenTime += offsetFirstOpen
            firstOpenTime %= oneDayMs2
            firstOpenTime = firstOpen - firstOpenTime
            val dayDiff = abs(time - firstOpenTime)
            // Whole days between the two midnights plus one, so the day of first open is 1.
            // Example: first open at 23:00 UTC+8 and now 01:00 the next day gives midnights one
            // day apart and dayIndex 2, though only two hours passed.
            n = ((dayDiff / (1000L * 60 * 60 * 24)) + 1).toInt()
        }
        currentRecord.installDaysNature = n
        // Read again on every refresh, so each record carries the stored flag as it is when the
        // record is built.
        currentRecord.firstInstall = EzCommercePrefs.isFirstLaunch()
        return currentRecord
    }
}
