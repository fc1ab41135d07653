/*
 * Fetches a remote per-key list of config entries, picks one effective entry per key for the media
 * source stored in shared preferences, and serves typed lookups to subclasses. Construction first
 * reapplies the last cached response, without calling configRefreshComplete. getShotConfigs sends
 * an async request. On success it caches the raw content, replaces mShotConfigs, rebuilds
 * mCurShotConfigMap through handleConfigRefresh and stops further pulls. Failures go through
 * callListener, which retries after a doubling delay; after five attempts a network-change
 * listener starts a fresh cycle. stateLD exposes progress as string states.
 */
package com.ss.baselib.base.netConfig.shot

import android.text.TextUtils
import android.util.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ss.baselib.auth.MobileEncryptor
import com.ss.baselib.base.netConfig.ShotConfigDTO
import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.bean.ResponseDTO
import com.ss.baselib.base.stat.retrofit.BaseRetrofit
import com.ss.baselib.base.stat.retrofit.service.StatService
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.stat.util.ResponseUtil
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.NetworkUtils
import com.ss.baselib.base.util.TaskManager
import kotlin.math.pow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * 业务方使用配置时，直接填入对应 key 获取
 */
abstract class BaseShotConfigManager {

    companion object {
        const val TAG = "shot"

        /**
         * Preference key holding the raw response content; init parses it again with
         * ResponseUtil.getShotConfig on the next start.
         */
        private const val KEY_RESPONSE_DATA = "key_str_shot_response"
    }

    // 标记当前是否使用远程配置
    private var useNewConfig = false

    // 当前的配置列表
    private var mShotConfigs = hashMapOf<String, List<ShotConfigDTO>>()

    // 真正生效的配置集合
    private var mCurShotConfigMap = ArrayMap<String, ShotConfigDTO>()

    /**
     * Not held in memory: every read and write goes straight to SharedPreferencesDataManager, and
     * the empty-string default counts as no cache.
     */
    private var cacheResponse: String?
        get() = SharedPreferencesDataManager.getInstance().getString(KEY_RESPONSE_DATA, "")
        set(value) = SharedPreferencesDataManager.getInstance().putString(KEY_RESPONSE_DATA, value)

    private val mStatRetrofit: Retrofit =
        BaseRetrofit.getStatisticsRetrofit()

    /**
     * Caps the request attempts in one cycle; currentRetryCount is raised before each request, so
     * the stats record the attempt number.
     */
    private val maxRetryCount = 5
    protected var currentRetryCount = 0

    // 是否已成功拉取配置
    private var isPullConfigSuccess = false

    /**
     * Moves through state_none, state_start_request, state_retrying, then state_success or
     * state_failed. Because postValue is used, observers get values on the main thread, and rapid
     * consecutive posts may only deliver the last one.
     */
    private val state = MutableLiveData<String>("state_none")

    val stateLD: LiveData<String>
        get() = state

    /**
     * 拉取 shot 配置
     */
    open fun getShotConfigs() {
        getShotConfigs(false)
    }

    // 网络恢复时重试的监听
    private var listener: NetworkUtils.NetworkChangeListener? = null

    /**
     * 配置刷新成功后可在这里执行一些其他操作
     */
    abstract fun configRefreshComplete()

    /**
     * 解析配置
     */
    open fun handleConfigRefresh() {
        handleConfigRefresh(false, false)
    }

