/*
 * Sets up the commerce SDK and reports app launches, notification permission and consent, and
 * in-app review results through a single process-wide object. The host is expected to call
 * attachBaseContext, then init, then initFirstLogicActivity or initForLaunchActivity from its
 * first activity, with the results of the permission request passed to
 * onNotificationPermissionResult. The launch start time, the warm-start listener and the coroutine
 * scope are kept in this object and shared by those calls. A review request moves through
 * requestAppReview, then onReviewInfoReady, then onReviewFlowCompleted, each step started from the
 * previous step's Task completion listener.
 */
package com.ez.commerce

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import identity.SdkConfig
import commerce.identity.SdkDefaults
import commerce.identity.createMoIdIfNeed

import com.ez.commerce.inter.IRequestAppReviewListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.commerce.EzCommercePrefs
import app.config.ConfigManager
import app.country.CountryManager
import app.country.HttpUtils
import app.device.RecordMgrNew
import app.util.AppStatusManager
import app.util.DeviceUtil
import app.util.LogUtil
import app.util.NetworkUtil
import app.util.UmpConsentManager
import ads.PushInitializer
import firebase.AnalyticsManager
import recordcache.RecordMgr

/**
 * SDK主类
 *
 * @property application Application对象
 * @property debug 是否为调试模式
 * @property serverPkgName 服务器包名
 * @property context 全局Context
 * **/
object EzCommerceSdk {

    /**
     * Set by the first reportLaunchIntent call, so the cold start is reported at most once per
     * process.
     */
    var hadStartFirstLogicAct = false
        private set

    /**
     * Holds elapsedRealtime from attachBaseContext. If that was never called, this stays 0 and the
     * reported cold launch interval becomes the whole time since device boot.
     */
    private var coldLaunchStartTime = 0L

    /**
     * Holds the warm-start listener once it is registered; a non-null value stops later
     * reportLaunchIntent calls from adding a second listener.
     */
    private var activityCallback: AppStatusManager.WarmStartListener? = null

    //创建常驻协程
    private val scope: CoroutineScope = MainScope()

    /**
     * Assigned by both attachBaseContext and init, and reading context before either call throws
     * UninitializedPropertyAccessException.
     */
    @JvmStatic
    lateinit var application: Application

    /**
     * Computed in init from DeviceUtil.isDebuggable; it turns on logging, prints the config dump
     * and makes review requests use FakeReviewManager.
     */
    var debug = false
        private set

    /**
     * 服务器包名
     */
    val serverPkgName: String
        get() = data.serverPackageName

    /**
     * 全局Context
     */
    @JvmStatic
    val context: Context
        get() = application.applicationContext

    /**
     * SDK配置信息
     */
    var data: SdkConfig = SdkDefaults()
        /**
         * Holds SdkDefaults until init replaces it, so serverPkgName reads serverPackageName from
         * whichever config is current.
         */
        private set

    /**
     * The interval is measured from attachBaseContext. For example, a start time of 5000 ms and a
     * first call at 5800 ms report coldLaunchTime 800. A non-null savedInstanceState means the
     * activity was recreated, and that fact is only logged.
     */
    fun reportLaunchIntent(launchIntent: Intent, savedInstanceState: Bundle?) {
        if (!hadStartFirstLogicAct) {
            hadStartFirstLogicAct = true
            val currentTime = SystemClock.elapsedRealtime()
            val coldLaunchInterval = currentTime - coldLaunchStartTime
            val fromReCreateActivity = savedInstanceState != null
            LogUtil.info(
                "EzCommerceSdk",
                "launchIntent = $launchIntent, coldLaunchInterval = $coldLaunchInterval ms, fromReCreateActivity = $fromReCreateActivity"
            )
            //上报冷启动事件
            RecordMgrNew.trackAppStart(
                launchIntent,
                usingTime = coldLaunchInterval,
                isNewProcess = true
            )
        }
        // Registration does not depend on the cold-start branch, so the listener is added on the
        // first call whichever activity makes it.
        if (activityCallback == null) {
            //初始化热启动监听
            val warmLaunchListener = object : AppStatusManager.WarmStartListener {
                override fun onAppWarmStart(
                    activity: Activity,
                    savedInstanceState: Bundle?
                ) {
                    // Warm starts report the intent of the activity that brought the app forward,
                    // with coldLaunchTime 0.
                    val launchIntent = activity.intent
                    //上报热启动事件
                    RecordMgrNew.trackAppStart(launchIntent, isNewProcess = false, usingTime = 0)
                }
            }
            AppStatusManager.addWarmStartListener(warmLaunchListener)
            activityCallback = warmLaunchListener
        }
    }

