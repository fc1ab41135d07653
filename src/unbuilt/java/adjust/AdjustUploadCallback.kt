package adjust

import app.consent.ActivityMgr
import app.consent.LogUtil
import app.country.HttpUtils
import app.pending.RecordManager
import app.prefs.EzPreferences
import record.RecordMgr
import app.upload.UploadResult

/**
 * Each ad id gets its own callback, so the id in the logs is the one whose upload finished.
 */
internal class AdjustUploadCallback(val adId: String) : HttpUtils.ResultCallback<UploadResult> {
    override fun onFailure(e: Exception) {
        // 上传失败
        AdjustMgr.clearUploading()
        LogUtil.logException("AdjustMgr", "adId = $adId，上传失败", e)
    }

    override fun onSuccess(result: UploadResult) {
        LogUtil.info("AdjustMgr", "adId = $adId，上传成功")
        AdjustMgr.clearUploading()
        AdjustMgr.markAdIdUploaded()
        RecordMgr.recordEvent("upload_adjust_adid", value = adId, firstLaunch = EzPreferences.getFirstLaunchFlag())
        val isFirstLaunch = EzPreferences.isFirstLaunch()
        RecordManager.trackAdjustAdidUpload(adId, isFirstLaunch)
        // Removal must come before the clear, which drops the only reference to the listener.
        AdjustMgr.getLifecycleListener()?.let { ActivityMgr.removeStatusListener(it) }
        AdjustMgr.clearLifecycleListener()
    }
}
