/*
 * Supplies empty bodies for the Activity lifecycle callbacks, so that a subclass overrides only
 * the ones it needs.
 */
package ui.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 空实现的 Activity 生命周期回调
 */
open class NoOpActivityCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    /**
     * Marked final, so subclasses cannot hook saving instance state, while the other callbacks
     * stay open.
     */
    final override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
