/*
 * Receives the result of the HTTP request that uploads a Firebase Installation ID. Failures are
 * only logged. On success it sets the stored flag through AnalyticsManager, and that flag stops
 * AnalyticsManager from fetching or uploading the ID again.
 */
package firebase

import app.country.HttpUtils
import app.util.LogUtil

import com.ez.commerce.net.bean.ResponseBean

private const val TAG = "FirebaseUtil"

class InstallationIdUploadCallback(private val installationId: String) :
    HttpUtils.ResponseCallback<ResponseBean> {

    //上传Installation ID失败
    override fun onFailure(exception: Exception) {
        LogUtil.logException(TAG, "installationId = $installationId，上传失败", exception)
    }

    override fun onSuccess(result: ResponseBean) {
        AnalyticsManager.markInstallationIdUploaded()//打个标记，表示成功上传了
        LogUtil.info(TAG, "installationId = $installationId，上传成功")
    }

}
