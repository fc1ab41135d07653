/*
 * Runs a suspending operation on the IO dispatcher up to five times, waiting longer after each
 * failure. Exceptions are caught and not rethrown, so after the last failed attempt the caller
 * returns normally with no sign of failure.
 */
package app.consent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * description: 重试操作
 */
object RetryUtil {
    /**
     * 执行带重试机制的操作
     *
     * @param operation 需要执行的操作
     */
    suspend fun retryWithExponentialBackoff(operation: suspend () -> Any?) {
        val initialDelay = 1000L
        val maxAttempts = 5
        val onSuccess: (suspend (Any?) -> Unit) = {}
        val onError: (suspend (Int, Exception) -> Unit) = { _, _ ->  }
        val onMaxAttemptsReached: (suspend () -> Unit) = {}

        // Delays between the five attempts are 1000, 2000, 4000 and 8000 ms, about 15 seconds in
        // total. There is no wait after the fifth failure, because that branch returns first.
        withContext(Dispatchers.IO) {
            var currentDelay = initialDelay
            repeat(maxAttempts) { attempt ->
                try {
                    val result = operation()
                    onSuccess(result)
                    // Leaves the whole withContext block, not just this repeat iteration, so a
                    // success stops any further attempts.
                    return@withContext
                } catch (e: Exception) {
                    onError(attempt + 1, e)
                    if (attempt == maxAttempts - 1) {
                        onMaxAttemptsReached()
                        return@withContext
                    }
                    delay(currentDelay)
                    currentDelay *= 2
                }
            }
        }
    }

}
