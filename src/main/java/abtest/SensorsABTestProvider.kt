/*
 * Adapts the Sensors ABTest SDK to BaseABTestProvider. applyConfig must run first: it starts the
 * SDK with the configured API URL and custom properties, then marks the provider ready, which
 * isInitialized reports. prepare can later push refreshed global properties to the shared SDK
 * instance. Values come either synchronously from the SDK cache or from fast or async SDK fetches
 * whose callbacks log the elapsed time before passing the value on. Every log call is guarded by
 * isEnabled, and fetchValueSuspend wraps the remote fetches in a cancellable coroutine.
 */
package abtest

import android.content.Context
import android.os.SystemClock
import app.util.LogUtil
import com.sensorsdata.abtest.OnABTestReceivedData
import com.sensorsdata.abtest.SensorsABTest
import com.sensorsdata.abtest.SensorsABTestConfigOptions
import kotlinx.coroutines.suspendCancellableCoroutine

class SensorsABTestProvider : BaseABTestProvider() {

    override val platformName: String = "SensorsABTestProvider"

    /**
     * Any exception from building or applying the properties is caught and only logged, so callers
     * never see a failure here.
     */
    override fun prepare() {
        try {
            val props = ABTestPropertyUtils.addInstallDayProperty()
            SensorsABTest.shareInstance().setCustomProperties(props)
            if (isEnabled()) {
                LogUtil.info(logTag, "更新神策ABTest全局自定义属性成功: $props")
            }
        } catch (e: Exception) {
            if (isEnabled()) {
                LogUtil.logException(logTag, "更新神策ABTest全局自定义属性失败", e)
            }
        }
    }

    /**
     * Custom properties are attached to the options before startWithConfigOptions, so the SDK
     * starts with them. markReady runs only after the start call returns, so an exception during
     * start leaves the provider unmarked.
     */
    override fun applyConfig(context: Context, config: ABTestConfig) {
        super.applyConfig(context, config)
        val apiUrl = config.apiUrl
        val options = SensorsABTestConfigOptions(apiUrl)
        val customProps = config.customProperties
        options.setCustomProperties(customProps)
        if (isEnabled()) {
            LogUtil.info(logTag, "设置神策ABTest全局自定义属性成功: $customProps")
        }
        SensorsABTest.startWithConfigOptions(context, options)
        if (isEnabled()) {
            LogUtil.info(logTag, "神策ABTest SDK 初始化成功: $apiUrl")
        }
        markInitialized()
    }

    override val isInitialized: Boolean get() = _isInitialized

    /**
     * Reads only the SDK's local cache, with no network round trip; the timing uses
     * elapsedRealtime, a monotonic clock unaffected by wall-clock changes.
     */
    override fun <T> getValue(projectKey: String, defaultValue: T): T {
        val start = SystemClock.elapsedRealtime()
        val value = SensorsABTest.shareInstance().fetchCacheABTest(projectKey, defaultValue)
        if (isEnabled()) {
            LogUtil.info(logTag, "${FetchStrategy.CACHE} spend time ${SystemClock.elapsedRealtime() - start}ms $projectKey $value")
        }
        return value
    }

    override fun <T> fetchValueAsync(
        projectKey: String,
        defaultValue: T,
        callback: (T) -> Unit,
        strategy: FetchStrategy
    ) {
        // CACHE invokes the callback synchronously on the caller's thread. FAST and ASYNC hand an
        // SDK method reference to fetchAndReport, which calls back once the SDK answers.
        when (strategy) {
            FetchStrategy.CACHE -> callback.invoke(getValue(projectKey, defaultValue))
            FetchStrategy.FAST -> fetchAndReport(
                projectKey = projectKey,
                defaultValue = defaultValue,
                callback = callback,
                strategy = strategy,
                invoker = SensorsABTest.shareInstance()::fastFetchABTest
            )

            FetchStrategy.ASYNC -> fetchAndReport(
                projectKey = projectKey,
                defaultValue = defaultValue,
                callback = callback,
                strategy = strategy,
                invoker = SensorsABTest.shareInstance()::asyncFetchABTest
            )
        }
    }

    /**
     * The key is always "banner_config", whatever the caller wants; the parameter named value
     * serves as the default value passed to the SDK.
     */
    override suspend fun <T> fetchValueSuspend(key: String, value: T, fetchStrategy: FetchStrategy): T {
        return when (fetchStrategy) {
            FetchStrategy.CACHE -> {
                getValue(key, value)
            }
            // The coroutine stays suspended until SuspendABTestCallback resumes cont with the
            // SDK's answer.
            FetchStrategy.ASYNC -> suspendCancellableCoroutine { cont ->
                val start = SystemClock.elapsedRealtime()
                // The explicit function type fixes the SDK's generic parameter to String, so the
                // method reference resolves to a single overload.
                val invoke: (String, T, OnABTestReceivedData<T>) -> Unit =
                    SensorsABTest.shareInstance()::asyncFetchABTest
                val callback = SuspendABTestCallback(
                    provider = this,
                    strategy = fetchStrategy,
                    startTime = start,
                    continuation = cont
                )
                invoke.invoke(key, value, callback)
            }
            FetchStrategy.FAST -> suspendCancellableCoroutine { cont ->
                val start = SystemClock.elapsedRealtime()
                val invoke: (String, T, OnABTestReceivedData<T>) -> Unit =
                    SensorsABTest.shareInstance()::fastFetchABTest
                val callback = SuspendABTestCallback(
                    provider = this,
                    strategy = fetchStrategy,
                    startTime = start,
                    continuation = cont
                )
                invoke.invoke(key, value, callback)
            }
        }
    }

    /**
     * start is taken before the SDK call, so the logged duration spans the whole request until the
     * SDK invokes the listener.
     */
    private fun <T> fetchAndReport(
        projectKey: String,
        defaultValue: T,
        strategy: FetchStrategy,
        invoker: (String, T, OnABTestReceivedData<T>) -> Unit,
        callback: (T) -> Unit
    ) {
        val start = SystemClock.elapsedRealtime()
        invoker.invoke(projectKey, defaultValue, OnABTestReceivedData<T> { value ->
            logAsyncResult(strategy, start, projectKey, callback, value)
        })
    }

    /**
     * The caller's callback always runs, whether or not logging is enabled, and it runs after the
     * timing line is logged.
     */
    private fun <T> logAsyncResult(
        strategy: FetchStrategy,
        start: Long,
        projectKey: String,
        callback: (T) -> Unit,
        value: T
    ) {
        if (isEnabled()) {
            LogUtil.info(
                logTag,
                "async $strategy spend time ${SystemClock.elapsedRealtime() - start}ms $projectKey $value"
            )
        }
        callback.invoke(value)
    }

}
