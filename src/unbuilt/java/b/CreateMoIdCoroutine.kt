/*
 * Loads the advertising id with its dashes removed and saves it if it is not blank. When
 * needCreateMoId is true, it records the creation in preferences, derives a moId from the Android
 * id and the advertising id, and hands that moId to preferences, HttpUtils, RecordMgr,
 * RecordManager, AppLovin's user identifier and Firebase. Only after that does it mark RecordMgr
 * ready and notify it. Otherwise it just passes the stored moId to Firebase.
 */
package b

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.ez.commerce.EzCommerceSdk
import app.consent.AppUtil
import app.country.HttpUtils
import org.apache.commons.codec.binary.Hex.encodeHex
import org.apache.commons.codec.digest.DigestUtils
import app.pending.RecordManager
import app.prefs.EzPreferences
import record.RecordMgr

suspend fun createMoIdCoroutine(needCreateMoId: Boolean) {
    val application = EzCommerceSdk.application
    val advertisingIdInfo = EzCommerceSdk.getAdvertisingId(application).first
    // A null id becomes empty, and an id such as "ab-cd" becomes "abcd".
    val adId = advertisingIdInfo?.replace("-", "") ?: ""
    if (adId.isNotBlank()) EzPreferences.setAdvertisingId(adId)
    if (needCreateMoId) {
        EzPreferences.onCreateMoId()
        val androidId = AppUtil.getAndroidId(EzCommerceSdk.application)
        // moId is the hex MD5 of the Android id plus the advertising id, else the Android id itself
        val moIdSrcStr = androidId.plus(adId)
        val hash = if (moIdSrcStr.isNotBlank()) {
            try {
                // MD5 yields 16 bytes, so the hash is 32 hex characters.
                String(encodeHex(DigestUtils.md5(moIdSrcStr)))
            } catch (e: Exception) {
                ""
            }
        } else {
            ""
        }
        val moId = if (hash.isNotBlank()) hash else androidId
        EzPreferences.setMoId(moId)
        HttpUtils.setMoId(moId)
        HttpUtils.setAdvertisingId(adId)
        RecordMgr.setMoId(moId)
        RecordManager.setUserIds(moId, adId)
        val context: Context = EzCommerceSdk.getContext()
        AppLovinSdk.getInstance(context).settings.userIdentifier = moId
        EzCommerceSdk.initFirebaseUserId(moId)
        RecordMgr.setMoIdReady(true)
        RecordMgr.onMoIdReady()
    } else {
        val existId: String = EzPreferences.getMoId()
        EzCommerceSdk.initFirebaseUserId(existId)
    }
}
