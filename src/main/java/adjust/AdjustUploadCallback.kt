/*
 * Handles the result of uploading an ad id. On failure it clears the uploading flag, logs the
 * error and schedules another upload of the same id through PushTokenStore. On success it clears
 * the flag, marks the id uploaded and records an upload_adjust_adid event in both recorders. It
 * then removes the stored app-state listener and clears it.
 */
package adjust

import app.commerce.EzCommercePrefs
import app.country.HttpUtils
import app.device.RecordMgrNew
import app.util.AppStatusManager
import app.util.LogUtil
import com.ez.commerce.net.bean.ResponseBean
import push.PushTokenStore
import recordcache.RecordMgr

internal class AdjustUploadCallback(val adId: String) : HttpUtils.ResultCallback<ResponseBean> {
    override fun onFailure(e: Exception) {
        // 上传失败
        PushTokenStore.clearUploading()
        LogUtil.logException("AdjustMgr", "adId = $adId，上传失败", e)
        PushTokenStore.scheduleAdIdUpload(adId)
    }

    override fun onSuccess(result: ResponseBean) {
        LogUtil.info("AdjustMgr", "adId = $adId，上传成功")
        PushTokenStore.clearUploading()
        PushTokenStore.markAdIdUploaded()
        RecordMgr.recordEvent("upload_adjust_adid", "", "", adId, EzCommercePrefs.getFirstLaunchFlag())
        val isFirstLaunch = EzCommercePrefs.isFirstLaunch()
        RecordMgrNew.trackAdjustAdidUpload(adId, isFirstLaunch)
        PushTokenStore.lifecycleListener?.let { AppStatusManager.removeAppStateListener(it) }
        PushTokenStore.clearLifecycleListener()
    }
}
