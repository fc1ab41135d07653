/*
 * Wraps Google's User Messaging Platform consent flow in a singleton. initUmp starts a
 * consent-info request and finishes the flow at once if ads may already be requested, while
 * checkShowUmpDialog loads and shows the consent form when one is required. Every path ends in
 * umpComplete, which preloads ads and initializes AdjustMgr. Shared flags track an in-flight info
 * request and a form display asked for during it, so the request callbacks can show the form later
 * or complete the flow. Each step records an analytics event through RecordMgr, tagged with the
 * first-start remark.
 */
package com.ez.commerce.utils

import android.app.Activity
import android.content.Context
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.AdMgr
import com.ez.commerce.adjust.AdjustMgr
import com.ez.commerce.data.DataMgr
import com.ez.commerce.record.RecordMgr
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * 同意表单相关工具
 */
object UmpUtils {

    private const val TAG = "UmpUtils"

    /**
     * Receives requestUMPInfo results; a failure passes on the UMP error code and message.
     */
    interface RequestInfoListener {
        fun onConsentInfoUpdateSuccess()
        fun onConsentInfoUpdateFailure(code: Int, msg: String?)
    }

    /**
     * Created on first use from the SDK context, so EzCommerceSdk.context must be set before any
     * method here runs.
     */
    private val consentInformation: ConsentInformation by lazy {
        UserMessagingPlatform.getConsentInformation(EzCommerceSdk.context)
    }

    /**
     * 是否可以请求广告
     */
    fun canRequestAds(): Boolean {
        return consentInformation.canRequestAds()
    }

