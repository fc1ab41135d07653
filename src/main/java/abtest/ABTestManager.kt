/*
 * Routes every A/B lookup to one of two providers, chosen once during init. init builds both
 * providers, applies whichever platform configs are present, picks the current platform and sets
 * the initialized flag. It then immediately pulls ad_config and reports it. getLocalValue,
 * fetchAsync and getBannerConfig share one pattern: select the provider, call prepare, and fall
 * back to the caller's default if the provider is missing or not initialized. Before init both
 * provider fields are null, so every lookup returns its default.
 */
package abtest

import android.content.Context
import app.util.JsonUtil
import app.util.LogUtil
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.inter.BridgeManager
import org.json.JSONObject

/**
 * ABTest统一接口门面
 *
 * 使用方式:
 * - 初始化: ABTestManager.init(context, config)
 * - 同步获取: ABTestManager.getLocalValue("key", default)
 * - 异步获取: ABTestManager.fetchAsync("key", default, { value -> })
 */
object ABTestManager {

    /** 初始化标志 */
    private var initialized = false

    /** 当前A/B平台 */
    private var currentPlatform: Platform = Platform.SENSORS

    /** 神策Provider实例 */
    private var sensorsProvider: ABTestProvider? = null

    /** 自定义Provider实例 */
    private var selfProvider: ABTestProvider? = null

    // ==================== 公开API ====================

    /**
     * 初始化ABTest
     *
     * @param context 应用上下文
     * @param config ABTest配置
     */
    fun init(context: Context, config: ABTestInitConfig) {
        // Repeated calls are ignored, so the first config wins and nothing here re-initializes.
        if (initialized) return

        // 从config获取各平台配置
        val configs = config.configs
        // as? yields null for a missing entry or a different config type, which leaves that
        // provider created but unconfigured.
        val sensorsConfig = configs[Platform.SENSORS] as? SensorsConfig
        val selfConfig = configs[Platform.SELF] as? CustomPropertiesConfig

        // 创建并初始化Provider
        val sensorsProviderInstance = SensorsABTestProvider().also { provider ->
            sensorsConfig?.let { provider.applyConfig(context, it) }
        }

        val selfProviderInstance = SelfABTestProvider().also { provider ->
            selfConfig?.let { provider.applyConfig(context, it) }
        }

        // 设置current平台
        // UNDER_19 和 OVER_19 都使用神策Provider
        // 只有 SELF 使用自定义Provider
        currentPlatform = when (config.platform) {
            PlatformMode.UNDER_19 -> Platform.SENSORS
            PlatformMode.SELF -> Platform.SELF
            PlatformMode.OVER_19 -> Platform.SENSORS
        }

        sensorsProvider = sensorsProviderInstance
        selfProvider = selfProviderInstance
        // This flag only guards init against reruns; lookups check each provider's own
        // isInitialized instead.
        initialized = true

        BridgeManager.sendMessageToUnity("104")

        // Fetch the ad config.
        fetchRemoteConfig()
    }

    /**
     * Fetch the ad config and report the result.
     *
     * Called at the end of [init].
     */
    fun fetchRemoteConfig() {
        LogUtil.info(LOG_TAG, "拉取ABTest配置")
        // The reported result is the parsed ad_config, or the SDK's stored default when the
        // provider cannot serve it.
        fetchAdConfig(ConfigSaveCallback)
    }

    /**
     * 同步获取配置值
     *
     * 从本地缓存同步读取。
     *
     * @param key 配置键
     * @param default 默认值
     * @return 配置值或默认值
     */
    fun <T> getLocalValue(key: String, default: T): T {
        // Platform is read once so the log line and the provider choice agree.
        val platform = currentPlatform
        LogUtil.info(LOG_TAG, "本地缓存同步获取 $key")

        val provider = when (platform) {
            Platform.SENSORS -> sensorsProvider
            Platform.SELF -> selfProvider
        }
        // prepare runs before the isInitialized check, giving the provider a chance to become
        // initialized on first use.
        provider?.prepare()

        if (provider == null || !provider.isInitialized) {
            LogUtil.info(LOG_TAG, "platform($platform) is not initialized return $default")
            return default
        }

        return provider.getValue(key, default)
    }

    /**
     * 异步获取配置值
     *
     * @param key 配置键
     * @param default 默认值
     * @param callback 回调函数
     * @param platform 指定平台，默认为当前平台
     * @param strategy 获取策略
     */
    fun <T> fetchAsync(
        key: String,
        default: T,
        callback: (T) -> Unit,
        platform: Platform = currentPlatform,
        strategy: FetchStrategy = FetchStrategy.FAST
    ) {
        LogUtil.info(LOG_TAG, "异步获取 $key")

        // 获取对应Provider
        val provider = when (platform) {
            Platform.SENSORS -> sensorsProvider
            Platform.SELF -> selfProvider
        }
        provider?.prepare()

        if (provider == null || !provider.isInitialized) {
            LogUtil.info(
                LOG_TAG,
                "platform($platform) is not initialized return $default"
            )
            callback(default)
            return
        }

        // On the fallback path above, the callback runs synchronously before return; here its
        // delivery is left to the provider.
        provider.fetchValueAsync(key, default, callback, strategy)
    }

    // ==================== 便捷方法 ====================

    /**
     * 获取banner配置（挂起函数）
     *
     * @return banner配置
     */
    suspend fun getBannerConfig(): JSONObject {
        // The stored banner_config string serves both as the fetch default and as the parse
        // fallback.
        val default = EzCommerceSdk.data.getDefaultAdConfig("banner_config")
        val platform = currentPlatform
        val strategy = FetchStrategy.FAST
        LogUtil.info(LOG_TAG, "异步获取 banner_config")

        val provider = when (platform) {
            Platform.SENSORS -> sensorsProvider
            Platform.SELF -> selfProvider
        }
        provider?.prepare()

        val result = if (provider == null || !provider.isInitialized) {
            LogUtil.info(LOG_TAG, "platform($platform) is not initialized return $default")
            default
        } else {
            provider.fetchValueSuspend("banner_config", default, strategy)
        }
        // The provider result and the stored default both go to parseJsonOrDefault, which produces
        // the returned JSONObject.
        return JsonUtil.parseJsonOrDefault(result, default)
    }

    /**
     * Fetch the current ad configuration asynchronously.
     *
     * @param callback Callback receiving the ad config JSONObject
     */
    fun fetchAdConfig(callback: (JSONObject) -> Unit) {
        val defaultAdConfigJson = EzCommerceSdk.data.getDefaultAdConfig("ad_config")
        // Relies on fetchAsync's defaults: the current platform and FetchStrategy.FAST.
        fetchAsync(
            key = "ad_config",
            default = defaultAdConfigJson,
            callback = { result -> callback(JsonUtil.parseJsonOrDefault(result, defaultAdConfigJson)) },
        )
    }

    private const val LOG_TAG = "ABTestManager"
}