    /**
     * 处理并生效配置，逻辑如下：
     *
     * 1.循环每 key 的 list 集合，从下标 0 开始，选择第一个满足条件的元素
     *
     */
    private fun handleConfigRefresh(fromCache: Boolean = false, fromNet: Boolean) {
        // Locks because a refresh can run from init or from a Retrofit callback thread. Readers do
        // not lock; they rely on the map being swapped by a single assignment.
        synchronized(this) {
            // 获取当前的媒体数据源
            var currentMS = SharedPreferencesDataManager.getInstance().getString("shot_ms", "Organic")
            // A stored empty value counts as "Organic", the same as when nothing is stored.
            if (TextUtils.isEmpty(currentMS)) {
                currentMS = "Organic"
            }
            LogUtil.i(TAG, "当前MediaSource：$currentMS")

            LogUtil.i(TAG, "---------------开始解析shot配置(cache = $fromCache)---------------------")
            val availableConfigs = ArrayMap<String, ShotConfigDTO>()
            val keyItr: Iterator<String> = mShotConfigs.keys.iterator()

            // 对每 key 进行单独处理
            while (keyItr.hasNext()) {
                val key = keyItr.next()
                // Keys with a null or empty list, or with no matching entry, are left out of
                // availableConfigs, so the getters return their defaults for them.
                val list = mShotConfigs[key] ?: continue
                if (list.isEmpty()) continue

                var targetConfig: ShotConfigDTO?
                // 每 key 对应的配置列表，选取第一合法的即可
                dtoLoop@ for (i in 0 until list.size) {
                    targetConfig = list[i]
                    // Exclusion wins over everything else. Example: with entries
                    // [A(include=["google"]), B(all=true)] and source "Organic", A fails the
                    // include check and B is chosen. If B also excluded "organic" (matched
                    // ignoring case), the key would get no entry.
                    if (checkListContains(targetConfig.excludeMediumActivated, currentMS)) {
                        LogUtil.e(TAG, "排除当前配置（exclude_medium_activated） key = $key, config = $targetConfig")
                        continue@dtoLoop
                    }
                    if (targetConfig.allMediumActivated != true) {
                        if (!checkListContains(targetConfig.includeMediumActivated, currentMS)) {
                            LogUtil.e(TAG, "排除当前配置（include_medium_activated） key = $key, config = $targetConfig")
                            continue@dtoLoop
                        }
                    }

                    // 走到这里的均是满足条件的
                    availableConfigs[key] = targetConfig
                    LogUtil.i(TAG, "使用配置 key = $key, config = $targetConfig")
                    break
                }
            }
            LogUtil.i(TAG, "---------------解析shot配置完毕(cache = $fromCache)---------------------")
            // 走到这里，说明内存中已经生效了最新的配置
            if (fromNet) useNewConfig = true
            state.postValue("state_success")
            // The new map is built in full before assignment, so getters never see a half-filled
            // map.
            mCurShotConfigMap = availableConfigs

            // Skipped on the cache path, which runs from the base-class init before subclass
            // properties are initialized.
            if (!fromCache) {
                configRefreshComplete()
            }
        }
    }

