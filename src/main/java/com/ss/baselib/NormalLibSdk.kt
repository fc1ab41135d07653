/*
 * Boots the library from an Application and tracks which activity is current. init reads the
 * debuggable flag, sets up productTool, LitePal and Firebase in every process, and in the main
 * process also registers lifecycle callbacks, starts the advertising-id fetch and statistics, and
 * requests IP location. When location returns, ad platform, shot and ad configs load and
 * ipInfoUpdate posts the result. Ad SDKs start separately: initWhenFirstActivityVisible schedules
 * initAds once, which uses the activity recorded by onActivityResumed, so it needs init to have
 * registered the callbacks in the main process first.
 */
package com.ss.baselib

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.base.ad.mediation.MediationConfigMgr
import com.ss.baselib.base.firebase.FirebaseEventReporter
import com.ss.baselib.base.netConfig.AdConfigManager
import com.ss.baselib.base.netConfig.AdManager
import com.ss.baselib.base.netConfig.ShotConfigManager
import com.ss.baselib.base.stat.StatisticsManager
import com.ss.baselib.base.stat.cache.StatCacheHelper
import com.ss.baselib.base.stat.sharePrefrences.SharedPreferencesDataManager
import com.ss.baselib.base.stat.util.PackageUtil
import com.ss.baselib.base.stat.util.StatAppUtil
import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.util.NetworkUtils
import com.ss.baselib.base.util.TaskManager
import com.ss.baselib.base.util.ToolUtil
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.ad.admob.AdMobAdUtil
import com.ss.baselib.ad.topon.TopOnAdUtil
import com.ss.baselib.appconfig.ActivityTracker
import com.ss.baselib.mobile.location.IpLocator
import org.litepal.LitePal
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object NormalLibSdk {
    const val isGameProduct = true
    private const val TAG = "BaseLibSdk"
    @JvmStatic
    var debug = false
        private set
    @JvmStatic
    var isFirstLaunch = false   // 标识是否初次下载启动
        private set

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped; the stop check uses <= 0, so a
     * count that drops below zero still marks the app as backgrounded.
     */
    private var activityCount = 0

    @JvmStatic
    var isForeground = true
        private set

    /**
     * Overwritten on every onActivityResumed, so it follows the most recently resumed activity;
     * the weak reference lets that activity be collected.
     */
    private var unityContext: WeakReference<Activity>? = null

    @JvmStatic
    fun getActivity(): Activity? {
        // Prefers the activity set through setAndroidContext and falls back to the last resumed
        // one; both can be null once their activity is collected.
        val androidActivity = getAndroidActivity()
        return androidActivity ?: getUnityActivity()
    }

    @JvmStatic
    fun getAndroidActivity(): Activity? {
        return androidContext?.get()
    }

    @JvmStatic
    fun getUnityActivity(): Activity? {
        return unityContext?.get()
    }

    @JvmStatic
    fun getContext() : Context? = BaseLibApp.getAppContext()

    @JvmStatic
    fun setUnityContext(activity: Activity?) {
        // A null argument clears the reference rather than wrapping null.
        unityContext = if (activity != null) {
            WeakReference(activity)
        } else null
    }

    @JvmStatic
    val productTool: IProductTool = ProductTool()

    private fun printDebugInfo(splashConfig: BaseLibInitData) {
        if (!debug) {
            return
        }

        val context = BaseLibApp.getAppContext()

        LogUtil.i(TAG, "=============================================================================")
        LogUtil.i(TAG, "SDK revision = 4287639, buildTime = 2024-06-17 17:36:27")
        LogUtil.i(TAG, "包名：${context.packageName}")
        LogUtil.i(TAG, "版本名：${AppUtils.getVersionName(context)}")
        LogUtil.i(TAG, "版本号：${AppUtils.getVersionCode(context)}")
        LogUtil.i(TAG, "BuildType：${if (debug) "debug" else "release"}")
        LogUtil.i(TAG, "-----------------------------------------------------------------------------")
        LogUtil.i(TAG, "与服务器交互的包名：${getPackageName()}")
        LogUtil.i(TAG, "服务器域名：${getStatisticsServerUrl()}")
        LogUtil.i(TAG, "=============================================================================")
        splashConfig.printConfig()
    }

    @JvmStatic
    fun setAndroidContext(context: Activity?) {
        androidContext = if (context != null) {
            WeakReference(context)
        } else null
    }

    @JvmStatic
    fun setUserMediaSource(userMediaSource: String?){
        // Only works in debuggable builds; a null or blank value is ignored, otherwise it is
        // stored under "shot_ms", the same key init fills from the splash config, and productTool
        // refreshes its shot config.
        if (!debug) {
            return
        }

        if (!userMediaSource.isNullOrBlank()) {

            SharedPreferencesDataManager.getInstance().putString("shot_ms", userMediaSource)

            productTool.onShotConfigUpdate()
        }
    }

    @JvmStatic
    fun showAdDebugger(adPlatform: String) {
        LogUtil.i(TAG, "showAdDebugger: $adPlatform")
        // Matching is exact and case-sensitive, so "admob" falls into the error branch.
        when(adPlatform) {
            "Admob" -> AdMobAdUtil.showDebugger(getActivity())
            "TOPON" -> TopOnAdUtil.showDebugger(getActivity())
            "MAX" -> ApplovinAdUtil.showDebugger(getActivity())
            else -> {
                LogUtil.e(TAG, "showAdDebugger error, no debugger")
            }
        }
    }

    @JvmStatic
    fun showAdmobAdDebugger() {
        AdMobAdUtil.showDebugger(getActivity())
    }

    @JvmStatic
    fun showApplovinAdDebugger() {
        ApplovinAdUtil.showDebugger(getActivity())
    }

    /**
     * Set only through setAndroidContext; the lifecycle callbacks update unityContext instead.
     */
    private var androidContext: WeakReference<Activity>? = null

    @JvmStatic
    fun getPackageName() : String {
        // TextUtils.isEmpty treats null and "" alike, so either falls back to the app's own
        // package name.
        var pn = productTool.getPackageName()
        if(TextUtils.isEmpty(pn)) {
            pn = BaseLibApp.getAppContext().packageName
        }

        return pn
    }

    @JvmStatic
    fun getStatisticsServerUrl():String {

        val stat_url = productTool.getStatisticsUrl()
        // Missing or empty URLs are returned as "", never null.
        if(TextUtils.isEmpty(stat_url)) {
            return ""
        }

        return stat_url
    }

    /**
     * Two paths chosen by the stored needGetGaid flag: a background refresh that never pauses
     * statistics, or a first fetch that pauses statistics until the id is stored.
     */
    private fun initGaid(context: Context) {

        if(!SharedPreferencesDataManager.getInstance().needGetGaid()) {
            // 不需要重新获取gaid, 但是会异步拉一次
            TaskManager.execThreadPoolTask {
                var gaid = ""
                // If no future comes back, the refresh is skipped; timeouts and errors are
                // swallowed, and a blank result leaves the stored id unchanged.
                val future = getGaid(context) ?: return@execThreadPoolTask
                try {
                    gaid = (future.get(2000, TimeUnit.MILLISECONDS) ?: "")
                } catch (exception: Exception) {
                }
                if (gaid.isNotBlank()) {
                    SharedPreferencesDataManager.getInstance().setGaId(gaid)
                }
            }
            return
        }

        LogUtil.d("statistics", "start get gaid")
        // Set false before the fetch is submitted; the background task sets it true again only
        // after the id and user id are stored, then uploads delayed events.
        StatisticsManager.canStat.set(false)
        val startTime = System.currentTimeMillis()

        val future = getGaid(context)
        TaskManager.execThreadPoolTask {
            var source_gaid = ""
            var formatGaid = ""
            var key_phaseDesc = ""
            // With no future, all three strings stay empty, so an empty id is still stored and the
            // needGetGaid flag is still cleared.
            if (null != future) {
                // 1.设置gaid的值
                // 2.打印gaid的值和它们的来源
                try {
                    // Waits at most 2000 ms; a timeout leaves source_gaid empty and records
                    // "TimeoutException" as the phase.
                    source_gaid = future.get(2000, TimeUnit.MILLISECONDS) ?: ""
                    if (android.text.TextUtils.isEmpty(source_gaid)) {
                        key_phaseDesc = "EmptyResult"
                    } else {
                        // Dashes are stripped for the stored user id, e.g. "ab-12-cd" becomes
                        // "ab12cd"; the raw form is kept separately through setGaId.
                        formatGaid = source_gaid.replace("-", "")
                        key_phaseDesc = "GetGAIDSuccess"
                    }
                } catch (ex: ExecutionException) {
                    ex.printStackTrace()
                    key_phaseDesc = "ExecutionException"
                } catch (ex: InterruptedException) {
                    ex.printStackTrace()
                    key_phaseDesc = "InterruptedException"
                } catch (ex: TimeoutException) {
                    ex.printStackTrace()
                    key_phaseDesc = "TimeoutException"
                }
            }
            LogUtil.d(
                "statistics",
                "srcGaId = $source_gaid, formatGaId = $formatGaid"
            )

            SharedPreferencesDataManager.getInstance().setGaId(source_gaid)
            // Cleared even when the fetch failed, so later launches take only the background
            // refresh path.
            SharedPreferencesDataManager.getInstance().setNeedGetGaid(false)
            SharedPreferencesDataManager.getInstance().putString("shot_gaid", formatGaid)

            // The dash-free id is saved as the UUID and then read back through getUUID for
            // updateUserId.
            SharedPreferencesDataManager.getInstance().saveUUID(formatGaid)

            StatisticsManager.getInstance().updateUserId(
                formatGaid,
                SharedPreferencesDataManager.getInstance().getUUID()
            )
            StatisticsManager.canStat.set(true)

            StatisticsManager.uploadDelayedEvent()

            val endTime = System.currentTimeMillis()
            // startTime was taken on the calling thread before submission, so this includes
            // thread-pool queueing as well as the lookup.
            val elapsedTime = endTime - startTime

            StatisticsManager.setStatWithInfo(
                "get_gaid_result",
                null,
                key_phaseDesc,
                elapsedTime.toString()  // 耗时
            )
        }
    }

    /**
     * Runs the lookup on the thread pool because AdvertisingIdClient.getAdvertisingIdInfo must not
     * be called on the main thread.
     */
    fun getGaid(context: Context): Future<String?>? {
        return TaskManager.submitTaskOnThreadPool {
            fetchAdvertisingId(context)
        }
    }

    private fun fetchAdvertisingId(context: Context): String? {
        // Any exception thrown here reaches callers of future.get as an ExecutionException.
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        return info.id
    }

    /**
     * Only registered in debug builds; it just logs the token or the failure.
     */
    private fun onFcmTokenComplete(task: Task<String>) {
        if (task.isSuccessful) {
            LogUtil.d("FirebaseMessaging token : " + task.result)
        } else {
            LogUtil.d("Fetching FCM registration token failed " + task.exception)
        }
    }

    private fun initStatistics(context: Context) {
        // Read synchronously, before the asynchronous fetch in initGaid has necessarily stored a
        // new UUID, so crash reports may carry no user id on this launch.
        val uuid = SharedPreferencesDataManager.getInstance().getUUID()
        if(!TextUtils.isEmpty(uuid)) {
            FirebaseCrashlytics.getInstance().setUserId(uuid)
        }

        FirebaseEventReporter.FirebaseTracker.setUserProperty("app_version", StatAppUtil.getVersionCode(context).toString())
        FirebaseEventReporter.FirebaseTracker.setUserProperty("country", StatAppUtil.getSimCountry(context))

        SharedPreferencesDataManager.getInstance().initFirstData()

        SharedPreferencesDataManager.getInstance().appOpenTimeByInc()
    }

    /**
     * initGaid runs first so that, when a fetch is needed, canStat is already false while the
     * later steps run.
     */
    private fun initThingsRelatedToStat() {
        val context = BaseLibApp.getAppContext()
        initGaid(context)
        initStatistics(context)
        MediationConfigMgr.init()

        // The callback's flag is passed straight through; configs load whether or not location
        // succeeded.
        IpLocator.getInstance().locateIp{
            onConfigsFetched(it)
        }

        productTool.onBuyUserInfoUpdate()

        StatCacheHelper.startUploadCacheStat("app start init")
    }

    /**
     * Loads ad platform selection, shot configs and ad config, then posts the location result;
     * postValue may be called from any thread and observers receive it on the main thread.
     */
    private fun onConfigsFetched(initSuc: Boolean) {

        AdManager.getInstance().adPlatformSelect()
        ShotConfigManager.getInstance().getShotConfigs()

        AdConfigManager.getInstance().adConfig()

        ipInfoUpdate.postValue(initSuc)
    }

    /**
     * Everything before the process check runs in every process, including LitePal and Firebase
     * setup.
     */
    fun init(application: Application, data: BaseLibInitData?) {
        debug = AppUtils.isDebuggable(application)

        productTool.init(application, data)
        val mSplashConfig = productTool.getInitData()
        val hadOpenBefore = SharedPreferencesDataManager.getInstance().hadOpenBefore()
        isFirstLaunch = !hadOpenBefore

        LitePal.initialize(application)

        FirebaseApp.initializeApp(application)

        LogUtil.setLogEnable(debug)

        // 以下代码只能在主进程执行
        if (PackageUtil.checkAndInitProcessInfo(application)) {
            printDebugInfo(mSplashConfig)

            application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

            ToolUtil.getNetTime()

            initThingsRelatedToStat()

        // Stays inside the main-process branch, so other processes never initialise NetworkUtils.
        NetworkUtils.init(application)

        } else if (Build.VERSION.SDK_INT >= 28) {
            //多进程问题
            WebView.setDataDirectorySuffix(PackageUtil.getCurProcessName())
        }

        // FCM token is fetched only in debug builds, for logging.
        if (debug) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task : Task<String> ->
                onFcmTokenComplete(task)
            }
        }

        // In debug builds a non-empty shot_ms from the init data overwrites any earlier value
        // under the same key.
        if(debug && mSplashConfig.getShotMs().isNotEmpty()){
            SharedPreferencesDataManager.getInstance().putString("shot_ms", mSplashConfig.getShotMs())
        }
    }

    /**
     * Receives the IP-location success flag once configs have been requested; observers see only
     * the latest posted value.
     */
    val ipInfoUpdate: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Set on the first call to initWhenFirstActivityVisible and never reset.
     */
    private var hadInitWhenFirstActivityVisible = false
    private val activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks =  object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {
            LogUtil.i(TAG, "onActivityStarted $activity")
            activityCount++
            ToolUtil.getNetTime()

            // 从后台进前台时回调
            if (!isForeground) {
                isForeground = true
                LogUtil.e(TAG,"app into forground ")
            }
        }

        override fun onActivityResumed(activity: Activity) {
            LogUtil.i(TAG, "onActivityResumed $activity")
            // 记录当前Activity
            ActivityTracker.getInstance().setCurrentActivity(activity)

            // Every resumed activity replaces the weak reference, so getUnityActivity tracks the
            // latest one.
            setUnityContext(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            LogUtil.i(TAG, "onActivityPaused $activity")
        }

        override fun onActivityStopped(activity: Activity) {
            LogUtil.i(TAG, "onActivityStopped $activity")
            // isChangingConfigurations excludes a stop caused by recreation, such as rotation, so
            // it is not treated as leaving the foreground.
            activityCount--
            if (activityCount <= 0 && !activity.isChangingConfigurations) {
                // 从前台退到后台时回调
                isForeground = false
                LogUtil.e(TAG,"app out of forground ")

                // Cached statistics are pushed each time the app goes to the background.
                StatCacheHelper.startUploadCacheStat("app stop")
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }
    }

    /**
     * 首个 Activity 可见后延迟 2.5 秒初始化广告 SDK，只执行一次
     */
    @JvmStatic
    fun initWhenFirstActivityVisible() {
        // The flag is set before scheduling, so calls during the delay schedule nothing more; if
        // initAds then finds no activity, it is not retried.
        if (hadInitWhenFirstActivityVisible) {
            return
        }
        hadInitWhenFirstActivityVisible = true

        TaskManager.execTaskOnUIThreadDelay({
            initAds()
        }, 2500)
    }

    /**
     * Delegates to MediationConfigMgr, which init set up through initThingsRelatedToStat.
     */
    fun isOpenAdSwitchOn(): Boolean {
        return MediationConfigMgr.isOpenAdSwitchOn()
    }

    private fun initAds() {
        // Uses the activity the lifecycle callbacks recorded on resume; with none, ad SDKs stay
        // uninitialised.
        val activity = ActivityTracker.getInstance().getCurrentActivity() ?: return

        AudienceNetworkAds.initialize(activity)

        AdUtil.initAdSdk(activity)

        FirebaseEventReporter.onFirstActivityVisible()
    }

    /**
     * Returns the same init data that printDebugInfo logged during init.
     */
    fun getInitData(): BaseLibInitData {
        return productTool.getInitData()
    }
}
