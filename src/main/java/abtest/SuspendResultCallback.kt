/*
 * Resumes the suspended fetchValueSuspend caller with the resolved value. The logged key is fixed
 * to banner_config, the only key that method requests, and each continuation may be resumed only
 * once.
 */
package abtest

import app.util.LogUtil
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class SuspendResultCallback<T>(
    private val provider: SelfABTestProvider,
    private val strategy: FetchStrategy,
    private val continuation: CancellableContinuation<T>
) : SelfABTestProvider.ResultCallback<T> {
    private val key = "banner_config"

    override fun onResult(value: T) {
        if (provider.isEnabled()) {
            LogUtil.info(
                provider.logTag,
                "suspend result key=$key strategy=$strategy result=$value"
            )
        }
        continuation.resume(value)
    }
}