    /**
     * list 指定的渠道列表中是否包含 toCheck
     */
    private fun checkListContains(list: List<String>, toCheck: String): Boolean {
        // Matches ignoring case. An empty list returns false, so an entry with an empty include
        // list and allMediumActivated not true is never chosen.
        val len = list.size
        for (i in 0 until len) {
            if (list[i].equals(toCheck, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Exponent for the backoff delay. Each failure raises it, and only getShotConfigs(true) resets
     * it.
     */
    private var retryIntervalTime : Int = 0 // 重新的时间间隔

    /**
     * shot为系统级别的功能，统一在此处理
     */
    open fun getShotConfigs(resetRetry: Boolean) {
        // 全新进入的，重置计数
        if (resetRetry) {
            // A reset comes from the network-restore listener and starts a new cycle of up to
            // maxRetryCount attempts.
            currentRetryCount = 0
            retryIntervalTime = 0
        }
        if (currentRetryCount == 0) {
            state.postValue("state_start_request")
        }
        try {

        LogUtil.d(TAG, "getShotConfigs start $currentRetryCount")
        // After one success every later call returns here, even with resetRetry, which also ends
        // restarts triggered by the network listener.
        if (isPullConfigSuccess) {
            // 已经成功了，退出
            LogUtil.d(TAG, "isPullConfigSuccess")
            return
        }
        // 小于最大次数才请求
        if(currentRetryCount >= maxRetryCount) {
            LogUtil.d(TAG,
                "retry >= max"
            )
            // Once the cap is reached, no delayed retry is scheduled; the count stays at the cap,
            // so later calls without a reset end up here again.
            state.postValue("state_failed")
            retryWhenNetworkConnected()
        }else{
            // 非第一次进入，而且能走到这里，是重试
            if (currentRetryCount >0){
                state.postValue("state_retrying")
            }
            currentRetryCount++
            mStatRetrofit.create(StatService::class.java).shot(
                MobileEncryptor.getEncryptedMobileWithCampaign()
            ).enqueue(object : Callback<ResponseDTO?> {
                override fun onResponse(
                    call: Call<ResponseDTO?>,
                    response: Response<ResponseDTO?>
                ) {
                    // Only HTTP 200 with body.isSuccess moves on to parsing; every other outcome
                    // goes to callListener.failed for a delayed retry.
                    if (response.code() == 200) {
                        // call a function handle response.body().getContent() if resp.body().isSuccess() is true
                        val body = response.body()
                        LogUtil.d(TAG, "onResponse success $body")
                        if (body != null && body.isSuccess) {
                            val config = ResponseUtil.getShotConfig(body.content)
                            // 解析失败
                            if (config == null) {
                                LogUtil.e(TAG, "onResponse phare failure:" + body.code + ", content = " + body.content)
                                NetworkUtils.removeListener(listener)
                                state.postValue("state_failed")
                                StatisticsManager.setStatWithInfo(
                                    "config_pull_status",
                                    "failed",
                                    currentRetryCount.toString(),
                                    "decrypt error${body.content}"
                                )
                                return
                            }
                            // 成功取到数据，赋值
                            cacheResponse = body.content
                            // The cache was written only after parsing succeeded, so init on the
                            // next start always reads content that has parsed once before.
                            mShotConfigs = config
                            if (LogUtil.isLogEnable()) {
                                LogUtil.d(TAG, "onResponse phare success: ${Gson().toJson(mShotConfigs)}")
                            }
                            // 让最新配置在业务中生效，此处直接手动赋值
                            handleConfigRefresh(false, true)
                            // Set after the refresh has been applied, so any later getShotConfigs
                            // call exits early.
                            isPullConfigSuccess = true
                            StatisticsManager.setStatWithInfo(
                                "config_pull_status",
                                "success",
                                currentRetryCount.toString()
                            )
                            // Detaches the network listener so that reconnects stop restarting the
                            // pull.
                            NetworkUtils.removeListener(listener)
                        } else {
                            LogUtil.d(TAG, "onResponse phare failure:" + (body?.code ?: -1))
                            callListener.failed()
                        }
                    } else {
                        LogUtil.d(TAG, "onResponse failed code = " + response.code() + ", body = " + response.body()?.toString())
                        callListener.failed()
                    }
                }

                override fun onFailure(call: Call<ResponseDTO?>, t: Throwable) {
                    LogUtil.e(TAG, "onResponse phare failure", t)
                    callListener.failed()
                }

            })
        }
            } catch (e: Exception) {
            // Exceptions thrown while building or enqueuing the request are handled like a failed
            // response.
            callListener.failed()
        }
    }

    private fun retryWhenNetworkConnected(){
        LogUtil.e(TAG, "retryWhenNetworkConnected")
        // The listener is created once and reused, so removeListener in the success and
        // parse-failure paths removes the same instance that was added here.
        if (listener == null) {
            listener = object :
                NetworkUtils.NetworkChangeListener {
                override fun onNetworkChange(isNetworkAvailable: Boolean) {
                    LogUtil.i(TAG, "retryWhenNetworkConnected onNetworkChange isConnected = $isNetworkAvailable")
                    if (isNetworkAvailable) {
                        // 只要恢复，就无限次重试
                        getShotConfigs(true)
                    }
                }
            }
        }
        NetworkUtils.addListener(listener)
    }

    /**
     * 拉取配置失败的回调函数
     * 按指数退避（1s, 2s, 4s...）延迟后重新拉取
     */
    private val callListener by lazy {
        // Runs for non-200 codes, unsuccessful bodies, transport failures and thrown exceptions.
        // Retries go through the open getShotConfigs(), so subclass overrides apply.
        object : CallListener {
            override fun failed() {
                // 上报失败的情况
                StatisticsManager.setStatWithInfo(
                    "config_pull_status",
                    "failed",
                    currentRetryCount.toString()
                )

                // Computes 2^retryIntervalTime seconds, then raises the exponent. Over one cycle
                // the failures wait 1000, 2000, 4000, 8000 and 16000 ms; the call after the fifth
                // failure then reaches the retry cap.
                var delayTime =
                    2.0.pow(retryIntervalTime++).toInt() * 1000L
                LogUtil.d(TAG, "getShotConfigs retry interval $delayTime")
                TaskManager.execThreadPoolTaskDelay(
                    Runnable { this@BaseShotConfigManager.getShotConfigs() }
                    , delayTime.toLong())
            }
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs after every property above
     * it exists, including state and the maps.
     */
    init {
        // 初始换时，如果磁盘有缓存则直接拿来用
        val cache = cacheResponse
        // A blank or unparseable cache leaves the maps empty and useNewConfig false, so the compat
        // getters read the legacy preference keys.
        if (!cache.isNullOrBlank()) {
            val shotConfigs = ResponseUtil.getShotConfig(cache)
            if (shotConfigs != null) {
                mShotConfigs = shotConfigs
                handleConfigRefresh(true, false)
                // 走配置分支
                useNewConfig = true
            }
        }
    }

    /**
     * 拉取配置接口的回调
     */
    interface CallListener {
        /**
         * Called on every failure path except a parse failure.
         */
        fun failed()
    }

    /**
     * 子类从此处返回的配置中，获取真正生效的 String 类型配置值。
     *
     * 如果 key 对应的配置为空，那么将采用 [defValue]
     */
    fun getStrAction(remoteKey: String, defValue: String?): String? {
        // Reads the map swapped in by the last refresh; a key with no chosen entry falls back to
        // defValue.
        val config = mCurShotConfigMap[remoteKey]
        if (config == null) {
            LogUtil.e(TAG, "${remoteKey}配置为空，使用默认值：$defValue")
            return defValue
        }
        return config.action
    }

    /**
     * 子类从此处返回的配置中，获取真正生效的 switch 类型配置值。
     *
     * 如果 key 对应的配置为空，那么将采用 [defValue]
     */
    fun getSwitchAction(remoteKey: String, defValue: Boolean): Boolean {
        val config = mCurShotConfigMap[remoteKey]
        if (config == null) {
            LogUtil.e(TAG, "${remoteKey}配置为空，使用默认值：$defValue")
            return defValue
        }
        // Only "on", ignoring case, gives true; any other action value, including null, gives
        // false rather than defValue.
        return "on".equals(config.action, ignoreCase = true)
    }

    /**
     * 子类从此处返回的配置中，获取真正生效的 int 类型配置值。
     *
     * 如果 key 对应的配置为空，那么将采用 [defValue]
     * 或者配置为空，返回默认值
     */
    fun getIntAction(remoteKey: String, defValue: Int): Int {
        // A null default makes a missing key, a blank action and an unparseable number all return
        // defValue. Example: "12" gives 12, while "1.5" gives defValue.
        val strValue = getStrAction(remoteKey, null)
        if (strValue.isNullOrBlank()) return defValue
        return try {
            strValue.toInt()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    /**
     * 子类从此处返回的配置中，获取真正生效的 Float 类型配置值。
     *
     * 如果 key 对应的配置为空，那么将采用 [defValue]
     * 或者配置为空，返回默认值
     */
    fun getFloatAction(remoteKey: String, defValue: Float): Float {
        // Falls back to defValue the same way as getIntAction, so "abc" or a missing key gives
        // defValue.
        val strValue = getStrAction(remoteKey, null)
        if (strValue.isNullOrBlank()) return defValue
        return try {
            strValue.toFloat()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    /**
     * 子类从此处返回的配置中，获取真正生效的 Double 类型配置值。
     *
     * 如果 key 对应的配置为空，那么将采用 [defValue]
     * 或者配置为空，返回默认值
     */
    fun getDoubleAction(remoteKey: String, defValue: Double): Double {
        val strValue = getStrAction(remoteKey, null)
        if (strValue.isNullOrBlank()) return defValue
        return try {
            strValue.toDouble()
        } catch (e: NumberFormatException) {
            defValue
        }
    }

    /**
     * 子类从此处返回的配置中，获取真正生效的 Bean 类型配置值。
     *
     * 调用方需传入对应 bean 的 Class
     *
     */
    fun <T> getBeanAction(remoteKey: String, clazz: Class<T>): T? {
        // A missing key yields null, for which Gson returns null; only JsonSyntaxException is
        // caught here.
        val beanStr = getStrAction(remoteKey, null)
        try {
            return Gson().fromJson(beanStr, clazz)
        } catch (e: JsonSyntaxException) {
            LogUtil.e(TAG, "${remoteKey}解析bean异常，actionStr = $beanStr")
        }
        return null

    }

    /**
     * 获取【兼容】的 boolean Action
     *
     * 如果远程配置已发生，那么就依然走远程配置逻辑
     * 如果远程配置未到达，那么走本地的 sp 配置
     */
    fun getCompatBooleanData(remoteKey: String, spKey: String, defValue: Boolean): Boolean {
        // True once a cached or network config has been applied. From then on, a missing remote
        // key gives defValue instead of the legacy preference value.
        return if (useNewConfig) {
            getSwitchAction(remoteKey, defValue)
        } else {
            val value = SharedPreferencesDataManager.getInstance().getBoolean(spKey, defValue)
            LogUtil.e(TAG, "旧版本升级用户读取 $remoteKey = $value")
            value
        }
    }

    /**
     * 获取【兼容】的 String Action
     *
     * 如果远程配置已发生，那么就依然走远程配置逻辑
     * 如果远程配置未到达，那么走本地的 sp 配置
     */
    fun getCompatStringData(remoteKey: String, spKey: String, defValue: String): String? {
        // Uses the same switch as getCompatBooleanData, reading the legacy string preference until
        // a remote config has been applied.
        return if (useNewConfig) {
            getStrAction(remoteKey, defValue)
        } else {
            val value = SharedPreferencesDataManager.getInstance().getString(spKey, defValue)
            LogUtil.e(TAG, "旧版本升级用户读取 $remoteKey = $value")
            value
        }
    }
}
