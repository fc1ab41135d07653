/*
 * Parsed settings for one ad type, stored keyed by adType.
 */
package app.adconfig

data class AdConfig(
    val adType: String,
    val preloadSwitch: Int,
    val preloadDelayTimeMilliSecond: Long,
    val showDelayTimeMilliSecond: Long
)
