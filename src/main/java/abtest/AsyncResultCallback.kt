/*
 * Passes the resolved value unchanged to a plain lambda, first logging the key, strategy and value
 * when the provider is enabled.
 */
package abtest

import app.util.LogUtil

class AsyncResultCallback<T>(
    private val provider: SelfABTestProvider,
    private val key: String,
    private val strategy: FetchStrategy,
    private val callback: (T) -> Unit
) : SelfABTestProvider.ResultCallback<T> {
    override fun onResult(value: T) {
        if (provider.isEnabled()) {
            LogUtil.info(
                provider.logTag,
                "async result key=$key strategy=$strategy result=$value"
            )
        }
        callback(value)
    }
}
