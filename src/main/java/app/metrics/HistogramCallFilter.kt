/*
 * Maps a histogram call type to its enabled flag in the given configuration, matching only the
 * exact strings Cold, Cool and Warm; any other value is logged when logging is on and counts as
 * disabled.
 */
package app.metrics

import config.HistogramConfiguration
import logging.Logger

object HistogramCallFilter {
    fun isCallTypeEnabled(
        callType: String,
        configuration: HistogramConfiguration,
    ): Boolean =
        when (callType) {
            "Cold" -> configuration.isColdEnabled()
            "Cool" -> configuration.isCoolEnabled()
            "Warm" -> configuration.isWarmEnabled()
            else -> {
                if (Logger.isEnabled()) {
                    Logger.log("Unknown histogram call type: $callType")
                }
                false
            }
        }
}
