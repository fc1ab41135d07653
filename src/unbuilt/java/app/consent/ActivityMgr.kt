/*
 * Tracks activity lifecycle for the whole process to know which activity is visible, which one is
 * the main screen, and whether the app is in the foreground. After register hooks the callback
 * object into the Application, the started-activity set decides foreground and background
 * switches. Each switch stamps elapsedRealtime and hands listeners the length of the phase that
 * just ended. A second hash set counts existing activities, so the first activity created while in
 * the background is reported as a warm start. Activities are held only through weak references.
 */
package app.consent

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.ez.commerce.inter.EzMainActivity
import com.ez.commerce.inter.IAppStatusWithTimeListener
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import ui.lifecycle.NoOpActivityCallbacks

object ActivityMgr {

    private var resumedActivity: WeakReference<Activity>? = null // 当前可见的Activity
    private var mainActivity: WeakReference<Activity>? = null // 当前主Activity

    /**
     * Starts true, so the first start after launch is not reported as a foreground switch and the
     * first create is not taken for a warm start.
     */
    private var isAppInForeground = true
    private var foregroundStartTime = 0L
    private var backgroundStartTime = 0L

    /**
     * Returns 0 while the timestamp is still unset; for example, a start of 10,000 and a current
     * time of 25,000 give 15,000 ms.
     */
    private fun elapsedSince(startTime: Long): Long {
        return if (startTime > 0) SystemClock.elapsedRealtime() - startTime else 0L
    }

    /**
     * Keyed by hashCode, so a repeated add changes nothing; an empty set means no activity is
     * between onStart and onStop.
     */
    private val startedActivityHashes = HashSet<Int>() // 保存当前可见的Activity 的 hashCode
    /**
     * Filled on create, or on resume if absent, and cleared only on destroy, so its size counts
     * activities that still exist rather than resumed ones.
     */
    private val resumedActivityHashes = HashSet<Int>() // 保存当前活跃的Activity 的 hashCode

    // 存储所有注册的监听器
    private val statusListeners = CopyOnWriteArrayList<AppStatusListener>()
    /**
     * forEach walks a snapshot of a copy-on-write list, so a listener may add or remove itself
     * during a callback without ConcurrentModificationException.
     */
    private val timeListeners = CopyOnWriteArrayList<IAppStatusWithTimeListener>()
    private val warmStartListeners = CopyOnWriteArrayList<WarmStartListener>()

    fun isAppInForeground(): Boolean {
        return isAppInForeground
    }

    fun setMainActivity(act: Activity) {
        mainActivity = WeakReference<Activity>(act)
    }

    fun getMainActivity(): Activity? {
        return mainActivity?.get()
    }

    /**
     * Falls back to the main activity when nothing has resumed yet or the resumed one was
     * collected. Pause does not clear resumedActivity, so it names the last resumed activity.
     */
    fun getCurrentActivity(): Activity? {
        resumedActivity?.get()?.let { return it }
        return getMainActivity()
    }

    /**
     * 注册应用生命周期监听器
     *
     * @param application Application实例
     */
    fun register(application: Application) {
        // Only activities started after this call are tracked, and the timestamp seeds the first
        // foreground duration reported on going to background.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        foregroundStartTime = SystemClock.elapsedRealtime() // 初始化启动时间
    }

    /**
     * 添加应用状态监听器, 不会重复添加
     */
    fun addStatusListener(listener: AppStatusListener) {
        // The contains check keeps each listener at most once, so it is not notified twice per
        // switch.
        if (statusListeners.contains(listener)) return
        statusListeners.add(listener)
    }

    /**
     * 移除应用状态监听器
     */
    fun removeStatusListener(listener: AppStatusListener) {
        statusListeners.remove(listener)
    }

    /**
     * 添加应用时间状态监听器, 不会重复添加
     */
    fun addTimeListener(listener: IAppStatusWithTimeListener) {
        if (timeListeners.contains(listener)) return
        timeListeners.add(listener)
    }

