/*
 * Decides whether the app is in the foreground by tracking the hash codes of started activities
 * through lifecycle callbacks that registerApp installs, so registerApp must run once before any
 * tracking happens. When the first activity starts after the app was marked background, it flips
 * to foreground and reports how long the background lasted; when the last started activity stops,
 * it flips to background and reports the foreground time, both measured with elapsedRealtime. A
 * second set of created or resumed activities detects a warm start, and weak references hold the
 * current and main activity without keeping them alive.
 */
package app.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.inter.IAppStatusWithTimeListener
import com.ez.commerce.base.EmptyActivityLifecycleCallbacks as ActivityLifecycleAdapter
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @class AppStatusMgr
 *
 * 核心工具类，用于监听 App 生命周期。
 * 它通过记录 Activity 的启动/停止等生命周期事件，判断应用当前位于前台还是后台。
 *
 * - 提供一个带时间戳的监听器 {@link #addTimedStatusListener(IAppStatusWithTimeListener)}。
 * - 在应用切换前后台时，回调中会提供上一个状态的**持续时间**（单位毫秒）。
 * - {@link #addAppStateListener(AppStateListener)} 注册的监听器只收到前后台切换通知。
 *
 * @note
 * 1. 主 Activity 需实现 {@link com.ez.commerce.inter.EzMainActivity}，才会被记录为主界面。
 * 2. 监听器回调在主线程执行。
 *
 * @see IAppStatusWithTimeListener
 */
object AppStatusManager {

    private val TAG = "ActivityMgr"

    /** 应用是否在前台的内部标志位 */
    private var isAppInForeground: Boolean = true

    /**
     * Set each time an activity implementing EzMainActivity starts; held weakly, so it reads null
     * once that activity is collected.
     */
    private var mainActivity: WeakReference<Activity>? = null

    /**
     * Replaced on every resume and never cleared on pause or stop, so it keeps the last resumed
     * activity until another one resumes or it is collected.
     */
    private var currentActivity: WeakReference<Activity>? = null

    // region 耗时相关字段

    /** 进入前台的时间戳 (ms) */
    private var foregroundStartTime: Long = 0
    /** 进入后台的时间戳 (ms) */
    private var backgroundStartTime: Long = 0

    // endregion

    // region 多监听器支持

    /** 用于追踪哪些 Activity 已 started */
    private var startedActivityHashes: HashSet<Int> = HashSet()

    /**
     * Copy-on-write lists let the dispatch loops iterate a snapshot, so a listener may add or
     * remove listeners while it is being called.
     */
    private val appStateListeners = CopyOnWriteArrayList<AppStateListener>()

    // endregion

    // region 带时间戳的监听器

    /** 带时间戳的状态监听器列表 */
    private val timedStatusListeners = CopyOnWriteArrayList<IAppStatusWithTimeListener>()

    // endregion


    // region 热启动监听器

    private var resumedActivityHashes: HashSet<Int> = HashSet()

    /**
     * Notified only from onActivityCreated, never from the start/stop transitions.
     */
    private val warmStartListeners = CopyOnWriteArrayList<WarmStartListener>()

    // endregion

    /**
     * 计算从 [fromTime] (ms) 到 "现在" 的时间差 (ms)。
     * @param fromTime 起始时间戳 (ms)
     * @return 持续时间 (ms)
     */
    private fun durationSince(fromTime: Long): Long {
        // A start time of 0 means it was never recorded and yields 0; otherwise, with background
        // at 10000 and foreground at 25000, the result is 15000 ms, including time the device
        // slept.
        return if (fromTime > 0) SystemClock.elapsedRealtime() - fromTime else 0L
    }

    fun setMainActivity(act: Activity) {
        mainActivity = WeakReference(act)
    }

    fun getMainActivity(): Activity? {
        return mainActivity?.get()
    }

    @JvmStatic
    fun registerApp(app: Application) {
        app.registerActivityLifecycleCallbacks(object : ActivityLifecycleAdapter() {

            // Created fires before started, so when a backgrounded app recreates its first
            // activity the flag is still false here; in a fresh process the flag starts true, so a
            // cold start never counts as warm.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                super.onActivityCreated(activity, savedInstanceState)
                LogUtil.debug(
                    TAG,
                    "onActivityCreated $activity, mIsAppInForeground = $isAppInForeground"
                )
                // 1. 将当前 Activity 添加到“已创建”集合
                resumedActivityHashes.add(activity.hashCode())

                // 2. 检查是否是“温启动”：
                // 应用当前在后台 (无 started)，并且这是第一个重新创建的 Activity
                if (!isAppInForeground && resumedActivityHashes.size == 1) {
                    LogUtil.debug(TAG, "onAppWarmStart $activity")
                    // 触发监听器
                    for (listener in warmStartListeners) {
                        // Runs before onActivityStarted flips the app to foreground, so listeners
                        // still see the background state.
                        listener.onAppWarmStart(activity, savedInstanceState)
                    }
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                super.onActivityDestroyed(activity)
                LogUtil.debug(TAG, "onActivityDestroyed $activity")
                // 移除追踪
                resumedActivityHashes.remove(activity.hashCode())
            }

            override fun onActivityPaused(activity: Activity) {
                super.onActivityPaused(activity)
                LogUtil.debug(TAG, "onActivityPaused $activity")
            }

            override fun onActivityResumed(activity: Activity) {
                super.onActivityResumed(activity)
                LogUtil.debug(TAG, "onActivityResumed $activity")
                val last = currentActivity
                currentActivity = WeakReference(activity)
                // Activities already recorded at creation are not added again; this also picks up
                // activities created before registerApp ran.
                if (!resumedActivityHashes.contains(activity.hashCode())) {
                    resumedActivityHashes.add(activity.hashCode())
                }
            }

            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
                LogUtil.debug(TAG, "onActivityStarted $activity")
                // 保存主界面
                if (activity is EzMainActivity) {
                    setMainActivity(activity)
                }
                // Stored in a set, so a repeated start of the same activity counts once.
                startedActivityHashes.add(activity.hashCode())
                // Only the first start after a background transition notifies listeners; starts
                // while already in the foreground only update the set.
                if (!isAppInForeground) {
                    // == 切换到前台 ==
                    isAppInForeground = true
                    foregroundStartTime = SystemClock.elapsedRealtime() // 记录前台开始时间

                    // 计算"后台持续时间"
                    val backgroundDuration = durationSince(backgroundStartTime)

                    LogUtil.debug(TAG, "应用进入前台，后台持续时间为 $backgroundDuration ms")

                    // 回调基础监听器
                    for (listener in appStateListeners) listener.onAppForeground()
                    // 回调带时间戳的监听器，传入后台持续时间
                    for (listener in timedStatusListeners) listener.onAppForeground(backgroundDuration)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                super.onActivityStopped(activity)
                LogUtil.debug(TAG, "onActivityStopped $activity")
                startedActivityHashes.remove(activity.hashCode())
                // The system starts the next activity before stopping the previous one, so moving
                // from A to B leaves {B} and the app stays in the foreground; pressing home then
                // stops B, empties the set and triggers background.
                if (startedActivityHashes.isEmpty() && isAppInForeground && !activity.isChangingConfigurations) {
                    // == 切换到后台 ==
                    isAppInForeground = false
                    // Recorded here so the next foreground transition can measure how long the
                    // background lasted.
                    backgroundStartTime = SystemClock.elapsedRealtime() // 记录后台开始时间

                    // 计算"前台持续时间"
                    val foregroundDuration = durationSince(foregroundStartTime)

                    LogUtil.debug(TAG, "应用进入后台，前台持续时间为 $foregroundDuration ms")

                    // 回调基础监听器
                    for (listener in appStateListeners) listener.onAppBackground()
                    // 回调带时间戳的监听器，传入前台持续时间
                    for (listener in timedStatusListeners) listener.onAppBackground(foregroundDuration)
                }
            }
        })
        // 初始时间戳
        foregroundStartTime = SystemClock.elapsedRealtime()
    }

    /**
     * 添加一个带时间戳的状态监听器。
     *
     * @param listener 带时间戳的回调，接收前后台持续时间通知。
     */
    fun addTimedStatusListener(listener: IAppStatusWithTimeListener) {
        //防止重复添加
        if (timedStatusListeners.contains(listener)) return
        // The contains check keeps each listener once, so it is notified once per transition.
        timedStatusListeners.add(listener)
    }

    /**
     * 移除一个带时间戳的状态监听器。
     * @param listener 要移除的回调。
     */
    fun removeTimedStatusListener(listener: IAppStatusWithTimeListener) {
        timedStatusListeners.remove(listener)
    }


    /**
     * 返回当前显示的 Activity，若没有则返回主 Activity。
     *
     * @return 当前 Activity，如果都不存在则返回 null。
     */
    fun getCurrentActivity(): Activity? {
        // Falls back to the main activity when the last resumed one has been collected or reset to
        // null through setCurrentActivity.
        return currentActivity?.get() ?: mainActivity?.get()
    }

    /**
     * 添加一个应用状态监听器。
     * @param listener 要注册的回调。
     */
    fun addAppStateListener(listener: AppStateListener) {
        //防止重复添加
        if (appStateListeners.contains(listener)) return
        appStateListeners.add(listener)
    }

    fun removeAppStateListener(listener: AppStateListener) {
        appStateListeners.remove(listener)
    }

    /**
     * 注册温启动监听器
     */
    fun addWarmStartListener(listener: WarmStartListener) {
        if (warmStartListeners.contains(listener)) return
        warmStartListeners.add(listener)
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect which listeners
     * the callbacks notify.
     */
    @JvmName("warmStartListeners")
    fun getWarmStartListeners(): CopyOnWriteArrayList<WarmStartListener> = warmStartListeners

    /**
     * The live set of created or resumed activity hashes; editing it changes whether the next
     * creation counts as a warm start.
     */
    @JvmName("resumedActivityHashes")
    fun getResumedActivityHashes(): HashSet<Int> = resumedActivityHashes

    /**
     * The live started-activity set; changing it changes when onActivityStopped reports
     * background.
     */
    @JvmName("startedActivityHashes")
    fun getStartedActivityHashes(): HashSet<Int> = startedActivityHashes

    /**
     * 应用前后台切换监听器。
     */
    interface AppStateListener {
        fun onAppForeground()
        fun onAppBackground()
    }

    /** 温启动监听器 */
    fun interface WarmStartListener {
        /**
         * Receives the recreated activity and its saved state bundle, which may be null.
         */
        fun onAppWarmStart(activity: Activity, savedInstanceState: Bundle?)
    }

    @JvmName("isAppInForeground")
    fun isAppInForeground(): Boolean = isAppInForeground

    @JvmName("setAppInForeground")
    fun setAppInForeground(inForeground: Boolean) {
        // Overriding the flag changes dispatch: with false, the next activity start reports a
        // foreground transition.
        isAppInForeground = inForeground
    }

    @JvmName("getForegroundStartTime")
    fun getForegroundStartTime(): Long = foregroundStartTime

    @JvmName("setForegroundStartTime")
    fun setForegroundStartTime(time: Long) {
        // A value of 0 makes the next background report a duration of 0.
        foregroundStartTime = time
    }

    @JvmName("getBackgroundStartTime")
    fun getBackgroundStartTime(): Long = backgroundStartTime

    @JvmName("setBackgroundStartTime")
    fun setBackgroundStartTime(time: Long) {
        backgroundStartTime = time
    }

    @JvmName("getAppStateListeners")
    fun getAppStateListeners(): CopyOnWriteArrayList<AppStateListener> = appStateListeners

    @JvmName("getTimedStatusListeners")
    fun getTimedStatusListeners(): CopyOnWriteArrayList<IAppStatusWithTimeListener> =
        timedStatusListeners

    @JvmName("setCurrentActivity")
    fun setCurrentActivity(activityRef: WeakReference<Activity>?) {
        currentActivity = activityRef
    }
}
