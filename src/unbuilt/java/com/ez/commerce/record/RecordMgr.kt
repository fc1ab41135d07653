/*
 * Records analytics events and posts them as JSON, with a local database as the fallback when
 * sending fails. Each event starts from a copy of one shared device and app profile, adds its own
 * fields, and goes to the record endpoint. Failed sends are retried, then stored as cache rows. On
 * cold start, when the app goes to the background and when the network reconnects, uploadCache
 * sends the stored rows in batches of 20 under one profile header. While canUpload is false,
 * events wait in memory until uploadDelayCache replays them.
 */
package com.ez.commerce.record

import android.os.Build
import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.data.DataMgr
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.net.bean.ResponseBean
import com.ez.commerce.record.bean.CacheRecordItem
import com.ez.commerce.record.bean.MultiRecordBean
import com.ez.commerce.record.bean.RecordBean
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DisplayUtil
import com.ez.commerce.utils.FirebaseUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.NetworkUtil
import java.util.Vector
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * As a Kotlin object, the init block runs on first access. That run fills the profile, tries a
 * cache upload and registers the lifecycle and network listeners.
 */
object RecordMgr {
    private const val TAG = "RecordMgr"

    /**
     * Shared profile, filled once by fillPreData. getRecordBean, updateCountry and updateMoId
     * change it later. record copies it so that per-event fields never land on the shared
     * instance.
     */
    private val mRecordBean = RecordBean()
    /**
     * Vector, so each add and clear holds the list's own lock. record fills it only while
     * canUpload is false.
     */
    private val delayRecordBeanList = Vector<RecordBean>()

    private val recordScope = CoroutineScope(Dispatchers.Default)

    /**
     * Gates both record and uploadCache. When it is false, record holds events here, uploadCache
     * returns early, and uploadDelayCache replays the held events.
     */
    var canUpload: Boolean = true


    init {
        // Must run before uploadCache, because each batch header is built from mRecordBean.
        fillPreData()
        uploadCache("appColdStart")

        ActivityMgr.addAppStatusListener(object : ActivityMgr.OnAppStatusListener {
            override fun onAppForeground() {

            }

            override fun onAppBackground() {
                // Each background switch asks for an upload; the 3-minute spacing inside
                // uploadCache limits how often one actually happens.
                uploadCache("onAppBackground")
            }
        })

        NetworkUtil.addListener(object : NetworkUtil.NetworkChangeListener {
            override fun onNetworkChange(isConnected: Boolean) {
                if (isConnected) {
                    uploadCache("networkConnected")
                }
            }
        })
    }

    /**
     * Reads the values that stay fixed for the process, once. The package name comes from the SDK
     * data when that is non-null and falls back to the context package name.
     */
    private fun fillPreData() {
        val context = EzCommerceSdk.getContext()

        // 应用版本号
        val appVersion = AppUtil.getVersionName(context)
        val appVersionCode = AppUtil.getVersionCode(context)

        // 首次安装的版本号
        val appRawVersion = DataMgr.getFirstInstallVersionCode()

        // 包名
        val packageName = EzCommerceSdk.getData()?.pkgName ?: context.packageName

        // 设备 id
        val mobileId = DataMgr.getMoId()

        val screenInch = DisplayUtil.getScreenInch(context)
        val screenWH = DisplayUtil.getScreenWHStr(context)
        val dpi = DisplayUtil.dpi(context)
        val upgradeUser = DataMgr.isUpgradeUser()
        val country = DataMgr.getCountry()
        val language = AppUtil.getLanguage(context)

        val firstOpenTime = DataMgr.getFirstOpenTime()
        val installDays = DataMgr.installDays

        mRecordBean.appVersion = appVersionCode
        mRecordBean.appVersionName = appVersion
        mRecordBean.appRawVersion = appRawVersion
        mRecordBean.packageName = packageName
        mRecordBean.mobileId = mobileId
        mRecordBean.osVersion = Build.VERSION.RELEASE
        mRecordBean.phoneModel = Build.MODEL
        mRecordBean.screenInch = screenInch
        mRecordBean.screenWH = screenWH
        mRecordBean.dpi = dpi
        mRecordBean.upgradeUser = upgradeUser
        mRecordBean.country = country
        mRecordBean.lang = language
        mRecordBean.firstDate = firstOpenTime
        mRecordBean.installDays = installDays
        mRecordBean.firstInstall = DataMgr.getFirstLaunch()
    }

