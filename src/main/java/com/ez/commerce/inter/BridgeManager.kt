/*
 * Exposes the commerce SDK through static entry points on one object, all marked @JvmStatic so
 * Java and engine-side callers can use them without an instance. Each call either reads a stored
 * preference, forwards to a config, A/B, ad, analytics, status or device helper, or posts work to
 * the main thread before forwarding. The ad display calls share one repeated-click guard, and when
 * it trips they close the caller's callback at once with success false and code 0. The
 * AdCloseCallback overloads wrap their listener in AdCloseCallbackAdapter, so every ad path ends
 * in an IAdShowCallback overload. The object keeps no state of its own; all state lives in the
 * helpers it calls.
 */
package com.ez.commerce.inter

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.ArrayMap
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import abtest.ABTestManager
import abtest.AbTestCallback
import abtest.FetchStrategy
import app.commerce.EzCommercePrefs
import app.config.ConfigManager
import app.country.HttpUtils
import app.device.RecordMgrNew
import app.util.AppStatusManager
import app.util.DeviceUtil
import app.util.LogUtil
import app.util.MainThread
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.AdCloseCallback
import com.ez.commerce.ad.IAdShowCallback
import com.unity3d.player.UnityPlayer
import ads.AppOpenAdLogic
import ads.PushInitializer
import firebase.AnalyticsManager
import push.PushTokenStore
import org.json.JSONObject
import recordcache.RecordMgr
import java.util.TimeZone

/**
 * 静态桥接管理器
 *
 * 为外部提供静态方法入口。
 * 大部分方法只是转发到 EzCommerceSdk / 各子模块，逻辑尽量保持轻薄。
 *
 * 3. 远程配置 / A/B 测试
 *    - getConfigValue
 *    - getAbTestConfigCache
 *    - getAbTestConfigFast
 *    - getAbTestConfigAsync
 *
 * 4. 设备 / 时间
 *    - getTimeZone
 *    - setTimeZone
 *    - getTimeOffset
 *
 * 5. 广告接口
 *    - getTimeMillisSinceLastHotOpenAdShow
 *    - showOpenAd
 *    - showInterAd
 *    - showRewardAd
 *    - showBannerAds
 *    - hideBannerAds
 *    - isAdReady
 *    - showAdDebugger
 *
 * 6. 统计 / 事件
 *    - setUserLevel
 *    - statEvent
 *    - statEventNew
 *    - setFirebaseUserProperty
 *    - trackEvent
 *
 * 7. 应用状态 / 评价 / 振动
 *    - registerAppStatusWithTimeListener
 *    - unregisterAppStatusWithTimeListener
 *    - openGooglePlayStore
 *    - requestAppReview / requestAppReview(listener)
 *    - vibrate / vibrate(highApiDuration, lowApiDuration, amplitude)
 *
 * 8. 其他
 *    - hadGetServerConfig
 *    - sendMessageToUnity
 *    - getMobileJson
 *    - mobileId
 *    - getUrlMobileStr
 *    - language / country / appVersion 等基础信息
 */
object BridgeManager {

    /* ------------------------------------------------------------------ *
     * 1. 基础信息（商店 / 设备 / 语言 / 地区 等）
     * ------------------------------------------------------------------ */

    /**
     * 获取应用版本号
     */
    @JvmStatic
    fun appVersion(): Int = DeviceUtil.getVersionCode(EzCommerceSdk.context)

    /**
     * 获取国家代码
     */
    @JvmStatic
    fun country(): String = EzCommercePrefs.getCountry()

    /**
     * 获取 GAID
     */
    @JvmStatic
    fun gaid(): String = EzCommercePrefs.mPreference.getString("commerce_key_string_gaid", "").orEmpty()

    /**
     * 安装天数
     */
    @JvmStatic
    fun installDays(): Int = EzCommercePrefs.getDaysSinceFirstOpen()

    /**
     * 是否调试模式
     */
    @JvmStatic
    fun isDebug(): Boolean = EzCommerceSdk.debug

