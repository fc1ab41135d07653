/*
 * Reports ad revenue and custom events to Firebase Analytics and RecordMgr, and fetches the
 * Firebase push token and Installation ID once the network is available. initialize either
 * requests both right away or registers this object as a connection listener. onConnectedChanged
 * unregisters on the first connected callback and then makes the requests. The Installation ID is
 * stored and sent once through HttpUtils; InstallationIdUploadCallback sets a preference flag on
 * success, and both Installation ID methods check that flag to skip repeat work. Ad revenue is
 * also summed per threshold in EzCommercePrefs floats, so milestone events fire after enough small
 * impressions.
 */
package firebase

import android.app.Application
import android.os.Bundle

import app.commerce.EzCommercePrefs
import app.country.HttpUtils
import app.util.LogUtil
import app.util.NetworkUtil

import com.applovin.mediation.MaxAd
import com.ez.commerce.EzCommerceSdk
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import com.ez.commerce.net.bean.ResponseBean

import push.PushTokenStore

import recordcache.RecordMgr

import java.util.Locale

private const val TAG = "FirebaseUtil"

object AnalyticsManager : NetworkUtil.ConnectionListener {

    /**
     * Created on first use through getFirebaseAnalytics, so the SDK context is read only at that
     * point.
     */
    @get:JvmName("lazyFirebaseAnalytics")
    private val firebaseAnalytics: FirebaseAnalytics by lazy { getFirebaseAnalytics() }

    /**
     * Adds one impression's revenue to a running total kept under prefsKey. Once the total reaches
     * eventTrigger, it logs eventName to Firebase and RecordMgr with the whole total as the value
     * in USD, then resets the stored total to zero. Example: with a trigger of 0.01 and
     * impressions of 0.004 each, the stored value goes 0.004, then 0.008. The next impression
     * brings it to 0.012, the event carries 0.012, and the key returns to 0.
     */
    fun accumulateAdRevenue(
        adRevenue: Double,
        prefsKey: String,
        eventTrigger: Double,
        eventName: String
    ) {
        // The total is saved as a Float, so it is rounded to float precision each time it is
        // stored.
        val updatedRevenue = EzCommercePrefs.getFloat(prefsKey, 0F) + adRevenue
        if (EzCommerceSdk.debug) {
            val formattedRevenue = String.format(Locale.ENGLISH, "%.6f", updatedRevenue)
            LogUtil.debug(
                TAG,
                "eventName = $eventName, 累计广告收益 = $formattedRevenue，当前事件限制 = $eventTrigger"
            )
        }
        if (updatedRevenue >= eventTrigger) {
            Bundle().apply {
                putDouble(FirebaseAnalytics.Param.VALUE, updatedRevenue)
                putString(FirebaseAnalytics.Param.CURRENCY, "USD")
                firebaseAnalytics.logEvent(eventName, this)

                RecordMgr.recordEvent(eventName, null, null, updatedRevenue.toString())
            }

            // The reset runs only after the event is logged, so the next impression starts a fresh
            // total.
            EzCommercePrefs.setFloat(prefsKey, 0F)
            LogUtil.debug(TAG, "满足条件，上传事件${eventName}")

        } else {
            EzCommercePrefs.setFloat(prefsKey, updatedRevenue.toFloat())
            if (EzCommerceSdk.debug) {
                val formattedRevenue = String.format(Locale.ENGLISH, "%.6f", updatedRevenue)
                LogUtil.debug(TAG, "还没满足条件，暂存收益：$formattedRevenue")
            }
        }
    }

