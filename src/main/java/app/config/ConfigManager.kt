/*
 * Fetches the encrypted server config, parses it into lists of entries keyed by module and answers
 * lookups from the latest parsed map. requestConfig gates non-forced calls on retry count, the
 * in-flight flag and earlier success; performConfigRequest then sends the HTTP call. A failure
 * either schedules a delayed retry with growing waits or waits for a network change. Fetched
 * content is parsed on the IO dispatcher, saved to prefs, swapped into configMap and announced to
 * listeners. A refresh_config key starts attribution polling, and a positive attribution result
 * forces a new request.
 */
package app.config

import android.util.ArrayMap
import app.commerce.EzCommercePrefs
import app.country.CountryManager
import app.country.HttpUtils
import app.device.RecordMgrNew
import com.ez.commerce.net.bean.ResponseBean
import app.util.DesUtil
import app.util.LogUtil
import app.util.NetworkUtil
import com.ez.commerce.inter.BridgeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import recordcache.RecordMgr
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

object ConfigManager : NetworkUtil.ConnectionListener {

    /**
     * MainScope uses the main dispatcher, so the code after each withContext block, including
     * listener calls and retried requestConfig calls, resumes on the main thread.
     */
    val scope = MainScope()

    // 标记当前是否正在请求服务配置，防止多次请求
    private val requesting = AtomicBoolean(false)

    // 是否已经请求成功
    private val requestSucceeded = AtomicBoolean(false)

    /**
     * Copy-on-write lets forEach walk a snapshot while listeners are added from other threads.
     */
    private val listeners = CopyOnWriteArrayList<ConfigListener>()

    /**
     * This holds the pending retry from scheduleConfigRequest. Every requestConfig call cancels
     * it, so a direct call replaces a scheduled one.
     */
    private var delayedRequestJob: Job? = null

    // 请求次数，非强制请求最多5次
    private var retryCount = 0

    // 协程中解析配置的任务
    private var parseJob: Job? = null

    // 保存请求配置的值解析后的数据
    @Volatile
    private var configMap: ArrayMap<String, List<ConfigBean>> = ArrayMap()

    // 是否已经检查过第一条统计上传
    private var firstRecordChecked = false

    /**
     * Built on first need in doParseConfigContent from checkAttributionCallback and
     * checkAttributionResult, then reused by later parses.
     */
    private var networkRetryTask: PollingHelper? = null

    /**
     * Called only after network-fetched content is parsed in the background. Loading from cache
     * parses synchronously and does not notify.
     */
    interface ConfigListener {
        fun onConfigParsed()
    }

    // region 配置请求及解析

    // 国家确认后发起配置请求
    private class RequestConfigCallback(
        private val entrance: String,
        private val force: Boolean,
    ) : (String?) -> Unit {
        override fun invoke(result: String?) {
            requestConfig(entrance, force = force, skipCountryConfirm = true)
        }
    }

    /**
     * When offline, this only registers the connectivity listener. When online, a forced call
     * skips all three gates. Example: after five non-forced attempts retryCount is 5 and further
     * non-forced calls return, but a forced call goes through and resets the count.
     */
    fun requestConfig(entrance: String, force: Boolean = false, skipCountryConfirm: Boolean = true) {
        delayedRequestJob?.cancel()
        LogUtil.info("ConfigManager", "requestConfig start entrance = $entrance, force = $force, skipCountryConfirm = $skipCountryConfirm")
        if (!NetworkUtil.isConnected()) {
            NetworkUtil.addConnectionListener(this)
            LogUtil.info("ConfigManager", "网络不可用, 监听网络状态")
        } else {
            if (!force) {
                if (retryCount >= 5) {
                    LogUtil.error("ConfigManager", "requestConfig entrance = $entrance, 超过最大重试次数，不再重试")
                    return
                }
                if (requesting.get()) {
                    LogUtil.error("ConfigManager", "requestConfig 正在请求中...")
                    return
                }
                if (requestSucceeded.get()) {
                    LogUtil.info("ConfigManager", "requestConfig 已经请求成功")
                    return
                }
            }
            if (skipCountryConfirm) {
                performConfigRequest(entrance, force)
            } else {
                // A forced request that confirmCountry reports as not handled is sent at once.
                // Otherwise the request is sent only when the callback fires.
                val handled = CountryManager.confirmCountry(force, RequestConfigCallback(entrance, force))
                if (force && !handled) {
                    performConfigRequest(entrance, true)
                }
            }
        }
    }

