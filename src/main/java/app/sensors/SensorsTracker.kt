/*
 * Wraps the Sensors Data analytics SDK behind AnalyticsApi: init hands initSdk to the main thread,
 * which configures and starts the SDK, writes device profile and super properties, logs in once,
 * marks the tracker ready, reports success and then starts AB testing. The other methods forward
 * user properties and events to the shared SDK instance, and ad events gain a scaled revenue.
 * State is shared across calls: sensorsReady and userId drive isIdentified, currentRam feeds every
 * event through dynamic super properties, and EzCommercePrefs flags make login and the country
 * profile one-time per preferences store.
 */
package app.sensors

import android.content.Context
import android.os.Looper
import com.ez.commerce.EzCommerceSdk
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.plugin.encrypt.SAEncryptStorePlugin
import abtest.ABTestInitConfig
import abtest.ABTestManager
import abtest.ABTestPropertyUtils
import abtest.CustomPropertiesConfig
import abtest.Platform
import abtest.PlatformMode
import abtest.SensorsConfig
import app.commerce.EzCommercePrefs
import app.device.AnalyticsApi
import app.pending.DeviceInfo
import app.util.LogUtil
import app.util.MainThread
import app.util.NetworkUtil
import java.math.BigDecimal
import org.json.JSONObject

class SensorsTracker : AnalyticsApi {

    val tag: String = "RecordMgrNew_Sensor"
    /**
     * Becomes true only near the end of initSdk, after login and before AB test setup, so a blank
     * server url keeps it false.
     */
    private var sensorsReady = false
    /**
     * setProperty assigns this before its blank check, so a blank moId still makes isIdentified
     * true once the SDK is ready.
     */
    private var userId: String? = null

    private val revenueKey = "revenue_100000000"
    /**
     * Scaled revenue is the value times 100000000, computed through BigDecimal.valueOf so the
     * decimal form of the double is multiplied, e.g. 0.0123 becomes 1230000.0.
     */
    private val revenueMultiplier: Lazy<BigDecimal> = lazy { 100000000.toBigDecimal() }

    /**
     * 是否初始化神策
     * @return 是否初始化神策
     */
    val isSensorsReady: Boolean
        get() = sensorsReady

    /*
     当前设备的内存信息
     */
    private var currentRam: Double? = null

    /**
     * 更新当前设备的内存信息
     * @param currentRam 当前设备的内存信息
     */
    fun updateRam(currentRam: Double) {
        // The dynamic super properties read this on each event; before the first call it is null,
        // and JSONObject.put with null leaves phone_remaining_ram out.
        this.currentRam = currentRam
        LogUtil.info(tag, "updateCurrentRam: $currentRam")
    }

    /**
     * 是否已经设置moId
     * @return 是否已经设置moId
     */
    val isIdentified: Boolean
        get() = sensorsReady && userId != null

    /**
     * Once the SDK is ready, new user ids are applied at once rather than queued, since they are
     * what makes this tracker identified.
     */
    val allowDirect: Boolean
        get() = sensorsReady