    /**
     * Logs each impression twice to Firebase, under two event names with the same ad-details
     * bundle. It then feeds the revenue into five separate accumulators with thresholds from 0.01
     * to 0.05 USD, each under its own preference key.
     */
    fun trackAdRevenue(maxAd: MaxAd) {
        // 获取广告收益（美元）
        val adRevenue = maxAd.revenue
        LogUtil.debug(TAG, "addAdRevenue maxAd = $maxAd, adRevenue = $adRevenue")

        // 创建一个包含广告数据的Bundle
        val adData = Bundle()
        adData.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin")  //广告平台
        adData.putString(FirebaseAnalytics.Param.AD_SOURCE, maxAd.networkName)  //广告源
        adData.putString(FirebaseAnalytics.Param.AD_FORMAT, maxAd.format.displayName)  //广告格式
        adData.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, maxAd.adUnitId)  //广告单元id
        adData.putDouble(FirebaseAnalytics.Param.VALUE, adRevenue)  //单次广告的收益
        adData.putString(FirebaseAnalytics.Param.CURRENCY, "USD")  //货币类型

        // 记录广告展示事件，包括收益数据
        firebaseAnalytics.logEvent("ad_impression", adData)
        RecordMgr.recordEvent("ad_impression")

        firebaseAnalytics.logEvent("Ad_Impression_Revenue", adData)
        RecordMgr.recordEvent("Ad_Impression_Revenue")

        // Each accumulator has its own key, so one impression can fire several milestone events at
        // once. Example: a single 0.03 impression on fresh keys reaches the 0.01, 0.02 and 0.03
        // triggers, but leaves 0.03 stored for the 0.04 and 0.05 accumulators.
        val prefsKeyToday = "commerce_key_float_taichi_troas_cache"
        accumulateAdRevenue(adRevenue, prefsKeyToday, 0.01, "Total_Ads_Revenue_001")

        val prefsKey2 = "commerce_key_float_taichi_troas_cache_2"
        accumulateAdRevenue(adRevenue, prefsKey2, 0.02, "Total_Ads_Revenue_002")

        val prefsKey3 = "commerce_key_float_taichi_troas_cache_3"
        accumulateAdRevenue(adRevenue, prefsKey3, 0.03, "Total_Ads_Revenue_003")

        val prefsKey4 = "commerce_key_float_taichi_troas_cache_4"
        accumulateAdRevenue(adRevenue, prefsKey4, 0.04, "Total_Ads_Revenue_004")

