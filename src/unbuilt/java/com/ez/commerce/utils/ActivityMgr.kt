/*
 * Tracks which activity is currently resumed and whether the app is in the foreground, using
 * lifecycle callbacks that init registers on the Application. Each resume replaces a weak
 * reference to the current activity. Each start adds the activity's hash code to a set and each
 * stop removes it. When the set empties the app flips to background, and the next start flips it
 * back; each flip notifies every registered listener. curActivity falls back to the separately set
 * unity activity, and unInit clears both references but keeps the listeners and the foreground
 * flag.
 */
package com.ez.commerce.utils

import android.app.Activity
import android.app.Application
import com.ez.commerce.base.EmptyActivityLifecycleCallbacks
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

object ActivityMgr {

    private const val TAG = "ActivityMgr"

    private var mCurActRef: WeakReference<Activity>? = null

    private var mUnityActRef: WeakReference<Activity>? = null

    /**
     * Starting at true means the first onActivityStarted after init notifies nobody; only a start
     * that follows a background flip does.
     */
    private var mIsAppInForeground = true // 默认true

    /**
     * Holds hash codes of activities that have started but not yet stopped, so an empty set means
     * none is visible.
     */
    private var mActHashSet = HashSet<Int>()

    /**
     * A copy-on-write list lets a listener add or remove listeners during a notification loop
     * without a ConcurrentModificationException, because the loop iterates a snapshot.
     */
    private val mAppStatusListeners = CopyOnWriteArrayList<OnAppStatusListener>()

    val curActivity: Activity?
        get() {
            // The weak reference is null before any resume and cleared once the activity is
            // collected, and either case falls through to the unity activity.
            val curAct = mCurActRef?.get()
            if (curAct != null) {
                return curAct
            }
            return unityActivity
        }

    val unityActivity: Activity?
        get() = mUnityActRef?.get()

    fun setUnityActivity(act: Activity) {
        mUnityActRef = WeakReference(act)
    }

    private val activityLifecycleCallbacks = object : EmptyActivityLifecycleCallbacks() {
        override fun onActivityResumed(activity: Activity) {
            super.onActivityResumed(activity)
            LogUtil.d(TAG, "onActivityResumed $activity")
            mCurActRef = WeakReference(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            super.onActivityStarted(activity)
            LogUtil.d(TAG, "onActivityStarted $activity")
            mActHashSet.add(activity.hashCode())
            if (!mIsAppInForeground) {
                mIsAppInForeground = true
                LogUtil.d(TAG, "\u5e94\u7528\u8fdb\u5165\u524d\u53f0")
                for (listener in mAppStatusListeners) {
                    listener.onAppForeground()
                }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            super.onActivityStopped(activity)
            LogUtil.d(TAG, "onActivityStopped $activity")
            mActHashSet.remove(activity.hashCode())
            // The flag check makes each background transition notify listeners only once, even if
            // later stops also leave the set empty.
            if (mActHashSet.size == 0 && mIsAppInForeground) {
                mIsAppInForeground = false
                LogUtil.d(TAG, "\u5e94\u7528\u8fdb\u5165\u540e\u53f0")
                for (listener in mAppStatusListeners) {
                    listener.onAppBackground()
                }
            }
        }
    }

    fun addAppStatusListener(listener: OnAppStatusListener) {
        mAppStatusListeners.add(listener)
    }

    fun removeAppStatusListener(listener: OnAppStatusListener) {
        mAppStatusListeners.remove(listener)
    }

    fun init(app: Application) {
        app.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    fun unInit(app: Application) {
        app.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
        mCurActRef = null
        mUnityActRef = null
    }

    interface OnAppStatusListener {
        fun onAppForeground()
        fun onAppBackground()
    }
}