    /**
     * 获取系统语言标签
     */
    @JvmStatic
    fun language(): String = DeviceUtil.getLanguageTag(EzCommerceSdk.context)

    /**
     * 是否已获取过服务器配置（远程开关）
     */
    @JvmStatic
    fun hadGetServerConfig(): Boolean =
        EzCommercePrefs.getBoolean("commerce_key_bool_get_config_success_flag", false).also {
            // The flag is logged on the way out through also, so the caller still gets the stored
            // value. It is false when the key was never written.
            LogUtil.info("BridgeManager", "hadGetAttrSuccess: $it")
        }

    /**
     * 移动端 ID（存储在 SharedPreferences 的逻辑）
     */
    @JvmStatic
    fun mobileId(): String = EzCommercePrefs.mPreference
        .getString("commerce_key_string_mo_id", "").orEmpty()

    /* ------------------------------------------------------------------ *
     * 3. 远程配置 / A/B 测试
     * ------------------------------------------------------------------ */

    /**
     * 读取远程配置项
     */
    @JvmStatic
    fun getConfigValue(key: String): String =
        ConfigManager.getConfigValue(key).also {
            // Both the key and the value are logged on every read, and the value is returned
            // exactly as ConfigManager gives it.
            LogUtil.info("BridgeManager", "getConfigValue key = $key, value = $it")
        }

    /**
     * 读取本地缓存的 A/B 测试结果
     */
    @JvmStatic
    fun getAbTestConfigCache(key: String, default: String): String =
        ABTestManager.getLocalValue(key, default)

    /**
     * 快速获取 A/B 测试配置
     */
    @JvmStatic
    fun getAbTestConfigFast(key: String, default: String, callback: AbTestCallback) {
        // This differs from getAbTestConfigAsync only in FetchStrategy.FAST. The lambda hands the
        // fetched value to callback.onResult when ABTestManager invokes it.
        ABTestManager.fetchAsync(key, default, { callback.onResult(it) }, strategy = FetchStrategy.FAST)
    }

    /**
     * 异步获取 A/B 测试配置
     */
    @JvmStatic
    fun getAbTestConfigAsync(key: String, default: String, callback: AbTestCallback) {
        // This is the ASYNC form of the same fetch, with the same default value and callback
        // wiring as getAbTestConfigFast.
        ABTestManager.fetchAsync(key, default, { callback.onResult(it) }, strategy = FetchStrategy.ASYNC)
    }

    /**
     * Returns HttpUtils.getEncryptedMobile() unchanged and logs the same string.
     */
    @JvmStatic
    fun getUrlMobileStr(): String = HttpUtils.getEncryptedMobile().also {
        LogUtil.info("BridgeManager", "getUrlMobileStr: $it")
    }

    /**
     * Builds the parameter set with HttpUtils.buildParams() and serializes it to JSON text through
     * toJsonObject().
     */
    @JvmStatic
    fun getMobileJson(): String = HttpUtils.buildParams().toJSONObject().toString()

    /* ------------------------------------------------------------------ *
     * 4. 设备 / 时间
     * ------------------------------------------------------------------ */

    /**
     * 获取当前时区名称
     */
    @JvmStatic
    fun getTimeZone(): String = EzCommercePrefs.getTimeZone()

    /**
     * 设置时区名称
     */
    @JvmStatic
    fun setTimeZone(timeZone: String?) {
        // A null zone name is stored as an empty string.
        EzCommercePrefs.setTimeZone(timeZone.orEmpty())
    }

    /**
     * 获取指定时间戳在当前时区的时差（毫秒）
     */
    @JvmStatic
    fun getTimeOffset(timestamp: Long): Long =
        TimeZone.getTimeZone(EzCommercePrefs.getTimeZone()).getOffset(timestamp).toLong()

    /**
     * 设置用户等级
     */
    @JvmStatic
    fun setUserLevel(level: Int) {
        // The level is sent to RecordMgrNew for reporting and also saved under
        // commerce_key_int_user_level. Note that setInt takes the value before the key.
        LogUtil.info("BridgeManager", "setUserLevel: $level")
        RecordMgrNew.updateUserLevel(level)
        EzCommercePrefs.setInt(level, "commerce_key_int_user_level")
    }

