/*
 * Bridges a callback result into a suspended coroutine: when the result arrives, it measures the
 * time since startTime, logs it if the provider is enabled, and resumes the waiting continuation
 * with that result.
 */
package abtest

import android.os.SystemClock
import app.consent.LogUtil
import com.sensorsdata.abtest.OnABTestReceivedData
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 记录耗时的结果监听器，用于统计耗时并回调结果。
 */
class TimedResultListener<T> constructor(
    val provider: SensorsABTestProvider,
    val strategy: FetchStrategy,
    private val startTime: Long,
    private val continuation: CancellableContinuation<T>
) : OnABTestReceivedData {

    private val key = "banner_config"

    override fun onResult(result: Any?) {
        // startTime must come from SystemClock.elapsedRealtime as well, or costTime mixes two
        // clocks and means nothing.
        val costTime = SystemClock.elapsedRealtime() - startTime
        if (provider.isEnabled) {
            LogUtil.info(
                provider.logTag,
                "Suspend $strategy spend time ${costTime}ms $key $result"
            )
        }
        @Suppress("UNCHECKED_CAST")
        continuation.resume(result as T)
    }
}
