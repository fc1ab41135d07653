/*
 * Resumes a coroutine with the value passed to the imported OnABTestReceivedData callback and logs
 * the time elapsed since startTime using elapsedRealtime, so startTime must come from the same
 * clock. The result is cast unchecked to T.
 */
package abtest

import android.os.SystemClock
import app.util.LogUtil
import com.sensorsdata.abtest.OnABTestReceivedData
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 神策ABTest异步回调实现
 */
class SuspendABTestCallback<T>(
    private val provider: SensorsABTestProvider,
    private val strategy: FetchStrategy,
    private val startTime: Long,
    private val continuation: CancellableContinuation<T>
) : OnABTestReceivedData<T> {
    private val key = "banner_config"

    override fun onResult(result: T) {
        if (provider.isEnabled()) {
            val spendTime = SystemClock.elapsedRealtime() - startTime
            LogUtil.info(
                provider.logTag,
                "Suspend $strategy spend time ${spendTime}ms $key $result"
            )
        }
        continuation.resume(result)
    }
}
