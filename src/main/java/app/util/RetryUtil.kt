/*
 * Runs a FirebaseUserIdUpdate on the IO dispatcher, retrying any exception with doubling waits,
 * and returns normally whether or not an attempt succeeded.
 */
package app.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object RetryUtil {
    /**
     * 指数退避重试：最多5次，初始延迟1000ms，每次失败后延迟翻倍
     */
    @JvmStatic
    suspend fun retryWithExponentialBackoff(op: suspend () -> Unit) = withContext(
        Dispatchers.IO) {
        var delayMs = 1000L
        repeat(5) { i ->
            try {
                op()
                return@withContext
            } catch (e: Exception) {
                if (i == 4) return@withContext
                // Waits 1000, 2000, 4000, then 8000 ms between the five attempts; the fifth
                // failure returns without waiting.
                delay(delayMs)
                delayMs *= 2
            }
        }
    }
}