    /* ------------------------------------------------------------------ *
     * 5. 广告相关接口
     * ------------------------------------------------------------------ */

    /**
     * 距离上一次热启动开屏广告展示的时间间隔（毫秒），未展示过时返回 0
     */
    @JvmStatic
    fun getTimeMillisSinceLastHotOpenAdShow(): Long {
        // Only the "open" ad logic is checked. If it is missing or is not an AppOpenAdLogic, the
        // result stays 0 and nothing is logged.
        val adLogic = PushInitializer.adLogics["open"]
        var interval = 0L
        if (adLogic is AppOpenAdLogic) {
            // A lastShowTime of 0 means the ad has never been shown, so the result stays 0 instead
            // of the whole uptime. lastShowTime is subtracted from SystemClock.elapsedRealtime(),
            // so it must be recorded on that clock. For example, shown at 50000 with now at 80000
            // gives 30000 ms.
            if (adLogic.lastShowTime > 0L) {
                interval = SystemClock.elapsedRealtime() - adLogic.lastShowTime
            }
            LogUtil.info(adLogic.getLogTag(), "当前距离上一次热启动开屏展示间隔: $interval ms")
        }
        return interval
    }

    /**
     * 展示开屏广告
     *
     * @param isColdOpen 是否冷启动
     * @param customADPosId 自定义广告位 ID（可空）
     */
    @JvmStatic
    fun showOpenAd(isColdOpen: Boolean, customADPosId: String?, callback: IAdShowCallback?) {
        // Rapid repeat calls are rejected before the hop to the main thread. The callback gets
        // onAdClose(false, 0) immediately, so a caller waiting for a close event still receives
        // one.
        if (DeviceUtil.isRepeatedClick()) {
            LogUtil.error("AdMgr", "showOpenAd 拦截快速点击 entrance = $customADPosId")
            callback?.onAdClose(false, 0)
            return
        }
        // The click check above runs on the caller's thread; only the display itself is posted to
        // the main thread.
        MainThread.runOnMainThread {
            // The cold-start flag reaches the ad logic only through this params map, under the key
            // key_bool_is_cold_open.
            val params = ArrayMap<String, Any>().apply {
                put("key_bool_is_cold_open", isColdOpen)
            }
            // A null position id becomes an empty string. The ad is attached to whichever activity
            // AppStatusManager reports as current at the moment the posted block runs.
            PushInitializer.showAdWithParams(
                "open",
                customADPosId.orEmpty(),
                callback,
                null,
                AppStatusManager.getCurrentActivity(),
                params
            )
        }
    }

    /**
     * Adapts the simpler AdCloseCallback to IAdShowCallback. Show and click events are dropped and
     * only the close result is passed on; with a null callback the adapter does nothing.
     */
    class AdCloseCallbackAdapter(val callback: AdCloseCallback?) : IAdShowCallback {
        override fun onAdShow() {

        }

        override fun onAdClose(success: Boolean, errorCode: Int) {
            callback?.onAdClose(success, errorCode)
        }

        override fun onAdClicked() {

        }
    }


    /**
     * 展示插屏广告
     *
     * @param customADPosId 自定义广告位 ID（可空）
     */
    @JvmStatic
    fun showInterAd(customADPosId: String?, callback: AdCloseCallback?) {
        // The callback is wrapped even when it is null, so the IAdShowCallback overload always
        // receives a non-null adapter.
        showInterAd(customADPosId, AdCloseCallbackAdapter(callback))
    }