    /**
     * 检测并显示GoogleUMP弹窗
     */
    fun checkShowUmpDialog(activity: Activity) {
        // While an info request is in flight the form is not loaded; setting the flag queues the
        // call, so the request's success callback re-enters this method.
        if (mRequesting) {
            LogUtil.i(TAG, "UMP信息正在请求中，先不调用展示UMP弹窗的接口")
            synchronized(this) {
                if (mRequestUmpInfoReady) {
                    checkShowUmpDialog(activity)
                } else {
                    mShowUmpDlgAfterInfoReady = true
                }
            }
            return
        }
        LogUtil.i(TAG, "正在加载UMP弹窗...")
        val remark = DataMgr.getRecordRemark2FirstStart()
        RecordMgr.record("requset_show_googleUMP", remark = remark)
        // The callback runs once the form is dismissed, or right away if no form is required; both
        // the error and success branches end in umpComplete, so ads preload even when the form
        // fails.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError ->
            if (loadAndShowError != null) {
                LogUtil.e(TAG, "UMP弹窗展示失败了 errorCode = ${loadAndShowError.errorCode}, message = ${loadAndShowError.message}")
                RecordMgr.record("request_failed_googleUMP", remark = remark)
                umpComplete()
                return@loadAndShowConsentFormIfRequired
            }
            val canRequestAds = canRequestAds()
            val consentStatus = toConsentStatusString(consentInformation.consentStatus)
            LogUtil.i(TAG, "UMP弹窗关闭. 是否可请求广告: $canRequestAds, 授权状态: $consentStatus")
            // remark1 becomes "1" only when the first TCF purpose-consent character is '1'.
            val purposeConsent = purposeConsents(activity)
            val remark1 = if (purposeConsent) "1" else "0"
            RecordMgr.record("close_googleUMP", remark1 = remark1, remark = remark)
            umpComplete()
        }
    }

    /**
     * 初始化UMP逻辑
     */
    fun initUmp(activity: Activity) {
        LogUtil.i(TAG, "初始化UMP逻辑")
        // The request is asynchronous, so canRequestAds below reads the consent state known before
        // the update returns; on false, completion is left to checkShowUmpDialog or the failure
        // callback.
        requestUMPInfo(activity)
        if (canRequestAds()) {
            umpComplete()
        } else {
            LogUtil.e(TAG, "暂不允许加载广告，等待UMP流程")
        }
    }

    /**
     * 重置授权信息
     */
    fun reset() {
        // Clears the consent stored by the UMP library, so the next request and form behave as for
        // a new user.
        consentInformation.reset()
    }

    /**
     * IABTCF_PurposeConsents首位是否为1
     */
    private fun purposeConsents(context: Context): Boolean {
        // Reads the app's default shared-preferences file, where the TCF strings are written. For
        // example, "1101" gives true, while an empty or missing value gives false.
        val preferences = context.getSharedPreferences(context.packageName +"_preferences", Context.MODE_PRIVATE)
        val purposeConsents = preferences.getString("IABTCF_PurposeConsents", "") ?: ""
        val hasConsent = if (purposeConsents.isNotEmpty()){
            purposeConsents[0] == '1'
        }else{
            false
        }
        LogUtil.i(TAG, "IABTCF_PurposeConsents = $purposeConsents, hasConsent = $hasConsent")
        return hasConsent
    }

    /**
     * 请求GoogleUMP信息
     */
    private fun requestUMPInfo(activity: Activity, listener: RequestInfoListener? = null) {
        LogUtil.i(TAG, "请求UMP信息")
        // Set before the request starts, so checkShowUmpDialog calls made in the meantime are
        // deferred.
        mRequesting = true
        val remark = DataMgr.getRecordRemark2FirstStart()
        RecordMgr.record(action = "request_googleUMP", remark = remark)
        val params = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(activity, params,
            {
                LogUtil.i(TAG, "UMP信息请求成功")
                mRequesting = false
                RecordMgr.record(action = "callback_googleUMP", remark = remark)
                // The listener and the deferred form display run on the UI thread, because showing
                // the form needs the activity.
                activity.runOnUiThread {
                    listener?.onConsentInfoUpdateSuccess()
                    synchronized(this){
                        if (mShowUmpDlgAfterInfoReady){ // 信息请求回调后发现之前有调用展示弹窗的接口，此时再展示弹窗
                            checkShowUmpDialog(activity)
                        }
                    }
                }
            },
            { requestConsentError ->
                LogUtil.e(TAG, "UMP信息请求失败 errorCode = ${requestConsentError.errorCode}, message = ${requestConsentError.message}, mShowUmpDlgAfterInfoReady = $mShowUmpDlgAfterInfoReady")
                mRequesting = false
                RecordMgr.record(action = "callback_googleUMP", remark = remark)
                listener?.onConsentInfoUpdateFailure(requestConsentError.errorCode,requestConsentError.message)
                // On failure a queued form display is not retried; the flow completes directly, so
                // ads still preload.
                synchronized(this){
                    if (mShowUmpDlgAfterInfoReady){
                        umpComplete()
                    }
                }
            }
        )
    }

    /**
     * 解析授权状态
     */
    private fun toConsentStatusString(consentStatus: Int):String{
        // Maps UMP consent status constants to names for logging; any other value keeps its
        // number, so 7 becomes "OTHER: 7".
        return when (consentStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> {
                "UNKNOWN"
            }
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                "NOT_REQUIRED"
            }
            ConsentInformation.ConsentStatus.REQUIRED -> {
                "REQUIRED"
            }
            ConsentInformation.ConsentStatus.OBTAINED -> {
                "OBTAINED"
            }
            else -> {
                "OTHER: $consentStatus"
            }
        }
    }

    /**
     * UMP流程完成
     */
    private fun umpComplete(){
        LogUtil.i(TAG, "umpComplete")
        // UMP流程完成后，可以请求广告了
        AdMgr.preloadAd()
        AdjustMgr.init(EzCommerceSdk.application)
    }

    /**
     * True from the start of requestUMPInfo until either of its callbacks runs.
     */
    private var mRequesting = false
    private var mRequestUmpInfoReady = false
    /**
     * Set when checkShowUmpDialog is called during a request, and read by both request callbacks.
     */
    private var mShowUmpDlgAfterInfoReady = false

}