    /**
     * Refreshes the fields that change over time and returns the shared instance itself. Callers
     * either copy it (record) or read it straight away (toMultiRecordBean).
     */
    @Synchronized
    private fun getRecordBean(): RecordBean {
        mRecordBean.installDays = DataMgr.installDays
        mRecordBean.netType = AppUtil.getNetworkConnectionType(EzCommerceSdk.getContext())
        mRecordBean.installDaysNature = DataMgr.installRawDay

        return mRecordBean
    }

    /**
     * Runs on the background scope and is called after a batch upload succeeds. Failures are only
     * logged, so those rows stay and are sent again later.
     */
    internal fun removeCache(cacheRecordItems: List<CacheRecordItem>) {
        recordScope.launch {
            try {
                val dao = EzCommerceDatabase.getDatabase(EzCommerceSdk.getContext()).cacheRecordDao()

                // Ids come from rows read by getAllRecords, so they match the stored keys.
                val idList = cacheRecordItems.map { it.id }
                dao.deleteByIds(idList)

                if (EzCommerceSdk.debug) {
                    LogUtil.i(
                        TAG, "removeCache " + cacheRecordItems.map {
                            it.event
                        } + " success"
                    )
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "removeCache failed", e)
            }
        }
    }

    // 保存缓存数据
    internal fun saveCache(cacheRecordItem: CacheRecordItem) {
        // Called by record once the retries are used up. The insert runs off the caller's thread.
        recordScope.launch {
            try {
                val dao = EzCommerceDatabase.getDatabase(EzCommerceSdk.getContext()).cacheRecordDao()

                dao.insertRecord(cacheRecordItem)

                LogUtil.i(TAG, "saveCache " + cacheRecordItem.event + " success")
            } catch (e: Exception) {
                LogUtil.e(TAG, "saveCache failed", e)
            }
        }
    }

    /**
     * Copies only the per-event fields plus install days and network type. Device fields are not
     * stored per row because each batch carries one shared header from toMultiRecordBean. msg
     * marks the row as coming from the cache.
     */
    internal fun toCacheBean(recordBean: RecordBean): CacheRecordItem {
        val cacheItem = CacheRecordItem().apply {
            this.event = recordBean.event
            this.entrance = recordBean.entrance
            this.location = recordBean.location
            this.remark = recordBean.remark
            this.remark2 = recordBean.remark2
            this.adNetwork = recordBean.adNetwork
            this.revenue = recordBean.revenue
            this.plan = recordBean.plan
            this.logTime = recordBean.logTime
            this.msg = "cache"
            this.installDays = recordBean.installDays
            this.netType = recordBean.netType
            this.installDaysNature = recordBean.installDaysNature
        }

        return cacheItem
    }

    /**
     * Builds a batch header holding only the profile fields. uploadCache attaches the rows
     * afterwards as cacheList.
     */
    private fun toMultiRecordBean(recordBean: RecordBean): MultiRecordBean {
        val multiRecordBean = MultiRecordBean().apply {
            this.packageName = recordBean.packageName
            this.appVersion = recordBean.appVersion
            this.appRawVersion = recordBean.appRawVersion
            this.appVersionName = recordBean.appVersionName

            this.mobileId = recordBean.mobileId
            this.os = recordBean.os
            this.osVersion = recordBean.osVersion
            this.phoneModel = recordBean.phoneModel
            this.screenInch = recordBean.screenInch
            this.screenWH = recordBean.screenWH
            this.dpi = recordBean.dpi
            this.upgradeUser = recordBean.upgradeUser
            this.country = recordBean.country
            this.lang = recordBean.lang
            this.firstInstall = recordBean.firstInstall
            this.firstDate = recordBean.firstDate
        }

        return multiRecordBean
    }

