/*
 * Drives the Google UMP consent flow and, once it ends, starts the ad, attribution and
 * memory-reporting setup. requestConsentInfo marks a request in flight. If showConsentForm is
 * called during that time, it only records the wish, and the success callback then shows the form
 * on the UI thread. The form's dismissal, a form error, or a failed request while a show is
 * pending all lead to finishUmp. finishUmp does the post-consent initialization at most once,
 * guarded by umpCompleted.
 */
package app.consent

import ad.impl.AdManager
import adjust.AdjustMgr
import android.app.Activity
import android.content.Context
import android.os.Build
import abtest.ABTestManager
import app.adconfig.AdConfigManager
import app.pending.RecordManager
import app.prefs.EzPreferences
import record.RecordMgr
import com.ez.commerce.EzCommerceSdk
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.Locale

/**
 * description: UMP相关逻辑的工具类
 */
object UmpUtils {

    /**
     * Set when a request starts and cleared in both the success and failure handlers; while true,
     * showConsentForm defers instead of showing.
     */
    private var requesting = false
    /**
     * Set only by a deferred showConsentForm call and never reset here; both request handlers read
     * it under the object's lock.
     */
    private var showDialogAfterInfoReady = false
    /**
     * Makes finishUmp take effect only on its first call, whatever path reaches it.
     */
    private var umpCompleted = false
    /**
     * Built on first access from the SDK context, so EzCommerceSdk must already hold a context by
     * then.
     */
    private val consentInformation: ConsentInformation by lazy {
        UserMessagingPlatform.getConsentInformation(EzCommerceSdk.getContext())
    }

    /**
     * onConsentInfoUpdateSuccess is delivered via runOnUiThread, while onFailure is called
     * directly from the UMP failure listener.
     */
    interface ConsentCallback {
        fun onConsentInfoUpdateSuccess()
        fun onFailure()
    }

    /**
     * 初始化UMP逻辑
     * @param activity 当前Activity
     */
    fun initUmp(activity: Activity) {
        LogUtil.info("UmpUtils", "初始化UMP逻辑")
        // With a null callback, nobody is notified; only a deferred showConsentForm call moves the
        // flow forward.
        requestConsentInfo(activity, null)
    }

