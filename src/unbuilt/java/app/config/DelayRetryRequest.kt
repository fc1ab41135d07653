/*
 * Waits a backoff delay on the IO dispatcher, then requests config again for the stored entrance.
 */
package app.config

import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.consent.LogUtil

class DelayRetryRequest(
    private val entrance: String,
) {
    class DelayWait(private val entrance: String) {
        suspend fun execute() {
            // 延迟秒数为 2 的重试次数次方，最长延迟32秒
            val delaySecond = min(2.0.pow(ConfigManager.getRetryCount()).toInt(), 32)
            LogUtil.info("ConfigManager", "delayRetryRequest delaySecond = $delaySecond  entrance = $entrance")
            delay(delaySecond * 1000L)

        }
    }

    suspend fun execute(coroutineScope: CoroutineScope) {
        withContext(Dispatchers.IO) { DelayWait(entrance).execute() }
        // This is checked after the wait, so no request goes out if the scope stopped being active
        // meanwhile.
        if (coroutineScope.isActive) {
            ConfigManager.requestConfig(entrance)
        }
    }
}