    /**
     * Checks three guards in order: network, canUpload, then the time since the last successful
     * batch. After that a coroutine does the reading and posting, so the method returns right away
     * and releases the object lock before any request is made.
     */
    @JvmStatic
    @Synchronized
    fun uploadCache(entrance: String) {
        LogUtil.i(TAG, "uploadCache start, from $entrance")

        if (!NetworkUtil.isNetworkAvailable(EzCommerceSdk.getContext())) {
            LogUtil.w(TAG, "uploadCache error，网络不可用")
            return
        }

        if (!canUpload) {
            LogUtil.w(TAG, "uploadCache error，当前不允许上传")
            return
        }

        // The time is written only in a batch's onSuccess, so failed uploads never start the wait.
        // For example, after a success at time t, a call at t+2 min returns and a call at t+3 min
        // proceeds.
        val lastUploadTime = DataMgr.getLong("commerce_key_long_last_upload_multi_record_time", 0)
        if (abs((System.currentTimeMillis() - lastUploadTime)) < 3 * 60 * 1000) {
            LogUtil.e(TAG, "uploadCache error，间隔时间太短（< 3 min），不能重复上传")
            return
        }

        recordScope.launch {

            val dao = EzCommerceDatabase.getDatabase(EzCommerceSdk.getContext()).cacheRecordDao()
            val allCaches = dao.getAllRecords()
            if (allCaches.isEmpty()) {
                LogUtil.i(TAG, "uploadCache end，没有需要上传的数据")
                return@launch
            }

            // 每 20 条数据同时上传到服务器
            var startIndex = 0
            while (true) {
                // With 45 rows the loop makes batches 0..19, 20..39 and 40..44, so batchSize is
                // 20, 20 and then 5.
                val batchSize = (allCaches.size - startIndex).coerceAtMost(20)
                // endIndex is inclusive
                val endIndex = startIndex + batchSize - 1

                val batchList = allCaches.subList(startIndex, endIndex + 1)
                // Copies the subList view so the callback's removeCache gets its own list.
                val uploadList = ArrayList(batchList)

                // Fixed copies for the callbacks, since startIndex changes on the next pass.
                val curStartIndex = startIndex
                val curEndIndex = endIndex
                val curBatchSize = batchSize

                // Refreshed per batch, so network type and install days are current for each
                // request.
                val bean = getRecordBean()
                val multiRecordBean = toMultiRecordBean(bean).apply {
                    this.cacheList = uploadList
                }
                val json = multiRecordBean.toJSONObject().toString()

                LogUtil.i(TAG, "uploadCache startIndex = $startIndex, endIndex = $endIndex, 当前批次大小 = $batchSize, json：$json")
                // The loop moves to the next batch as soon as this call returns. Each batch
                // succeeds or fails on its own, and only successful batches are deleted and update
                // the last-upload time.
                HttpUtils.postJsonAsync(HttpUtils.multiRecordUrl, json, ResponseBean::class.java,
                    object : HttpUtils.OkHttpCallback<ResponseBean> {
                        override fun onFailure(e: Exception) {
                            LogUtil.e(
                                TAG, "uploadCache failed startIndex = $curStartIndex, endIndex = $curEndIndex, size = " + curBatchSize,
                                e
                            )
                        }

                        override fun onSuccess(result: ResponseBean) {
                            LogUtil.i(TAG, "uploadCache success startIndex = $curStartIndex, endIndex = $curEndIndex, size = $curBatchSize")

                            // 保存上次成功缓存数据的时间（主要用于控制多条数据上传的频次）
                            DataMgr.putLong("commerce_key_long_last_upload_multi_record_time", System.currentTimeMillis())

                            // 成功的话，删除缓存数据
                            removeCache(uploadList)
                        }
                    })

                // Stops once the batch reaches the last row; otherwise the next batch starts just
                // after this one.
                if (endIndex >= allCaches.lastIndex) {
                    break
                }

                startIndex = endIndex + 1
            }

            LogUtil.i(TAG, "所有缓存上传完毕")
        }
    }

