/*
 * Tags Firebase with a user: finalUserId becomes the Crashlytics user id and userId the "mo_id"
 * analytics property. Both are set inside one block handed to the backoff helper, so whatever the
 * helper reruns, it reruns both calls together.
 */
package commerce.identity

import app.util.RetryUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import firebase.AnalyticsManager

/**
 * Set the user ID for Crashlytics and the "mo_id" user property.
 */
suspend fun initFirebaseUserId(finalUserId: String, userId: String) {
    RetryUtil.retryWithExponentialBackoff(
        {
            // Set the user ID for Crashlytics
            FirebaseCrashlytics.getInstance().setUserId(finalUserId)
            // Set the mo_id user property
            AnalyticsManager.setUserProperty("mo_id", userId)
        })
}
