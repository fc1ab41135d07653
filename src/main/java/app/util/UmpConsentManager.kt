/*
 * Drives the Google UMP consent flow and, once it ends, starts ad config, push and memory
 * reporting. requestConsentInfo asks UMP for consent status; its success handler hops to the UI
 * thread and, if a form was asked for meanwhile, calls loadAndShowConsentForm, whose dismissal
 * handler ends in onUmpComplete. The shared flags mIsRequestingConsentInfo and
 * mShowUmpDlgAfterInfoReady let a form request made while the status request is in flight wait
 * until that request returns. Each stage is recorded to RecordMgr and RecordMgrNew under a
 * numbered stage name, and only the first onUmpComplete call does its setup.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.os.Build
import abtest.ABTestManager
import ads.PushInitializer
import app.commerce.EzCommercePrefs
import app.device.RecordMgrNew
import com.ez.commerce.EzCommerceSdk
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import adconfig.ABTestReporter
import push.PushTokenStore
import java.util.Locale
import recordcache.RecordMgr

object UmpConsentManager {
    /**
     * Set when loadAndShowConsentForm is called during an in-flight status request; the success
     * handler then shows the form, and the failure handler ends the flow with code 0.
     */
    @JvmField
    var mShowUmpDlgAfterInfoReady: Boolean = false

    /**
     * Guard for onUmpComplete: once the first call sets it, later calls return at once, so
     * platforms, ad config and push start only once.
     */
    @JvmField
    var umpCompleted: Boolean = false

    /**
     * True from requestConsentInfo until either UMP callback clears it; while true,
     * loadAndShowConsentForm only defers.
     */
    @JvmField
    var mIsRequestingConsentInfo: Boolean = false

    /**
     * Fetches the ConsentInformation on first use and reuses it, whereas each read of
     * umpConsentInfo calls getConsentInformation again.
     */
    private val consentInformationLazy = lazy { umpConsentInfo }

    @JvmStatic
    private val umpConsentInfo: ConsentInformation
        get() = UserMessagingPlatform.getConsentInformation(EzCommerceSdk.context)

    /**
     * Ends the consent flow: umpError 0 means the status request failed, 2 means the form could
     * not be shown, and any other value, such as 1 from a normal dismissal, means the form was
     * closed.
     */
    @JvmStatic
    fun onUmpComplete(activity: Activity, umpError: Int) {
        if (umpCompleted) return
        umpCompleted = true
        LogUtil.info("UmpUtils", "umpComplete")
        val message = when (umpError) {
            0 -> "callback_googleUMP_failed"
            2 -> "request_show_googleUMP_failed"
            else -> "close_googleUMP"
        }
        RecordMgrNew.trackUmpProcess(
            eventStatus = "6.finish_googleUMP",
            isFirstStart = EzCommercePrefs.isFirstLaunch(),
            ummResult = message
        )
        // Everything from here runs on the first completion whatever the outcome, including both
        // failure codes.
        RecordMgrNew.initPlatforms(activity)
        LogUtil.debug("AdConfigManager", "开始加载广告相关配置")
        // The ad_config value from EzCommerceSdk data serves twice: as the default for the A/B
        // local lookup and as the fallback text if the chosen value is not valid JSON; if both
        // fail, an empty JSONObject is set.
        val defaultAdConfig = EzCommerceSdk.data.getDefaultAdConfig("ad_config")
        ABTestReporter.setAdConfig(
            JsonUtil.parseJsonOrDefault(
                ABTestManager.getLocalValue<String>("ad_config", defaultAdConfig),
                defaultAdConfig
            )
        )
        PushInitializer.initialize(EzCommerceSdk.context)
        PushTokenStore.store.init(EzCommerceSdk.application)

        val sdk10AdxApp = EzCommerceSdk.application
        //只上传一次
        if (!EzCommercePrefs.isUploadMemory()) {
            //获取系统的总内存，可用内存和低内存的阈值信息
            val memoryInfo = MemoryUtil.getMemoryInfo(sdk10AdxApp)
            val memoryLevel = MemoryUtil.getMemoryLevelGb(memoryInfo)

            //判断是否是低内存设备
            val lowRamDevice = MemoryUtil.isLowRamDevice(sdk10AdxApp)
            val totalMemory = memoryInfo.totalMem
            // Byte counts are divided by 1073741824 (2^30) and printed with one decimal in English
            // locale, so the separator is always a dot; e.g. 4294967296 bytes gives "4.0".
            val totalMemoryGBStr = String.format(Locale.ENGLISH, "%.1f", totalMemory / 1073741824.0)
            val availMemorySB = StringBuilder()

            // Fields are joined by underscores in this order: total bytes, total, available and
            // threshold memory in GB, the low-RAM flag, then the memory level.
            availMemorySB.append(totalMemory).append("_")
                .append(totalMemoryGBStr).append("_")
            availMemorySB.append(
                String.format(
                    Locale.ENGLISH,
                    "%.1f",
                    memoryInfo.availMem / 1073741824.0
                )
            ).append("_")
            availMemorySB.append(
                String.format(
                    Locale.ENGLISH,
                    "%.1f",
                    memoryInfo.threshold / 1073741824.0
                )
            ).append("_")
            availMemorySB.append(lowRamDevice.toString()).append("_")
            availMemorySB.append(memoryLevel.toString())

            // On API 34 and above, appends advertisedMem divided by 1E9 rather than 2^30, e.g.
            // 8000000000 gives "8.0".
            if (Build.VERSION.SDK_INT >= 34) {
                availMemorySB.append("_")
                    .append(String.format(Locale.ENGLISH, "%.1f", memoryInfo.advertisedMem / 1E9))
            }

            val memoryMB = availMemorySB.toString()

            RecordMgr.recordEvent("get_ram", null, null, memoryMB)
            // Marked only after the event is recorded, so later launches skip this whole block.
            EzCommercePrefs.setUploadMemory()
        }
    }

    //展示ump弹框结果回调
    @JvmStatic
    fun onConsentFormDismissed(remark: String, activity: Activity, formError: FormError?) {
        //回调结果为其他错误
        if (formError != null) {
            // A non-null formError means the form could not be loaded or shown; the flow still
            // completes, with code 2.
            LogUtil.error(
                "UmpUtils",
                "UMP弹窗展示失败了 errorCode = " + formError.errorCode + ", message = "
                        + formError.message
            )
            //弹窗展示请求失败
            RecordMgr.recordEvent("request_failed_googleUMP", null, null, null, remark)
            RecordMgrNew.trackUmpProcess(
                eventStatus = "5.request_show_googleUMP_failed",
                isFirstStart = EzCommercePrefs.isFirstLaunch(),
            )
            onUmpComplete(activity, 2)
        } else {
            //如果授权了，这儿应该是true
            val canRequestAds = consentInformationLazy.value.canRequestAds()
            //是否授权过
            val consentStatus = consentInformationLazy.value.consentStatus
            // canRequestAds and consentStatus are only logged; the consent value that gets
            // recorded comes from hasPurposeConsent.
            LogUtil.info(
                "UmpUtils",
                "UMP弹窗关闭. 是否可请求广告: " + canRequestAds + ", 授权状态: " + when (consentStatus) {
                    ConsentInformation.ConsentStatus.UNKNOWN -> "UNKNOWN"
                    ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
                    ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
                    ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
                    else -> "OTHER: $consentStatus"
                }
            )
            val isConsentPreviously = hasPurposeConsent(activity)
            RecordMgr.recordEvent(
                "close_googleUMP",
                null,
                null,
                if (isConsentPreviously) "1" else "0",
                remark
            )
            RecordMgrNew.trackUmpProcess(
                eventStatus = "4.close_googleUMP",
                isFirstStart = EzCommercePrefs.isFirstLaunch(),
                isTcf1Agree = isConsentPreviously,
            )
            onUmpComplete(activity, 1)
        }
    }

    //请求授权信息回调
    interface ConsentCallback {
        /**
         * Called on the UI thread after a successful status request, before any deferred form is
         * loaded.
         */
        fun onConsentInfoUpdateSuccess()

        /**
         * Called straight from the failure handler, with no hop to the UI thread, before a
         * deferred flow is completed.
         */
        fun onConsentInfoUpdateFailure()
    }

    /**
     * 请求授权信息成功
     */
    @JvmStatic
    fun onConsentInfoRequestSuccess(remark: String, activity: Activity, callback: ConsentCallback?) {
        LogUtil.info("UmpUtils", "UMP信息请求成功")
        // Cleared first, so a loadAndShowConsentForm call from here on shows the form instead of
        // deferring.
        mIsRequestingConsentInfo = false
        RecordMgr.recordEvent("callback_googleUMP", null, null, null, remark)
        RecordMgrNew.trackUmpProcess(
            eventStatus = "2.callback_googleUMP",
            isFirstStart = EzCommercePrefs.isFirstLaunch(),
            isUmppopSucceess = true,
        )
        // The callback and any deferred form load run on the UI thread of the activity given to
        // requestConsentInfo.
        activity.runOnUiThread { onRequestConsentInfoSuccess(callback, activity) }
    }

    //请求授权信息失败
    @JvmStatic
    fun onConsentInfoRequestFailure(remark: String, callback: ConsentCallback?, activity: Activity, formError: FormError) {
        LogUtil.error(
            "UmpUtils",
            "UMP信息请求失败 errorCode = " + formError.errorCode + ", message = "
                    + formError.message + ", mShowUmpDlgAfterInfoReady = " + mShowUmpDlgAfterInfoReady
        )
        mIsRequestingConsentInfo = false
        RecordMgr.recordEvent("callback_googleUMP", null, null, null, remark)
        RecordMgrNew.trackUmpProcess(
            eventStatus = "2.callback_googleUMP",
            isFirstStart = EzCommercePrefs.isFirstLaunch(),
            isUmppopSucceess = false,
        )
        if (callback != null) {
            callback.onConsentInfoUpdateFailure()
        }
        synchronized(this) {
            // With no pending form request nothing completes here; otherwise the flow ends with
            // code 0, reported as callback_googleUMP_failed.
            if (mShowUmpDlgAfterInfoReady) onUmpComplete(activity, 0)
        }
    }

    /**
     * Starts a status request with default parameters; the outcome arrives asynchronously in
     * onConsentInfoRequestSuccess or onConsentInfoRequestFailure.
     */
    @JvmStatic
    fun requestConsentInfo(callback: ConsentCallback?, activity: Activity) {
        LogUtil.info("UmpUtils", "请求UMP信息")
        mIsRequestingConsentInfo = true
        // The first-launch flag is read once and passed as remark to every event of this request.
        val remark = EzCommercePrefs.getFirstLaunchFlag()
        RecordMgr.recordEvent("request_googleUMP", null, null, null, remark)
        RecordMgrNew.trackUmpProcess(
            eventStatus = "1.request_googleUMP",
            isFirstStart = EzCommercePrefs.isFirstLaunch(),
        )
        val params = ConsentRequestParameters.Builder()
            .build()
        consentInformationLazy.value.requestConsentInfoUpdate(
            activity, params, { onConsentInfoRequestSuccess(remark, activity, callback) },
            { formError -> onConsentInfoRequestFailure(remark, callback, activity, formError) }
        )
    }

    /**
     * 解析 IABTCF_PurposeConsents，首位（TCF Purpose 1）为 1 返回 true，否则 false
     */
    @JvmStatic
    fun hasPurposeConsent(context: Context): Boolean {
        // Reads the app's default shared preferences file, where the IAB TCF key
        // IABTCF_PurposeConsents holds a string of '0' and '1' characters.
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
        // Only the first character, Purpose 1, counts: "1110" gives true, "0111" gives false, and a
        // missing or empty value gives false.
        val hasConsent = purposeConsents.isNotEmpty() && purposeConsents[0] == '1'
        LogUtil.info("UmpUtils", "IABTCF_PurposeConsents = $purposeConsents, hasConsent = $hasConsent")
        return hasConsent
    }

    //初始化UMP逻辑
    @JvmStatic
    fun initUmp(activity: Activity) {
        LogUtil.info("UmpUtils", "初始化UMP逻辑")
        // Passes no callback, so only the deferred-form flag decides what follows the request.
        requestConsentInfo(null, activity)
    }

    /**
     * 请求授权信息成功的回调
     */
    @JvmStatic
    fun onRequestConsentInfoSuccess(callback: ConsentCallback?, activity: Activity) {
        if (callback != null) {
            callback.onConsentInfoUpdateSuccess()
        }
        //请求期间曾要求展示弹窗，则现在加载弹窗
        synchronized(this) {
            // Runs under the same lock that loadAndShowConsentForm holds when it sets the flag.
            if (mShowUmpDlgAfterInfoReady) loadAndShowConsentForm(activity)
        }
    }

    //加载和展示ump弹框
    fun loadAndShowConsentForm(activity: Activity) {
        // While a status request is in flight, this only records that a form is wanted; the
        // success handler calls back into this method after the flag is cleared.
        if (mIsRequestingConsentInfo) {
            LogUtil.info("UmpUtils", "UMP信息正在请求中，先不调用展示UMP弹窗的接口")
            synchronized(this) { mShowUmpDlgAfterInfoReady = true }
            return
        }
        LogUtil.info("UmpUtils", "正在加载UMP弹窗...")
        val remark = EzCommercePrefs.getFirstLaunchFlag()
        RecordMgr.recordEvent("requset_show_googleUMP", null, null, null, remark)
        RecordMgrNew.trackUmpProcess(
            eventStatus = "3.requset_show_googleUMP",
            isFirstStart = EzCommercePrefs.isFirstLaunch(),
        )
        // UMP shows the form only if required and calls back with a null error both when none was
        // needed and after a dismissal, so both cases reach onConsentFormDismissed and then
        // onUmpComplete.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            onConsentFormDismissed(
                remark,
                activity,
                formError
            )
        }
    }
}
