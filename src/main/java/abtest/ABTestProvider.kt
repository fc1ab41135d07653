package abtest

/**
 * A/B Test platform provider.
 *
 * Abstracts two A/B test platforms:
 * - Platform.SENSORS: Sensors A/B test SDK
 * - Platform.SELF: Self provider
 */
interface ABTestProvider {

    /**
     * Platform name for logging.
     *
     * Used by [BaseABTestProvider] to build a platform-aware log tag.
     */
    val platformName: String

    /**
     * Whether this provider has been initialized.
     *
     * Check this before attempting to use [getValue] or [fetchValueAsync].
     */
    val isInitialized: Boolean

    /**
     * Prepare the provider before use. Called by [ABTestManager.getLocalValue]
     * and [ABTestManager.fetchAsync] before checking [isInitialized].
     */
    fun prepare()

    /**
     * Sync get value from local cache.
     *
     * @param key Config key
     * @param defaultValue Default value
     * @return Local cached value or default
     */
    fun <T> getValue(key: String, defaultValue: T): T

    /**
     * Async fetch value.
     *
     * @param key Config key
     * @param defaultValue Default value
     * @param callback Callback
     * @param strategy Fetch strategy
     */
    fun <T> fetchValueAsync(
        key: String,
        defaultValue: T,
        callback: (T) -> Unit,
        strategy: FetchStrategy
    )

    /**
     * Async fetch value (suspend function).
     *
     * @param key Config key
     * @param defaultValue Default value
     * @param strategy Fetch strategy
     * @return Config value
     */
    suspend fun <T> fetchValueSuspend(
        key: String,
        defaultValue: T,
        strategy: FetchStrategy
    ): T
}