    // region 配置相关
    private fun doParseConfigContent(json: String, fromCache: Boolean) {
        // The map is built locally and published in a single assignment at the end, so readers see
        // either the old map or the complete new one.
        val configMap = ArrayMap<String, List<ConfigBean>>()
        val decryptedJson = DesUtil.decrypt(json)
        LogUtil.info("ConfigManager", "doParseConfigContent fromCache = $fromCache, json = $decryptedJson")
        if (decryptedJson != null) {
            try {
                val jsonObject = JSONObject(decryptedJson)
                val keys = jsonObject.keys()
                var needRefreshConfig = false
                while (keys.hasNext()) {
                    val functionModuleKey = keys.next()
                    // 检查是否存在任意一个需要过滤的配置
                    if (functionModuleKey == "refresh_config") {
                        LogUtil.info("ConfigManager", "存在任意一个需要过滤的配置，客户端要轮询归因后刷新配置")
                        needRefreshConfig = true
                    }
                    // Keys whose values are not arrays are skipped, and a refresh_config key is
                    // stored like any other key if its value is an array.
                    val jsonArray = jsonObject.optJSONArray(functionModuleKey)
                    if (jsonArray != null) {
                        val parsedBeans = mutableListOf<ConfigBean>()
                        val size = jsonArray.length()
                        for (i in 0 until size) {
                            val config = jsonArray.optJSONObject(i).toString()
                            val configBean = ConfigBean.ConfigBeanParser.fromJson(config)
                            if (configBean != null) {
                                LogUtil.info("ConfigManager", "doParseConfigContent success fromCache = $fromCache, configBean $configBean")
                                parsedBeans.add(configBean)
                            }
                        }
                        // A module whose entries all fail to parse still gets an empty list, so
                        // getConfigValue reports it as NOT_CONFIGURED.
                        configMap[functionModuleKey] = parsedBeans
                    }
                }
                // Polling starts only for freshly fetched content that has refresh_config while
                // the stored attribution flag is still unset.
                if (!fromCache && needRefreshConfig && !EzCommercePrefs.isGotAdjustInfo()) {
                    val retryTask = networkRetryTask ?: PollingHelper.Factory.create(::checkAttributionCallback, ::checkAttributionResult).apply {
                        // 复用对象
                        networkRetryTask = this
                    }
                    retryTask.start()
                }
            } catch (e: Exception) {
                LogUtil.logException("ConfigManager", "doParseConfigContent error", e)
            }

            // If nothing parsed (bad JSON or no array values), the previous map and the saved
            // content stay as they were.
            if (configMap.isNotEmpty()) {
                if (!fromCache) {
                    // The raw encrypted text is stored, and loadConfigFromCache decrypts it again.
                    EzCommercePrefs.setString("commerce_key_str_config_content", json)
                }
                // volatile变量，赋值不会进行指令重排序操作
                ConfigManager.configMap = configMap
            }
        }
    }

    private fun parseConfigNow(json: String, fromCache: Boolean) {
        doParseConfigContent(json, fromCache)
    }

    private fun parseConfig(json: String?) {
        parseConfigContent(json, fromCache = false, now = false)
    }

    // 解析配置
    private fun parseConfigContent(json: String?, fromCache: Boolean, now: Boolean) {
        if (json.isNullOrBlank()) {
            LogUtil.error("ConfigManager", "fromCache = $fromCache, json为空，跳过解析")
            return
        }
        if (now) {
            parseConfigNow(json, fromCache)
            LogUtil.info("ConfigManager", "parseConfigContent success fromCache = $fromCache, 配置数：${configMap.size}")
        } else {
            parseJob?.cancel()
            parseJob = scope.launch {
                withContext(Dispatchers.IO) {
                    parseConfigNow(json, fromCache)
                }
                LogUtil.info("ConfigManager", "parseConfigContent success fromCache = $fromCache, 配置数：${configMap.size}")

                listeners.forEach {
                    it.onConfigParsed()
                }

                if (!fromCache) {
                    reportConfigSuccess()
                }
            }
        }
    }