    /**
     * 在IO线程获取广告ID
     */
    private suspend fun getAdvertisingId(context: Context): String? {
        // runCatching turns any failure of the advertising ID lookup into null, and
        // initFirebaseUserId then handles that null.
        return withContext(Dispatchers.IO) {
            runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context).id }.getOrNull()
        }
    }

    /**
     * 设置Firebase用户ID，广告ID为空时使用本地ID
     */
    private fun initFirebaseUserId(advertisingId: String?) {
        // If there is no advertising ID, the stored local ID is used. updateUserId still gets the
        // raw advertising ID (empty when there is none) next to the chosen user ID.
        val userId = advertisingId ?: EzCommercePrefs.getMoId()
        // updateUserId runs later on the SDK scope, while the Firebase user ID is set at once.
        scope.launch {
            RecordMgrNew.updateUserId(userId, advertisingId.orEmpty())
        }
        FirebaseAnalytics.getInstance(application).setUserId(userId)
    }

    /**
     * 记录Application及冷启动开始时间
     */
    @JvmStatic
    fun attachBaseContext(application: Application) {
        this.application = application
        // This timestamp is the zero point that reportLaunchIntent subtracts from.
        coldLaunchStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * 初始化方法，必须在主进程启动时调用。
     */
    @JvmStatic
    fun init(application: Application, data: SdkConfig) {
        // The application is assigned again here so that context still works when
        // attachBaseContext was skipped.
        this.application = application
        this.data = data
        // Debug and logging are set before the process check, so every process gets them.
        debug = DeviceUtil.isDebuggable(application)
        //是否要开启日志
        LogUtil.enabled = debug
        //非主进程不加载
        if (!DeviceUtil.isMainProcess(application)) {
            // Other processes stop here and never initialize Firebase, prefs, the device report,
            // the network receiver or config.
            return
        }
        //初始化Firebase
        FirebaseApp.initializeApp(application)
        //初始化App状态检测
        AppStatusManager.registerApp(application)
        //注册配置存储
        EzCommercePrefs.init(application)
        //注册设备信息上报
        HttpUtils.reportDeviceInfo()
        //注册网络监听
        NetworkUtil.registerReceiver(application)
        //打印调试信息
        if (debug) {
            LogUtil.info("EzCommerceSdk", "======================== printDebugInfo start ========================")
            LogUtil.info(
                "EzCommerceSdk",
                "vn: 1.2.3.1, release: false, git: c0987b8, buildTime: 2025-09-29 10:38:01, flavor: unity"
            )
            LogUtil.info("EzCommerceSdk", "BASE_URL = ${data.baseUrl}")
            LogUtil.info("EzCommerceSdk", "PKG_NAME = ${data.serverPackageName}")
            LogUtil.info("EzCommerceSdk", "ADJUST_APP_TOKEN = ${data.adjustAppToken}")
            LogUtil.info("EzCommerceSdk", "ADJUST_EVENT_CFG = ${data.adjustEventConfig}")
            LogUtil.info("EzCommerceSdk", "APPLOVIN_SDK_KEY = ${data.appLovinSdkKey}")
            LogUtil.info("EzCommerceSdk", "APPLOVIN_BANNER_ID = ${data.getAdUnitId("banner")}")
            LogUtil.info("EzCommerceSdk", "APPLOVIN_OPEN_ID = ${data.getAdUnitId("open")}")
            LogUtil.info("EzCommerceSdk", "APPLOVIN_REWARD_ID = ${data.getAdUnitId("reward")}")
            LogUtil.info("EzCommerceSdk", "APPLOVIN_INTER_ID = ${data.getAdUnitId("inter")}")
            LogUtil.info("EzCommerceSdk", "ADMOB_APP_ID = ${DeviceUtil.getAdMobAppId(this.application)}")
            LogUtil.info("EzCommerceSdk", "SensorServerUrl = ${data.sensorsServerUrl}")
            LogUtil.info("EzCommerceSdk", "SensorABTestServerUrl = ${data.sensorsAbTestServerUrl}")
            LogUtil.info("EzCommerceSdk", "default_banner_config = ${data.getDefaultAdConfig("banner_config")}")
            LogUtil.info("EzCommerceSdk", "default_ad_config = ${data.getDefaultAdConfig("ad_config")}")
            LogUtil.info("EzCommerceSdk", "======================== printDebugInfo end ========================")
        }
        // When this flag is set, RecordMgr uploading is turned off before any later tracking runs.
        val isCreateMoId = EzCommercePrefs.isCreateMoId()
        if (isCreateMoId) {
            RecordMgr.setUploadEnabled(false)
        }
        //获取广告ID并初始化Firebase用户ID
        GlobalScope.launch(Dispatchers.Main) {
            // The lookup is launched asynchronously, so init returns and restores cached config
            // before the Firebase user ID is set. createMoIdIfNeed first makes the device id when
            // the flag asks for it and turns the uploads back on, on the IO dispatcher, as Play
            // services refuse the advertising id lookup on the main thread.
            withContext(Dispatchers.IO) { createMoIdIfNeed(isCreateMoId) }
            initFirebaseUserId(getAdvertisingId(context))
        }
        //本地配置恢复
        ConfigManager.loadConfigFromCache()
    }

    /**
     * 初始化某个Activity后才能执行的一些逻辑
     */
    @JvmStatic
    fun initFirstLogicActivity(activity: Activity, savedInstanceState: Bundle?) {
        // The first activity to call this reports the cold start and registers the warm-start
        // listener.
        reportLaunchIntent(activity.intent, savedInstanceState)
        //获取模版配置
        if (!EzCommercePrefs.isFirstLaunch()) {
            // A forced config request is made only when this is not the first launch.
            ConfigManager.requestConfig("not_first_app_start", force = true)
        }
        //后台请求国家信息
        CountryManager.requestCountry(null)
        //初始化ump
        UmpConsentManager.initUmp(activity)
        //初始化推送服务
        PushInitializer.init()
        //申请通知推送权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Check if permission is already granted
            if (ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Permission is already granted, so the consent form is shown right away.
                RecordMgrNew.updatePushPermission(true)
                RecordMgrNew.trackPushPermissionRequest(
                    EzCommercePrefs.isFirstLaunch(),
                    requestResult = true
                )
                UmpConsentManager.loadAndShowConsentForm(activity)
            } else {
                // In this branch the consent form is not shown here; it appears only when
                // onNotificationPermissionResult is called with the result of request code 1001.
                RecordMgrNew.trackPushPermissionRequest(
                    EzCommercePrefs.isFirstLaunch(),
                    requestResult = false
                )
                RecordMgrNew.trackPushPermissionShow(EzCommercePrefs.isFirstLaunch())
                // Request permission if not granted
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    1001
                )
            }
        } else {
            // Before API 33 there is no runtime notification permission, so the SDK records it as
            // granted and goes straight to consent.
            RecordMgrNew.updatePushPermission(true)
            RecordMgrNew.trackPushPermissionRequest(EzCommercePrefs.isFirstLaunch(), requestResult = true)
            UmpConsentManager.loadAndShowConsentForm(activity)
        }
        //初始化firebase的日志打点
        AnalyticsManager.initialize(application)
        //初始化打点
        RecordMgr.initCacheLogic()
    }

    /**
     * 初始化某个Activity后才能执行的一些逻辑(简单化)
     */
    @JvmStatic
    fun initForLaunchActivity(activity: Activity, savedInstanceState: Bundle?) {
        reportLaunchIntent(activity.intent, savedInstanceState)
    }

    /**
     * 申请通知权限结果
     */
    @JvmStatic
    fun onNotificationPermissionResult(activity: Activity, isGranted: Boolean) {
        LogUtil.info("EzCommerceSdk", "通知权限申请结果：" + isGranted)
        // The result is recorded as "1" when granted and "0" when denied.
        RecordMgr.recordEvent(
            "callback_pushment",
            null,
            null,
            if (isGranted) "1" else "0",
            EzCommercePrefs.getFirstLaunchFlag()
        )
        RecordMgrNew.updatePushPermission(isGranted)
        RecordMgrNew.trackPushPermissionClick(EzCommercePrefs.isFirstLaunch(), isGranted)
        // The consent form is shown after the permission result whether or not it was granted.
        UmpConsentManager.loadAndShowConsentForm(activity)
    }

    /**
     * 调用应用内评价
     */
    @JvmStatic
    fun requestAppReview(
        listener: IRequestAppReviewListener? = null,
    ) {
        // The current activity is read inside the coroutine. If it is null, the listener gets
        // onFail with code -1 and no review is requested.
        scope.launch(Dispatchers.Main) {
            val activity = AppStatusManager.getCurrentActivity()
            LogUtil.info("EzCommerceSdk", "requestAppReview activity = $activity")
            if (activity == null) {
                listener?.onFail(isCancel = false, -1, "activity为空")
                return@launch
            }
            try {
                // Debug builds use FakeReviewManager, so the flow can be exercised without showing
                // a real Play review.
                val reviewManager: ReviewManager = if (debug) {
                    //调试状态下使用假交互
                    FakeReviewManager(activity)
                } else {
                    //正式环节走真实接口
                    ReviewManagerFactory.create(activity)
                }
                //请求评价弹窗
                val requestInfo = reviewManager.requestReviewFlow()
                // The request finishes asynchronously, and its Task is handed to onReviewInfoReady
                // to continue the flow.
                requestInfo.addOnCompleteListener {
                    onReviewInfoReady(listener, reviewManager, activity, it)
                }
            } catch (e: Exception) {
                // Exceptions thrown while creating the manager or starting the request are logged
                // here, and no listener callback is made for them.
                LogUtil.logException("EzCommerceSdk", "请求ReviewInfo失败", e)
            }
        }
    }

    /**
     * 请求ReviewInfo完成后执行
     */
    private fun onReviewInfoReady(
        listener: IRequestAppReviewListener?,
        reviewManager: ReviewManager,
        activity: Activity,
        request: Task<ReviewInfo>
    ) {
        // A failed request gives onFail code -2. A ReviewException is logged with its errorCode,
        // another exception is logged plainly, and a null exception is not logged.
        if (!request.isSuccessful) {
            val error = request.exception
            if (error is ReviewException) {
                LogUtil.logException(
                    "EzCommerceSdk", "请求ReviewInfo失败 errorCode = " + error.errorCode,
                    error
                )
            } else error?.let { exception ->
                LogUtil.logException("EzCommerceSdk", "请求ReviewInfo失败", exception)
            }
            listener?.onFail(isCancel = false, -2, "请求ReviewInfo失败")
            return
        }
        val reviewInfo = request.result
        LogUtil.info("EzCommerceSdk", "请求ReviewInfo成功 $reviewInfo")
        // The review flow is launched on the same activity that was captured in requestAppReview.
        val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
        flow.addOnCompleteListener {
            onReviewFlowCompleted(listener, it)
        }
    }

    /**
     * 应用内评价流程结束后执行
     */
    private fun onReviewFlowCompleted(
        listener: IRequestAppReviewListener?,
        flow: Task<*>
    ) {
        // A successful task calls onSuccess. Any other result gives onFail code -3 with the
        // exception message, or a fixed message when there is none. isCancel is false on every
        // failure path shown.
        if (flow.isSuccessful) {
            // Google Play has informed us we've successfully shown the review to the user.
            LogUtil.info("EzCommerceSdk", "展示应用内评价成功")
            listener?.onSuccess()
        } else {
            // An error occurred during the review flow, so we can check the task exception for more details.
            //这里无论是taskException有无错误, 都代表展示应用内评价失败
            LogUtil.error(
                "EzCommerceSdk",
                "展示应用内评价失败" + flow.exception?.message
            )
            listener?.onFail(
                isCancel = false,
                -3,
                flow.exception?.message ?: "启动应用内评价失败"
            )
        }
    }
}
