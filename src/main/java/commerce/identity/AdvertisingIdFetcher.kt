/*
 * Looks up the Google advertising id under a two-second limit and returns a pair. The first value
 * is the id; when the lookup throws or the limit expires, the first value is null and the second
 * holds the error message.
 */
package commerce.identity

import android.content.Context
import app.util.LogUtil
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Get advertising id using google lib, giving up after 2 seconds. This is a suspend call.
 */
suspend fun getAdvertisingId(context: Context): Pair<String?, String?> {
    return try {
        withTimeout(2000) {
            return@withTimeout try {
                val idInfo: Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                val advertisingId = idInfo.id
                Pair(advertisingId, null)
            } catch (e: Exception) {
                // Lookup failures are logged and returned as a message instead of being rethrown.
                LogUtil.logException("EzCommerceSdk", "getAdvertisingId error", e)
                Pair(null, e.message)
            }
        }
    } catch (e: TimeoutCancellationException) {
        Pair(null, e.message)
    }
}