        val prefsKey5 = "commerce_key_float_taichi_troas_cache_5"
        accumulateAdRevenue(adRevenue, prefsKey5, 0.05, "Total_Ads_Revenue_005")
    }

    /**
     * requestInstallationId and onInstallationIdResult read this flag to skip fetching and
     * uploading; nothing shown clears it.
     */
    fun markInstallationIdUploaded() {
        EzCommercePrefs.setBoolean("commerce_key_upload_app_instance_id_success", true)
    }

    /**
     * Completion handler for the FirebaseMessaging token task. A successful token is handed to
     * PushTokenStore; an unsuccessful task is only logged and not retried here.
     */
    fun onPushTokenResult(task: Task<String?>) {
        try {
            LogUtil.info(TAG, "getFirebasePushToken isSuccessful = ${task.isSuccessful}")
            if (task.isSuccessful) {
                val firebasePushToken = task.result
                LogUtil.info(TAG, "pushToken = $firebasePushToken")
                PushTokenStore.saveToken(firebasePushToken)
            }
        } catch (e: Exception) {
            LogUtil.logException(TAG, "获取Firebase pushToken失败", e)
        }
    }

    /**
     * Completion handler for the Installation ID task. It stores the ID in EzCommercePrefs on
     * every success, but sends it to the server only while the upload flag is unset.
     */
    fun onInstallationIdResult(task: Task<String?>) {
        if (task.isSuccessful) {
            //Firebase Installations 服务，这个服务生成并维护应用实例的唯一标识符（ID）
            val installationId = task.result!!
            EzCommercePrefs.setAppInstanceId(installationId)
            LogUtil.info(TAG, "Installation ID: $installationId")

            val isUploadedToAdjust =
                EzCommercePrefs.getBoolean("commerce_key_upload_app_instance_id_success", false)

            if (isUploadedToAdjust) {
                LogUtil.error(TAG, "getAppInstanceId 已成功上传, 不重复上报")
                return
            }

            val gaid = EzCommercePrefs.getGaid()
            // The query carries the advertising ID, the stored ad_id string (empty if never set)
            // and the installation ID.
            val path =
                HttpUtils.getAdjustMatchUrl() + "&advertising_id=" + gaid + "&ad_id=" + EzCommercePrefs.getString("commerce_key_string_ad_id", "") + "&app_instance_id=" + installationId
            // The request is asynchronous. The callback sets the upload flag only on success, so a
            // failed upload is sent again the next time an Installation ID result arrives.
            HttpUtils.getJson(
                path,
                ResponseBean::class.java,
                InstallationIdUploadCallback(installationId)
            )
        } else {
            LogUtil.error(TAG, "获取Installation ID失败")
        }
    }

    /**
     * When offline, it registers this object as a listener and leaves both requests to
     * onConnectedChanged.
     */
    fun initialize(context: Application) {
        val connected = NetworkUtil.isNetworkConnected(context)
        if (connected) {
            requestPushToken()
            requestInstallationId()

        } else {
            NetworkUtil.addConnectionListener(this)
        }
    }

    private fun getFirebaseAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(EzCommerceSdk.context)
    }

    /**
     * Passing a null value to setUserProperty clears that user property in Firebase Analytics.
     */
    fun setUserProperty(key: String, value: String?) {
        firebaseAnalytics.setUserProperty(key, value)
        LogUtil.info(TAG, "setUserProperty key = $key, value = $value")
    }

    fun logCustomEvent(
        event: String,
        entrance: String?,
        location: String?,
        plan: String?,
        network: String?,
        revenue: Double,
        remark: String?,
        remark2: String?,
        currCount: String?,
        transCount: String?
    ) {
        // Null string arguments are still put into the bundle, as null values.
        val eventDetails = Bundle().apply {
            putString("entrance", entrance)      // 事件入口
            putString("location", location)      // 事件位置
            putString("plan", plan)              // 计划类型
            putString("network", network)        // 网络
            putDouble("revenue", revenue)        // 收益
            putString("remark", remark)          // 事件备注
            putString("remark2", remark2)        // 补充备注
            putString("curr_count", currCount)   // 当前计数
            putString("trans_count", transCount) // 统计次数
        }

        firebaseAnalytics.logEvent(event, eventDetails)
    }

    //以下是firebase推送相关逻辑。
    fun requestPushToken() {
        LogUtil.info(TAG, "开始获取Firebase pushToken")
        try {
            // If obtaining the token task throws, the catch registers this object as a connection
            // listener, so the request runs again on the next connected callback.
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                onPushTokenResult(it)
            }
        } catch (e: Exception) {
            LogUtil.logException(TAG, "initFirebaseMessage error", e)
            NetworkUtil.addConnectionListener(AnalyticsManager)
        }
    }

    //获取installation id
    fun requestInstallationId() {
        // When an earlier upload succeeded, the Firebase call is skipped entirely, so the stored
        // instance ID is not refreshed either.
        val isUploadedToAdjust = EzCommercePrefs.getBoolean("commerce_key_upload_app_instance_id_success", false)
        if (isUploadedToAdjust) {
            LogUtil.error(TAG, "getAppInstanceId 已成功上传, 不重复获取")
            return
        }

        // 获取Installation ID
        try {
            FirebaseInstallations.getInstance().id.addOnCompleteListener {
                onInstallationIdResult(it)
            }
        } catch (e: Exception) {
            LogUtil.logException(TAG, "获取Installation ID异常", e)
            NetworkUtil.addConnectionListener(this)
        }
    }

    /**
     * Disconnect callbacks are ignored. On the first connected callback it removes itself before
     * requesting again, so later connection changes do nothing unless a request throws and
     * registers the listener again.
     */
    override fun onConnectedChanged(isConnected: Boolean) {
        LogUtil.info(TAG, "onNetworkChange isConnected = $isConnected")

        if (!isConnected) {
            return
        }

        // Removal comes before the requests because their catch blocks may add this listener back.
        NetworkUtil.removeConnectionListener(this)

        requestPushToken()
        requestInstallationId()
    }

}
