/*
 * Refreshes the stored advertising id. When asked, it also derives a new device identifier from
 * the Android id and that advertising id, stores it, and hands it to the HTTP, record, AppLovin
 * and Firebase consumers before turning uploads on. Otherwise it only reapplies the stored
 * identifier to Firebase.
 */
package commerce.identity

import app.commerce.EzCommercePrefs
import app.country.HttpUtils
import app.device.RecordMgrNew
import app.util.DeviceUtil
import org.apache.commons.codec.binary.Hex as HexUtil
import com.applovin.sdk.AppLovinSdk
import com.ez.commerce.EzCommerceSdk
import org.apache.commons.codec.digest.DigestUtils
import recordcache.RecordMgr

suspend fun createMoIdIfNeed(needCreateMoId: Boolean) {
    val advertisingResult = getAdvertisingId(EzCommerceSdk.application)
    // Hyphens are stripped, so "ab-12" becomes "ab12"; a missing id becomes blank.
    val gaid = advertisingResult.first?.replace("-", "") ?: ""
    if (gaid.isNotBlank()) {
        EzCommercePrefs.setGaid(gaid)
    }
    if (needCreateMoId) {
        // clear old createMoId
        EzCommercePrefs.clearCreateMoId()
        // hash androidId + gaid and hex-encode it; fall back to androidId if that fails
        val androidId = DeviceUtil.getAndroidId(EzCommerceSdk.application)
        val mac = androidId + gaid
        var tempMoId = ""
        // A failed digest is swallowed, leaving the value blank so the Android id is used below.
        if (mac.isNotBlank()) {
            try {
                val md5 = DigestUtils.md5(mac)
                tempMoId = String(HexUtil.encodeHex(md5))
            } catch (e: Exception) {
            }
        }
        val moId = tempMoId.ifBlank { androidId }
        EzCommercePrefs.setMoId(moId)
        HttpUtils.updateMoId(moId)
        HttpUtils.updateGaid(gaid)
        RecordMgr.updateMoId(moId)
        RecordMgrNew.updateUserId(moId, gaid)
        // update user id for applovin
        AppLovinSdk.getInstance(EzCommerceSdk.context).settings.userIdentifier = moId
        // update user id for firebase
        initFirebaseUserId(moId, moId)
        // enable upload
        RecordMgr.setUploadEnabled(true)
    } else {
        // update user id for firebase
        EzCommercePrefs.getMoId().let { initFirebaseUserId(it, it) }
    }
}