    /**
     * 展示插屏广告
     *
     * @param customADPosId 自定义广告位 ID（可空）
     */
    @JvmStatic
    fun showInterAd(customADPosId: String?, callback: IAdShowCallback?) {
        // This uses the same repeated-click guard as showOpenAd, and the callback is closed at
        // once with false and 0.
        if (DeviceUtil.isRepeatedClick()) {
            LogUtil.error("AdMgr", "showInterAd拦截快速点击 entrance = $customADPosId")
            callback?.onAdClose(false, 0)
            return
        }
        // Unlike showOpenAd, no params map or activity is passed; showAd gets only the type,
        // position and callback.
        MainThread.runOnMainThread {
            PushInitializer.showAd("inter", customADPosId.orEmpty(), callback)
        }
    }

    /**
     * 展示激励广告
     *
     * @param customADPosId 自定义广告位 ID（可空）
     */
    @JvmStatic
    fun showRewardAd(customADPosId: String?, callback: AdCloseCallback?) {
        // Wraps the close-only callback so that reward ads also end in the IAdShowCallback
        // overload below.
        showRewardAd(customADPosId, AdCloseCallbackAdapter(callback))
    }

    /**
     * 展示激励广告
     *
     * @param customADPosId 自定义广告位 ID（可空）
     */
    @JvmStatic
    fun showRewardAd(customADPosId: String?, callback: IAdShowCallback?) {
        // A rejected rapid click closes the callback with false and 0, the same as the
        // interstitial path.
        if (DeviceUtil.isRepeatedClick()) {
            LogUtil.error("AdMgr", "showRewardAd拦截快速点击 entrance = $customADPosId")
            callback?.onAdClose(false, 0)
            return
        }
        // The ad is shown on the main thread with the "reward" type and an empty string in place
        // of a null position id.
        MainThread.runOnMainThread {
            PushInitializer.showAd("reward", customADPosId.orEmpty(), callback)
        }
    }