    // 读取缓存的配置并立即解析
    fun loadConfigFromCache() {
        val content = EzCommercePrefs.getString("commerce_key_str_config_content", "")
        if (content.isNotBlank()) {
            parseConfigContent(content, fromCache = true, now = true)
        }
    }

    private fun reportConfigSuccess() {
        // The success flag is persisted before message 103 is sent through the bridge.
        EzCommercePrefs.setBoolean("commerce_key_bool_get_config_success_flag", true)
        BridgeManager.sendMessageToUnity("103")
    }

    /**
     * retryCount counts attempts since the last forced request. Example: a forced call sets it to
     * 0 and then to 1; three non-forced retries bring it to 4.
     */
    private fun performConfigRequest(entrance: String, force: Boolean) {
        requesting.set(true)
        if (force) {
            retryCount = 0
        }
        val url = HttpUtils.getBaseUrl() + "/sp/api/ez/config/server?mobile=" + HttpUtils.getEncryptedMobile()
        retryCount++
        LogUtil.info("ConfigManager", "requestConfig entrance = $entrance, retryCount = $retryCount, force = $force")
        HttpUtils.getJson(url, ResponseBean::class.java, object : HttpUtils.ResponseCallback<ResponseBean> {
            override fun onSuccess(result: ResponseBean) {
                val dataContent = result.content
                // Blank content is not retried on a timer. The call only registers the
                // connectivity listener, so the next attempt comes from a network change.
                if (dataContent.isNullOrBlank()) {
                    LogUtil.error("ConfigManager", "requestConfig onSuccess, but content is blank")
                    requesting.set(false)
                    NetworkUtil.addConnectionListener(this@ConfigManager)
                } else {
                    // This flag is set before parsing starts, so non-forced requests and
                    // getConfigValue stop asking for config while the parse is still running.
                    requestSucceeded.set(true)
                    // 请求成功，移除网络变化事件监听，解析并保存数据
                    NetworkUtil.removeConnectionListener(this@ConfigManager)
                    LogUtil.info("ConfigManager", "requestConfig onSuccess")
                    parseConfig(dataContent)
                    requesting.set(false)
                    RecordMgr.recordEvent("cfg_request_succ", entrance)
                    RecordMgr.recordEvent("config_pull_status", entrance, "success", retryCount.toString())
                    RecordMgrNew.trackCfgSuccess(entrance)
                }
            }

            override fun onFailure(e: Exception) {
                LogUtil.logException("ConfigManager", "requestConfig onFailure", e)
                requesting.set(false)
                // 有网则延迟重试，无网则监听网络变化，网络恢复时重试
                if (NetworkUtil.isConnected()) {
                    LogUtil.info("ConfigManager", "有网，分别延迟2s、4s、8s、16s、32s去请求配置")
                    scheduleConfigRequest(entrance)
                } else {
                    LogUtil.info("ConfigManager", "无网，继续监听网络状态，等到有网的情况下再发起请求")
                    NetworkUtil.addConnectionListener(this@ConfigManager)
                }
                val errorType = e.toString()
                RecordMgr.recordEvent("cfg_request_fail", entrance)
                RecordMgr.recordEvent("config_pull_status", entrance, "failed", retryCount.toString(), errorType)
                RecordMgrNew.trackCfgCallback(entrance, "fail", errorType)
            }
        })

        // These request events are recorded whatever the outcome, right after the call is issued.
        RecordMgr.recordEvent("cfg_request", entrance)
        RecordMgrNew.trackCfgRequest(entrance)
    }