    /**
     * isRetry and retryRemainTimes are set by the retry path. logTime keeps the first attempt's
     * time across retries and replays.
     */
    fun record(
        event: String?,
        entrance: String? = "",
        location: String? = "",
        remark: String? = "",
        remark2: String? = "",
        adNetwork: String? = "",
        revenue: Double = 0.0,
        plan: String? = "",
        isRetry: Boolean = false,
        retryRemainTimes: Int = 3,
        logTime: Long = System.currentTimeMillis(),
        skipCallFirebase: Boolean = false
    ) {
        // Null or blank events are dropped without logging.
        if (event == null || event.isBlank()) {
            return
        }

        // Copying keeps the per-event fields below off the shared profile.
        val recordBean = getRecordBean().copy()
        // In debug builds the sent name gets a test_ prefix; uploadDelayCache strips it before
        // replaying.
        recordBean.event = if (EzCommerceSdk.debug) {
            "test_$event"
        } else {
            event
        }

        recordBean.entrance = entrance
        recordBean.location = location
        recordBean.remark = remark
        recordBean.remark2 = remark2
        recordBean.adNetwork = adNetwork
        recordBean.revenue = revenue
        recordBean.plan = plan
        recordBean.logTime = logTime

        val json = recordBean.toJSONObject().toString()

        // A held event returns before the Firebase call, so Firebase sees it only when it is
        // replayed.
        if (!canUpload) {
            LogUtil.i(TAG, "cache record: $json")

            delayRecordBeanList.add(recordBean)
            return
        }

        LogUtil.i(TAG, "upload record: $json")

        // 上传数据
        HttpUtils.postJsonAsync(HttpUtils.recordUrl, json, ResponseBean::class.java,
            object : HttpUtils.OkHttpCallback<ResponseBean> {
                override fun onFailure(e: Exception) {
                    LogUtil.e(TAG, "upload record failed: " + recordBean.event, e)

                    // With the default of 3, failures give the calls 3→2, 2→1 and then 1→0, which
                    // saves the event. That is three attempts in all before the cache.
                    val nextRetryTimes = retryRemainTimes - 1
                    if (nextRetryTimes > 0) {
                        // 重试次数
                        record(
                            event, entrance, location, remark, remark2, adNetwork, revenue, plan,
                            true, retryRemainTimes - 1, logTime, skipCallFirebase
                        )
                    } else {
                        // 重试最后仍失败，则缓存数据
                        saveCache(toCacheBean(recordBean))
                    }
                }

                override fun onSuccess(result: ResponseBean) {
                    LogUtil.i(TAG, "upload record success: " + recordBean.event)
                }
            })

        // Firebase gets the unprefixed name once per original call, whatever the upload result,
        // because retries pass isRetry as true.
        if (!skipCallFirebase) {
            if (!isRetry) {
                FirebaseUtil.record(event, entrance, location, plan, adNetwork, revenue, remark, remark2)
            }
        }
    }

    /**
     * Changes the shared profile, so later events and batch headers use the new country. An equal
     * value returns without logging.
     */
    fun updateCountry(country: String) {
        if (country == mRecordBean.country) {
            return
        }

        LogUtil.i(TAG, "updateCountry: country = $country")

        mRecordBean.country = country
    }

    /**
     * Always overwrites and logs, even when the value is unchanged.
     */
    fun updateMoId(moId: String) {
        LogUtil.i(TAG, "updateMoId: moId = $moId")

        mRecordBean.mobileId = moId
    }

    /**
     * 上传之前没来得及上传的事件
     */
    fun uploadDelayCache() {
        // Nothing is held, so there is nothing to replay.
        if (delayRecordBeanList.isEmpty()) {
            return
        }

        LogUtil.i(TAG, "uploadDelayCache")

        // logTime is passed, so each replayed event keeps the time it was recorded. isRetry is
        // false, so Firebase is called again.
        val heldList = synchronized(delayRecordBeanList) {
            // Copying and clearing under the Vector's lock means an add from record lands either
            // before the copy or after the clear, so it is never lost between them.
            ArrayList(delayRecordBeanList).also { delayRecordBeanList.clear() }
        }
        // Each held event goes through record again. If canUpload is still false it is held again,
        // and otherwise it gets a fresh set of 3 attempts.
        for (recordBean in heldList) {
            // In debug the stored name already has test_. Without the strip, record would send
            // test_test_ followed by the event name.
            record(
                if (EzCommerceSdk.debug) recordBean.event?.removePrefix("test_") else recordBean.event,
                recordBean.entrance, recordBean.location,
                recordBean.remark, recordBean.remark2, recordBean.adNetwork, recordBean.revenue, recordBean.plan,
                logTime = recordBean.logTime
            )
        }
    }
}