    /**
     * 展示 Banner 广告
     *
     * @param customADPosId 自定义广告位 ID（可空）
     */
    @JvmOverloads
    @JvmStatic
    fun showBannerAds(customADPosId: String?, callback: IAdShowCallback? = null) {
        // Unlike the other ad calls, a repeated click here returns silently and the callback is
        // never notified.
        if (DeviceUtil.isRepeatedClick()) return
        MainThread.runOnMainThread {
            // Banners use mainActivity, which EzMainActivity.onCreate sets, not currentActivity.
            val activity = AppStatusManager.getMainActivity()
            val decorView = activity?.findViewById<ViewGroup>(android.R.id.content)
            // The container is created once and found again by its tag on later calls, so repeated
            // calls reuse one full-width FrameLayout with wrapped height at the bottom of the
            // content view. With no main activity, both container and activity reach showAd as
            // null.
            val container = decorView?.let { content ->
                content.findViewWithTag<ViewGroup>("commerce_banner_ad_container") ?: FrameLayout(activity!!).apply {
                    tag = "commerce_banner_ad_container"
                    content.addView(
                        this,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM
                        )
                    )
                }
            }
            PushInitializer.showAd("banner", customADPosId.orEmpty(), callback, container, activity)
        }
    }

    /**
     * 是否已有可用广告
     *
     * @param type 广告类型："open" / "inter" / "reward" / "banner" 之一。
     */
    @JvmStatic
    fun isAdReady(type: String?): Boolean {
        // Only the four known type strings pass; anything else, including null, returns false
        // without asking PushInitializer. The match is case-sensitive, so "reward" is checked but
        // "Reward" returns false.
        val normalized = when (type) {
            "open", "inter", "reward", "banner" -> type
            else -> null
        } ?: return false
        return PushInitializer.canShow(normalized)
    }

    /**
     * 隐藏 Banner 广告
     */
    @JvmStatic
    fun hideBannerAds() {
        // Hiding is posted to the main thread with no click guard, so every call is carried out.
        MainThread.runOnMainThread {
            PushInitializer.hideAd("banner")
        }
    }

    /**
     * 显示广告调试器（仅调试模式）
     */
    @JvmStatic
    fun showAdDebugger(source: String?) {
        // Outside debug mode the call returns at once and posts nothing.
        if (!EzCommerceSdk.debug) {
            return
        }
        MainThread.runOnMainThread {
            PushInitializer.showDebugger()
        }
    }

    /* ------------------------------------------------------------------ *
     * 6. 统计 / 事件
     * ------------------------------------------------------------------ */

    /**
     * 旧版统计事件
     */
    @JvmStatic
    fun statEvent(main: String?, eventName: String?, param1: String?, param2: String?) {
        // Both legacy overloads always pass null as the second argument to recordEvent.
        RecordMgr.recordEvent(main, null, eventName, param1, param2)
    }

    /**
     * 旧版统计事件（更多参数）
     */
    @JvmStatic
    fun statEvent(
        main: String?,
        eventName: String?,
        param1: String?,
        param2: String?,
        param3: String?,
        param4: String?
    ) {
        // This is the same as the four-argument form, with two more parameters passed in order.
        RecordMgr.recordEvent(main, null, eventName, param1, param2, param3, param4)
    }

    /**
     * 新版事件上报（自由参数）
     */
    @JvmStatic
    fun statEventNew(event: String?, paramsJson: String?) {
        // Delegates with noPlatform false, so the event goes to the platforms in allPlatformKeys.
        statEventNew(event, paramsJson, false)
    }

    /**
     * The JSONObject form likewise defaults noPlatform to false.
     */
    @JvmStatic
    fun statEventNew(event: String?, paramsJson: JSONObject?) = statEventNew(event, paramsJson, false)

    /**
     * 新版事件上报（自由参数）
     */
    @JvmStatic
    fun statEventNew(event: String?, paramsJson: JSONObject?, noPlatform: Boolean) {
        // An event with a null name is dropped silently. Null params are still passed on as they
        // are.
        event ?: return
        // noPlatform chooses the key set: true selects noPlatformKeys and false selects
        // allPlatformKeys.
        val platforms = if (noPlatform) RecordMgrNew.noPlatformKeys else RecordMgrNew.allPlatformKeys
        RecordMgrNew.trackEventToPlatforms(event, paramsJson, platforms)
    }

    /**
     * 新版事件上报（自由参数）
     */
    @JvmStatic
    fun statEventNew(event: String?, paramsJson: String?, noPlatform: Boolean) {
        // This is the same as the JSONObject overload, except the raw JSON text goes to
        // trackEventFromJson for parsing.
        event ?: return
        val platforms = if (noPlatform) RecordMgrNew.noPlatformKeys else RecordMgrNew.allPlatformKeys
        RecordMgrNew.trackEventFromJson(event, paramsJson, platforms)
    }

    /**
     * 上报 Firebase 用户属性
     */
    @JvmStatic
    fun setFirebaseUserProperty(key: String?, value: String?) {
        // A null or blank key is logged and rejected; a null value is still forwarded.
        if (key.isNullOrBlank()) {
            LogUtil.error("BridgeManager", "setFirebaseUserProperty key is null")
            return
        }
        AnalyticsManager.setUserProperty(key, value)
    }

    /**
     * 上传通用埋点事件
     */
    @JvmStatic
    fun trackEvent(eventName: String?, eventToken: String?) {
        // The event name and its Adjust event token, passed on to PushTokenStore in that order.
        PushTokenStore.trackEvent(eventName, eventToken)
    }

    /* ------------------------------------------------------------------ *
     * 7. 应用状态 / 评价 / 振动
     * ------------------------------------------------------------------ */

    /**
     * 注册带时间戳的应用状态监听
     */
    @JvmStatic
    fun registerAppStatusWithTimeListener(listener: IAppStatusWithTimeListener) {
        // AppStatusManager holds the listener; pass the same instance to
        // unregisterAppStatusWithTimeListener to remove it.
        AppStatusManager.addTimedStatusListener(listener)
    }

    @JvmStatic
    fun unregisterAppStatusWithTimeListener(listener: IAppStatusWithTimeListener) {
        AppStatusManager.removeTimedStatusListener(listener)
    }

    /**
     * 打开应用商店
     */
    @JvmStatic
    fun openGooglePlayStore() {
        // The store page opened is for EzCommerceSdk.serverPkgName, not the package of the
        // context.
        val pkgName = EzCommerceSdk.serverPkgName
        LogUtil.info("BridgeManager", "openGooglePlayStore pkgName: $pkgName")
        DeviceUtil.openStore(EzCommerceSdk.context, pkgName)
    }

    /**
     * 请求应用评价（无回调）
     */
    @JvmStatic
    fun requestAppReview() {
        // The review flow starts on the main thread with a null listener, so no result is reported
        // back.
        MainThread.runOnMainThread {
            EzCommerceSdk.requestAppReview(null)
        }
    }

    /**
     * 请求应用评价（带回调）
     */
    @JvmStatic
    fun requestAppReview(callback: IRequestAppReviewListener?) {
        // The listener is handed to EzCommerceSdk on the main thread, and a null listener is
        // allowed.
        MainThread.runOnMainThread {
            EzCommerceSdk.requestAppReview(callback)
        }
    }

    //震动
    @JvmStatic
    fun vibrate() {
        // The default pattern is 100 ms on API 26 and above and 25 ms below it. Amplitude -1
        // equals VibrationEffect.DEFAULT_AMPLITUDE.
        val config = VibrationConfig(100, 25, -1)
        vibrateWithConfig(config)
    }

    // 自定义时长与振幅振动，需要 android.permission.VIBRATE 权限
    @JvmStatic
    fun vibrate(highApiDuration: Long, lowApiDuration: Long, amplitude: Int) {
        // Amplitude is used only on API 26 and above, where createOneShot accepts 1 to 255 or -1
        // for the default. Older devices use only lowApiDuration.
        val config = VibrationConfig(highApiDuration, lowApiDuration, amplitude)
        vibrateWithConfig(config)
    }


    /**
     * It holds both durations because the API level decides, at vibration time, which one is used.
     */
    data class VibrationConfig(
        val highApiDuration: Long,
        val lowApiDuration: Long,
        val amplitude: Int
    )

    /**
     * 通用的振动实现函数
     * 支持在高 API (O+) 中配置 Duration 和 Amplitude
     */
    private fun vibrateWithConfig(config: VibrationConfig) {

        LogUtil.info("BridgeManager", "vibrate : $config")
        /**
         * The as? cast leaves vibrator null when the service is missing or of another type.
         */
        val vibrator = EzCommerceSdk.context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

        /**
         * The != true test covers both a null service and hardware without a vibrator. Past this
         * return, Kotlin smart-casts vibrator to non-null.
         */
        if (vibrator?.hasVibrator() != true) {
            LogUtil.error("BridgeManager", "No vibrator available")
            return
        }

        /**
         * Exceptions are logged and not rethrown, so a failure never reaches the caller. Examples
         * are a SecurityException when the VIBRATE permission is missing, or createOneShot
         * rejecting an amplitude out of range.
         */
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8.0 (API 26) 及以上：使用 VibrationEffect (支持动态强度/时长)
                vibrator.vibrate(VibrationEffect.createOneShot(config.highApiDuration, config.amplitude))
            } else {
                // Android 8.0 以下：传统方式，动态参数仅使用 Duration
                vibrator.vibrate(config.lowApiDuration)
            }
        } catch (e: Exception) {
            LogUtil.error("BridgeManager", "Vibrate error: ${e.message}")
        }
    }


    /* ------------------------------------------------------------------ *
     * 8. 其他
     * ------------------------------------------------------------------ */


    /**
     * 向 Unity 发送消息
     */
    @JvmStatic
    fun sendMessageToUnity(messageCode: String) {
        LogUtil.info("BridgeManager", "sendMessageToUnity messageCode:" + messageCode)
        try {
            // Sends messageCode to the OnReceiveMsg method of the Unity GameObject named
            // Messenger. Any exception is logged instead of thrown.
            UnityPlayer.UnitySendMessage("Messenger", "OnReceiveMsg", messageCode)
        } catch (e: Exception) {
            LogUtil.logException("BridgeManager", "sendMessageToUnity error", e)
        }
    }
}
