/*
 * Gives every Application.ActivityLifecycleCallbacks method an empty body, so a subclass passed to
 * registerActivityLifecycleCallbacks overrides only the callbacks it needs.
 */
package com.ez.commerce.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 空实现，仅作为便于使用 [android.app.Application.registerActivityLifecycleCallbacks] 方法
 */
open class EmptyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Each override does nothing, and overrides in an open class stay open, so any callback a
     * subclass leaves alone is ignored.
     */
    override fun onActivityCreated(p0: Activity, bundle: Bundle?) {

    }

    override fun onActivityStarted(p0: Activity) {

    }

    override fun onActivityResumed(p0: Activity) {

    }

    override fun onActivityPaused(p0: Activity) {

    }

    override fun onActivityStopped(p0: Activity) {

    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {

    }

    override fun onActivityDestroyed(p0: Activity) {

    }
}