    /**
     * 请求UMP的信息
     * @param activity As same as initUmp()
     * @param callback ConsentCallback
     */
    fun requestConsentInfo(activity: Activity, callback: ConsentCallback?) {
        LogUtil.info("UmpUtils", "请求UMP信息")
        this.requesting = true
        // Read once and passed down, so every event logged for this request carries the same
        // remark2 value.
        val remark2FirstLaunch = EzPreferences.getFirstLaunchFlag()
        RecordMgr.recordEvent("request_googleUMP", remark2 = remark2FirstLaunch)
        RecordManager.trackUmpProcess("1.request_googleUMP", EzPreferences.getLaunchState())

        // 创建ConsentRequestParameters
        val params = ConsentRequestParameters.Builder().build()

        // Exactly one of the two listeners runs, and each clears requesting before reporting.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                onConsentInfoReady(remark2FirstLaunch, activity, callback)
            },
            { formError ->
                onConsentInfoFailed(remark2FirstLaunch, callback, activity, formError)
            }
        )
    }

    /**
     * 回调上者onConsentInfoUpdateSuccess(),在UI线程中执行
     */
    private fun onConsentInfoReadyOnUi(callback: ConsentCallback?, activity: Activity) {
        // The caller is told first, then a form deferred during the request is shown. By now
        // requesting is already false, so showConsentForm goes straight to loading the form.
        callback?.onConsentInfoUpdateSuccess()

        synchronized(this) {
            if (showDialogAfterInfoReady) {
                showConsentForm(activity)
            }
        }
    }

    /**
     * 检查是否有个性化广告的权限
     * @param context 当前上下文
     */
    private fun hasPersonalizedConsent(context: Context): Boolean {
        // IAB TCF values are kept in the app's default SharedPreferences file, named after the
        // package with a "_preferences" suffix.
        val prefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val purposeConsents = prefs.getString("IABTCF_PurposeConsents", "") ?: ""
        // The first character is TCF Purpose 1, and an empty or missing string counts as no
        // consent. For example, "1110" gives true and "0111" gives false.
        val hasConsent = purposeConsents.isNotEmpty() && purposeConsents.first() == '1'

        LogUtil.info("UmpUtils", "IABTCF_PurposeConsents = $purposeConsents, hasConsent = $hasConsent")
        return hasConsent
    }

    /**
     * 展示UMP弹窗
     * @param activity As same as initUmp()
     */
    fun showConsentForm(activity: Activity) {
        // Reading requesting here is not locked; only the flag write is. The in-flight request's
        // handler will act on that flag.
        if (this.requesting) {
            LogUtil.info("UmpUtils", "UMP信息正在请求中，先不调用展示UMP弹窗的接口")
            synchronized(this) {
                showDialogAfterInfoReady = true
            }
            return
        }

        LogUtil.info("UmpUtils", "正在加载UMP弹窗...")
        val remark2FirstLaunch = EzPreferences.getFirstLaunchFlag()
        RecordMgr.recordEvent("requset_show_googleUMP", remark2 = remark2FirstLaunch)
        RecordManager.trackUmpProcess("3.requset_show_googleUMP", EzPreferences.getLaunchState())

        // UMP shows a form only when one is required and calls back with a null error once it is
        // dismissed or was not needed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
            activity
        ) { error ->
            onConsentFormDismissed(remark2FirstLaunch, activity, error)
        }
    }

    private fun onConsentInfoFailed(remark2FirstLaunch: String, callback: ConsentCallback?, activity: Activity, formError: FormError) {
        LogUtil.error("UmpUtils", "UMP信息请求失败 errorCode = ${formError.errorCode}, message = ${formError.message}, mShowUmpDlgAfterInfoReady = $showDialogAfterInfoReady")
        this.requesting = false

        RecordMgr.recordEvent("callback_googleUMP", remark2 = remark2FirstLaunch)
        RecordManager.trackUmpProcess("2.callback_googleUMP", EzPreferences.getLaunchState(), is_all_successfully = false)

        callback?.onFailure()

        // On failure, finishUmp runs only if a show was deferred; otherwise the flow stops here
        // and is left to the caller's onFailure handling.
        synchronized(this) {
            if (showDialogAfterInfoReady) {
                finishUmp(activity, 0)
            }
        }
    }

    /**
     * 请求UMP信息成功，切到UI线程回调上者onConsentInfoUpdateSuccess()
     * @param remark2FirstLaunch As same as initUmp()
     * @param activity As same as initUmp()
     * @param callback ConsentCallback
     */
    private fun onConsentInfoReady(remark2FirstLaunch: String, activity: Activity, callback: ConsentCallback?) {
        LogUtil.info("UmpUtils", "UMP信息请求成功")
        this.requesting = false
        RecordMgr.recordEvent("callback_googleUMP", remark2 = remark2FirstLaunch)
        RecordManager.trackUmpProcess("2.callback_googleUMP", EzPreferences.getLaunchState(), is_all_successfully = true)
        // Switches to the main thread so that the callback and any form display run there.
        activity.runOnUiThread {
            onConsentInfoReadyOnUi(callback, activity)
        }
    }

    /**
     * 结束流程，上报UMP关闭事件
     * @param remark2FirstLaunch As same as initUmp()
     * @param activity As same as initUmp()
     * @param error FormError
     */
    private fun onConsentFormDismissed(remark2FirstLaunch: String, activity: Activity, error: FormError?) {
        // A form error ends the flow with code 2 without reading consent status or TCF values.
        if (error != null) {
            LogUtil.error("UmpUtils", "UMP弹窗展示失败了 errorCode = ${error.errorCode}, message = ${error.message}")
            RecordMgr.recordEvent(
                "request_failed_googleUMP",
                remark2 = remark2FirstLaunch
            )
            RecordManager.trackUmpProcess("5.request_show_googleUMP_failed", EzPreferences.getLaunchState())
            finishUmp(activity, 2)
            return
        }

        val canRequestAds = consentInformation.canRequestAds()
        val consentStatus = consentInformation.consentStatus
        val statusText = when (consentStatus) {
            ConsentInformation.ConsentStatus.UNKNOWN -> "UNKNOWN"
            ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
            ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
            ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
            else -> "OTHER: $consentStatus"
        }

        LogUtil.info("UmpUtils", "UMP弹窗关闭. 是否可请求广告: $canRequestAds, 授权状态: $statusText")

        val hasPersonalized = hasPersonalizedConsent(activity)
        // Reported as "1" or "0" in the close event, based on TCF Purpose 1 rather than on
        // canRequestAds.
        val personalizedParam = if (hasPersonalized) "1" else "0"
        RecordMgr.recordEvent(
            "close_googleUMP",
            params = personalizedParam,
            remark2 = remark2FirstLaunch
        )
        RecordManager.trackUmpProcess("4.close_googleUMP", EzPreferences.getLaunchState(), param1 = hasPersonalized)
        finishUmp(activity, 1)
    }

    /**
     * 完成UMP流程
     * @param activity As same as initUmp()
     * @param errorCode 错误代码
     */
    private fun finishUmp(activity: Activity, errorCode: Int) {
        // Later dismissals or failures return here, so platforms, ad config and the SDKs are not
        // set up twice.
        if (umpCompleted) {
            return
        }

        umpCompleted = true
        LogUtil.info("UmpUtils", "umpComplete")
        // For example, a failed info request with a deferred show passes 0 and logs
        // "callback_googleUMP_failed"; any code other than 0 or 2 is reported as a normal close.
        val stepStatus = when (errorCode) {
            0 -> "callback_googleUMP_failed"
            1 -> "close_googleUMP"
            2 -> "request_show_googleUMP_failed"
            else -> "close_googleUMP"
        }
        RecordManager.trackUmpProcess("6.finish_googleUMP", EzPreferences.getLaunchState(), step_status = stepStatus)
        RecordManager.initPlatforms(activity)
        // 初始化广告配置
        AdConfigManager.configs
        LogUtil.debug("AdConfigManager", "开始加载广告相关配置")
        val localConfig = EzCommerceSdk.getData().getString("ad_config")
        // Prefers the A/B-tested config string over the bundled one. If it does not parse, the
        // bundled string is tried, then an empty object.
        val adConfig = JsonUtils.parseJsonOrDefault(
            ABTestManager.getCachedValue("ad_config", localConfig) as String,
            localConfig )
        AdConfigManager.loadConfig(adConfig)

        AdManager.getInstance().initialize2(EzCommerceSdk.getContext())

        AdjustMgr.init(EzCommerceSdk.getApplication())

        val context = EzCommerceSdk.getApplication()
        // The memory report goes out once; after markMemoryUploaded, later finishUmp calls in
        // later launches skip it.
        if (!EzPreferences.isMemoryUploadEnabled()) {
            val memoryInfo = MemoryUtil.getMemoryInfo(context)
            val tier = MemoryUtil.getMemoryTier(memoryInfo)
            val isLowRamDevice = MemoryUtil.isLowRamDevice(context)

            // Built as total bytes, total, available and threshold in GiB, the low-RAM flag, the
            // tier, and on API 34+ the advertised size. An example is
            // "8589934592_8.0_3.2_0.2_false_<tier>_8.0".
            val builder = StringBuilder()
            builder.append("${memoryInfo.totalMem}_")
            // Dividing by 2^30 gives binary GiB to one decimal; 8589934592 bytes becomes "8.0".
            // Locale.ENGLISH keeps the decimal point a dot.
            builder.append("${String.format(Locale.ENGLISH, "%.1f", memoryInfo.totalMem / 1073741824.0)}_")
            builder.append("${String.format(Locale.ENGLISH, "%.1f", memoryInfo.availMem / 1073741824.0)}_")
            builder.append("${String.format(Locale.ENGLISH, "%.1f", memoryInfo.threshold / 1073741824.0)}_")
            builder.append("${isLowRamDevice}_")
            builder.append(tier)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // advertisedMem only exists from API 34 and is divided by 10^9, giving decimal GB;
                // 8000000000 becomes "8.0".
                val advertisedMemGb = memoryInfo.advertisedMem / 1000000000.0
                builder.append("_${String.format(Locale.ENGLISH, "%.1f", advertisedMemGb)}")
            }
            RecordMgr.recordEvent("get_ram", params = builder.toString())
            EzPreferences.markMemoryUploaded()
        }
    }
}