    // 第一条统计上传成功后，延迟1s强制请求一次配置
    fun checkRequestWhenFirstStatisticsUploaded() {
        if (firstRecordChecked) {
            return
        }
        if (EzCommercePrefs.getBoolean("commerce_key_bool_had_uploaded_first_record", false)) {
            firstRecordChecked = true
            return
        }
        firstRecordChecked = true
        EzCommercePrefs.setBoolean("commerce_key_bool_had_uploaded_first_record", true)
        LogUtil.info("ConfigManager", "第一条统计上传成功")
        scope.launch {
            withContext(Dispatchers.IO) {
                delay(1000L)
            }
            requestConfig("first_record_upload_success", true)
        }
    }

    // endregion

    // region 网络变化监听处理

    // 网络变化回调
    override fun onConnectedChanged(isConnected: Boolean) {
        LogUtil.info("ConfigManager", "网络状态变化，isConnected = $isConnected, requestSuccess = ${requestSucceeded.get()}")
        // The listener stays registered until a non-blank response removes it. Each reconnect
        // before then forces a request, which also resets retryCount.
        if (isConnected && !requestSucceeded.get()) {
            requestConfig("with_network_retry", true)
        }
    }

    // endregion

    // region 请求服务延迟逻辑等

    private fun scheduleConfigRequest(entrance: String) {
        delayedRequestJob?.cancel()
        delayedRequestJob = scope.launch {
            doAfterDelay(entrance)
        }
    }

    /**
     * The wait is chosen by the attempts already made. Example: after the third failure retryCount
     * is 3, so the wait is 8 s. After the fifth it is 5, so the wait is 32 s, and the non-forced
     * requestConfig that follows then stops at the retry gate.
     */
    private suspend fun doAfterDelay(entrance: String) {
        val retry = retryCount
        val time = when (retry) {
            1 -> 2000L
            2 -> 4000L
            3 -> 8000L
            4 -> 16000L
            5 -> 32000L
            else -> 2000L
        }
        // Cancelling delayedRequestJob interrupts this delay, so a replaced retry never reaches
        // requestConfig.
        withContext(Dispatchers.IO) {
            delay(time)
        }
        requestConfig(entrance, false)
    }

    // endregion

    // region 归因检查

    private fun checkAttributionCallback(attempt: Int, resultCallback: (Boolean) -> Unit) {
        // AttributionCallback reduces the attribution response to a Boolean, which is passed on to
        // resultCallback.
        val callback: (Boolean) -> Unit = { invokeCallback(resultCallback, it) }
        LogUtil.info("ConfigManager", "checkAttributionCallback start")
        HttpUtils.getJson(
            HttpUtils.getBaseUrl() + "/sp/api/ez/attribution/info?mobile=" + HttpUtils.getEncryptedMobile(),
            ResponseBean::class.java,
            AttributionCallback(callback)
        )
    }

    private fun invokeCallback(callback: (Boolean) -> Unit, success: Boolean) {
        callback.invoke(success)
    }

    private fun checkAttributionResult(success: Boolean) {
        if (success) {
            LogUtil.info("ConfigManager", "归因成功，刷新配置")
            // Persisting the flag stops later parses from restarting the polling. The forced
            // request then fetches the refreshed config.
            EzCommercePrefs.setGotAdjustInfo()
            requestConfig("adjust_callback_true", true)
        } else {
            LogUtil.info("ConfigManager", "未归因")
        }
    }

    // endregion

    // region 对外暴露的配置数据

    fun getConfigValue(functionModule: String?): String {
        return getConfigValue(functionModule, true)
    }

    fun getConfigValue(functionModule: String?, needRequest: Boolean): String {
        // Only the first entry's action is used. Example: a module absent from the map, or one
        // whose first entry has a null action, yields NOT_CONFIGURED.
        val configContentList = configMap[functionModule]
        var action: String? = null
        val configContent = configContentList?.firstOrNull()
        if (configContent != null) {
            action = configContent.action
        }
        if (action == null) {
            // 配置未配置，尝试请求一次
            if (needRequest && !requestSucceeded.get() && !requesting.get()) {
                requestConfig("get_config_value_null", true)
            }
            action = "NOT_CONFIGURED"
        }
        return action
    }

    // endregion

    // region 监听配置解析后列表，暴露接口

    fun addConfigListener(listener: ConfigListener) {
        // An equality check skips listeners already present, so each one is notified once per
        // parse.
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    // endregion
}
