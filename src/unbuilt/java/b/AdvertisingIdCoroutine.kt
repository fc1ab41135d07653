/*
 * Reads the Google Play services advertising id under a time limit, giving the id on success, or
 * null with the exception's message on failure or timeout.
 */
package b

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.consent.LogUtil
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

// Pair of (advertising id, error message)
suspend fun Context.advertisingIdCoroutine(): Pair<String?, String?> = try {
    withTimeout(2000) {
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@advertisingIdCoroutine)
            return@withTimeout Pair(adInfo.id, null)
        } catch (e: Exception) {
            // Errors from the Play services call are logged under the EzCommerceSdk tag before
            // their message is returned.
            LogUtil.error("EzCommerceSdk", "getAdvertisingId error", e)
            return@withTimeout Pair(null, e.message)
        }
    }
} catch (e: TimeoutCancellationException) {
    Pair(null, e.message)
}