    /**
     * 移除应用时间状态监听器
     */
    fun removeTimeListener(listener: IAppStatusWithTimeListener) {
        timeListeners.remove(listener)
    }

    /**
     * 添加热启动监听器, 不会重复添加
     */
    fun addWarmStartListener(listener: WarmStartListener) {
        if (warmStartListeners.contains(listener)) return
        warmStartListeners.add(listener)
    }

    private val lifecycleCallbacks = object : NoOpActivityCallbacks() {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            super.onActivityCreated(activity, savedInstanceState)
            LogUtil.debug(
                "ActivityMgr",
                "onActivityCreated $activity, mIsAppInForeground = ${isAppInForeground()}"
            )
            // Added before the check, so a size of 1 means this new activity is the only one alive
            // while the app is marked as in the background.
            resumedActivityHashes.add(activity.hashCode())
            if (!isAppInForeground() && resumedActivityHashes.size == 1) {
                // 热启动通知.第一次 isAppInForeground 还是true,所以可以判断isAppInForeground
                LogUtil.debug("ActivityMgr", "onAppWarmStart $activity")
                warmStartListeners.forEach { it.onWarmStart(activity, savedInstanceState) }
            }
        }

        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            LogUtil.debug("ActivityMgr", "onActivityResumed $activity")
            resumedActivity = WeakReference<Activity>(activity)
            // Covers activities created before register, which never passed through
            // onActivityCreated.
            if (!resumedActivityHashes.contains(activity.hashCode())) {
                resumedActivityHashes.add(activity.hashCode())
            }
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
            LogUtil.debug("ActivityMgr", "onActivityStarted $activity")
            // Only EzMainActivity instances become the main activity, and the most recently
            // started one replaces any earlier one.
            if (activity is EzMainActivity) {
                setMainActivity(activity)
            }
            startedActivityHashes.add(activity.hashCode())
            // Only the transition from background runs this block, so repeated starts while
            // visible send no notifications.
            if (!isAppInForeground()) {
                isAppInForeground = true
                foregroundStartTime = SystemClock.elapsedRealtime()

                // backgroundStartTime stays 0 until the first switch to background, which makes
                // this 0.
                val backgroundDuration = elapsedSince(backgroundStartTime)
                LogUtil.debug(
                    "ActivityMgr",
                    "应用进入前台，后台持续时间为 $backgroundDuration ms"
                )
                // Status listeners are notified before time listeners.
                statusListeners.forEach { it.onForeground() }
                timeListeners.forEach { it.onAppForeground(backgroundDuration) }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
            LogUtil.debug("ActivityMgr", "onActivityStopped $activity")
            startedActivityHashes.remove(activity.hashCode())
            // Android starts the next activity before stopping the previous one, so moving between
            // screens never empties the set, and only the last stop switches to background.
            if (startedActivityHashes.isEmpty() && isAppInForeground()) {
                isAppInForeground = false
                backgroundStartTime = SystemClock.elapsedRealtime()

                val foregroundDuration = elapsedSince(foregroundStartTime)
                LogUtil.debug(
                    "ActivityMgr",
                    "应用进入后台，前台持续时间为 $foregroundDuration ms"
                )
                statusListeners.forEach { it.onBackground() }
                timeListeners.forEach { it.onAppBackground(foregroundDuration) }
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            super.onActivityDestroyed(activity)
            LogUtil.debug("ActivityMgr", "onActivityDestroyed $activity")
            // Shrinks the count used for warm-start detection; the started set is handled only by
            // onActivityStopped.
            resumedActivityHashes.remove(activity.hashCode())
        }

        override fun onActivityPaused(activity: Activity) {
            super.onActivityPaused(activity)
            LogUtil.debug("ActivityMgr", "onActivityPaused $activity")
        }
    }

    interface AppStatusListener {
        /**
         * 应用进入前台
         */
        fun onForeground()

        /**
         * 应用进入后台
         */
        fun onBackground()
    }


    interface WarmStartListener {
        /**
         * 热启动时触发
         */
        fun onWarmStart(activity: Activity, savedInstanceState: Bundle?)
    }

}
