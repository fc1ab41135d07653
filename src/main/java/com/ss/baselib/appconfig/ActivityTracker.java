package com.ss.baselib.appconfig;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity resumed last, held weakly.
 */
public class ActivityTracker {
    private static final ActivityTracker sInstance = new ActivityTracker();
    private WeakReference<Activity> mLastActivity = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return sInstance;
    }

    public void setCurrentActivity(Activity activity) {
        mLastActivity = new WeakReference<>(activity);
    }

    /** The last resumed activity while it is still alive, else null. */
    public Activity getCurrentActivity() {
        Activity activity = mLastActivity.get();
        return activity == null || activity.isFinishing() || activity.isDestroyed() ? null : activity;
    }

    /** The last resumed activity, even if it is finishing. */
    public Activity getLastActivity() {
        return mLastActivity.get();
    }
}