    fun init(context: Context, properties: DeviceInfo, initCallback: (Boolean) -> Unit) {
        LogUtil.info(tag, "Initialize sensors data SDK")
        val sensorsUrl = EzCommerceSdk.data.sensorsServerUrl
        // Returns without calling initCallback, so the caller hears nothing and sensorsReady stays
        // false.
        if (sensorsUrl.isBlank()) {
            LogUtil.error(tag, "Sensor server url is null")
            return
        }
        // initSdk always runs on the main thread; when posted, init returns before setup finishes
        // and the result arrives only through initCallback.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            initSdk(context, sensorsUrl, properties, initCallback)
        } else {
            MainThread.runOnMainThread {
                initSdk(context, sensorsUrl, properties, initCallback)
            }
        }
    }

    /**
     * 设置第三方用户 ID
     */
    override fun identify(thirdPartyId: String) {
        val userProps = JSONObject()
        // setProperty writes the same key with gaId; because both go through profileSetOnce,
        // whichever reaches the SDK first keeps its value.
        userProps.put("u_third_party_id", thirdPartyId)
        profileSetOnce(userProps)
    }

    /**
     * 设置一次性用户属性
     * @param properties 事件属性
     */
    override fun profileSetOnce(properties: JSONObject) {
        LogUtil.info(tag, "Profile set once: $properties")
        SensorsDataAPI.sharedInstance().profileSetOnce(properties)
    }

    /**
     * 设置用户属性
     * @param properties 事件属性
     */
    override fun profileSet(properties: JSONObject) {
        LogUtil.info(tag, "Profile set: $properties")
        SensorsDataAPI.sharedInstance().profileSet(properties)
    }

    /**
     * 设置用户首充
     * @param revenue 首充金额
     */
    override fun setNumber(revenue: Double) {
        val revenueProps = JSONObject()
        revenueProps.put("u_first_re", revenue)
        // Example: revenue 1.5 stores u_first_re 1.5 and u_first_re_100000000 150000000.0.
        revenueProps.put("u_first_re_100000000", BigDecimal.valueOf(revenue).multiply(revenueMultiplier.value).toDouble())
        profileSetOnce(revenueProps)
    }

    /**
     * 用户登录
     * @param moId 用户 ID
     * @param gaId 广告 ID
     */
    override fun setProperty(moId: String, gaId: String) {
        // 设置用户属性
        userId = moId
        if (moId.isBlank()) {
            LogUtil.warn(tag, "moId is null")
            return
        }
        val userProps = JSONObject()
        userProps.put("u_user_id", moId)
        userProps.put("u_os_adid", gaId)
        userProps.put("u_third_party_id", gaId)
        profileSetOnce(userProps)

        // 发起用户登陆
        val hadLoginSensor = EzCommercePrefs.getBoolean("commerce_key_bool_had_login_sensor", false)
        // Login uses the moId saved in EzCommercePrefs, not the argument. The flag is set before
        // login, so login happens at most once per preferences store, whether from here or from
        // initSdk.
        if (!hadLoginSensor) {
            val moIdValue = EzCommercePrefs.getMoId()
            if (!moIdValue.isBlank()) {
                // 标记已经登陆过
                EzCommercePrefs.setBoolean("commerce_key_bool_had_login_sensor", true)
                // The distinct id is serverPkgName, an underscore and the saved moId, e.g. "pkg"
                // and "42" give "pkg_42".
                SensorsDataAPI.sharedInstance().login(EzCommerceSdk.serverPkgName + "_" + moIdValue)
            }
        }
    }

    /**
     * 设置国家：用户属性只设置一次，公共属性每次设置
     */
    override fun unset(country: String) {
        // The flag is set before profileSet, so the u_country profile is written only by the first
        // call per preferences store.
        if (!EzCommercePrefs.getBoolean("commerce_key_bool_had_set_sensor_u_country", false)) {
            EzCommercePrefs.setBoolean("commerce_key_bool_had_set_sensor_u_country", true)
            val userProps = JSONObject()
            userProps.put("u_country", country)
            profileSet(userProps)
        }
        val superProperties = JSONObject()
        superProperties.put("country", country)
        // Registered on every call, replacing the country that initSdk read from EzCommercePrefs
        // for later events.
        SensorsDataAPI.sharedInstance().registerSuperProperties(superProperties)
    }

    // 推送权限用户属性：allow / fail
    override fun setBoolean(isDebug: Boolean) {
        val testUserProps = JSONObject()
        // True maps to "allow", false to "fail".
        val permission = if (isDebug) "allow" else "fail"
        testUserProps.put("u_pushpermission", permission)
        profileSet(testUserProps)
    }

    fun trackInstall() {
        LogUtil.info(tag, "Track app install")
        SensorsDataAPI.sharedInstance().trackAppInstall()
    }

    override fun track(eventName: String, properties: JSONObject?) {
        properties?.let {
            // Only these five ad events get revenueKey; all other events pass through unchanged.
            if (eventName == "ad_loaded" || eventName == "ad_prepare" || eventName == "ad_show" || eventName == "ad_click" || eventName == "ad_close") {
                if (!it.has("revenue")) {
                    LogUtil.error(tag, "该事件 [$eventName] 找不到 revenue 属性")
                    // Leaves the let block only; the event is still tracked, just without
                    // revenueKey.
                    return@let
                }
                // optDouble falls back to 0.0 when revenue is not numeric, giving a scaled value
                // of 0.0; the result is written into the caller's own JSONObject.
                val revenue = BigDecimal.valueOf(it.optDouble("revenue", 0.0))
                    .multiply(revenueMultiplier.value).toDouble()
                it.put(revenueKey, revenue)
            }
        }

        // A null properties object skips the revenue step and is passed on as is.
        SensorsDataAPI.sharedInstance().track(eventName, properties)
        LogUtil.info(tag, "Tracked event: $eventName, properties: $properties")
    }

    private fun initSdk(context: Context, sensorsUrl: String, properties: DeviceInfo, initCallback: (Boolean) -> Unit) {
        val saConfigOptions = SAConfigOptions(sensorsUrl)

        // 打开调试日志
        val sdk = EzCommerceSdk
        saConfigOptions.enableLog(sdk.debug)
        saConfigOptions.enableTrackPageLeave(true, true)
        saConfigOptions
            .setAutoTrackEventType(15)
            .enableTrackAppCrash()
        saConfigOptions.registerStorePlugin(SAEncryptStorePlugin(context))
        saConfigOptions.enableEncrypt(true)
        //设置flush时间间隔
        saConfigOptions.setFlushInterval(5000)

        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions)
        // The lambda is evaluated per tracked event, so network type, remaining RAM and launch
        // count reflect the moment of tracking.
        SensorsDataAPI.sharedInstance().registerDynamicSuperProperties {
            buildDeviceParams(this@SensorsTracker)
        }

        val userProps = JSONObject()
        userProps.put("u_package_name", properties.serverPkgName)
        userProps.put("u_dpi", properties.density)
        userProps.put("u_screen_inch", properties.screenSize)
        userProps.put("u_screen_wh", properties.screenWidthHeight)
        userProps.put("u_phone_model", properties.model)
        userProps.put("u_os", properties.osName)
        userProps.put("u_sys_first_version", properties.firstInstallOsVersion)
        userProps.put("u_lang", properties.languageTag)
        userProps.put("u_app_first_version", properties.firstInstallVersionCode)
        userProps.put("u_phone_total_ram", properties.totalMemory) // 初始化设备总内存
        // Install-time facts such as first versions and total memory use set-once, while the
        // version values below use profileSet so they follow upgrades.
        profileSetOnce(userProps)

        val userProps2 = JSONObject()
        userProps2.put("u_sys_version", properties.osVersion)
        userProps2.put("u_app_version", properties.versionCode)
        profileSet(userProps2)

        val superProperties = JSONObject()
        superProperties.put("app_version", properties.versionCode)
        superProperties.put("lang", properties.languageTag)
        superProperties.put("os_version", properties.osVersion) // 初始化操作系统版本
        // Country comes from preferences at start; unset re-registers it later.
        superProperties.put("country", EzCommercePrefs.getCountry()) // 初始化国家
        superProperties.put("package", properties.serverPkgName)
        SensorsDataAPI.sharedInstance().registerSuperProperties(superProperties)

        // 发起用户登陆
        val hadLoginSensor = EzCommercePrefs.getBoolean("commerce_key_bool_had_login_sensor", false)
        if (!hadLoginSensor) {
            val moId = EzCommercePrefs.getMoId()
            if (!moId.isBlank()) {
                // 标记已经登陆过
                EzCommercePrefs.setBoolean("commerce_key_bool_had_login_sensor", true)
                SensorsDataAPI.sharedInstance().login(sdk.serverPkgName + "_" + moId)
            }
        }

        // 标记已初始化
        sensorsReady = true
        // 神策初始化成功
        initCallback.invoke(true)

        // 初始化 AB 测试
        val debug = sdk.debug
        // 获取 AB 测试的 server url
        val abTestServerUrl = sdk.data.sensorsAbTestServerUrl
        if (abTestServerUrl.isBlank()) {
            LogUtil.error(tag, "Sensor server abServerUrl is null")
            return
        }
        val globalProps = ABTestPropertyUtils.buildGlobalProperties(context)
        val sensorsConfig = SensorsConfig(abTestServerUrl, globalProps, debug)
        val selfConfig = CustomPropertiesConfig(globalProps, debug)

        // Both AB platforms share the same global properties and debug flag.
        val abConfig = ABTestInitConfig(
            PlatformMode.UNDER_19,
            mapOf(
                Platform.SENSORS to sensorsConfig,
                Platform.SELF to selfConfig
            )
        )
        ABTestManager.init(context, abConfig)
    }

    /**
     * 神策组件的动态超属性：网络类型、剩余内存和会话 ID
     *
     * @return 返回一个 JSONObject，包含上述属性
     */
    private fun buildDeviceParams(tracker: SensorsTracker): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put(
            "net_type",
            when (NetworkUtil.getNetworkTypeName()) {
                "wifi" -> "wifi"
                "mobile" -> "sim"
                else -> "-1"
            }
        )
        jsonObject.put("phone_remaining_ram", tracker.currentRam)
        // The launch count serves as the session id, e.g. 7 gives "7".
        jsonObject.put("session_id", EzCommercePrefs.getLaunchCount().toString())

        return jsonObject
    }
}
