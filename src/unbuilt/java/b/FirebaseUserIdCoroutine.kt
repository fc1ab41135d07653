/*
 * Sets the Crashlytics user id to finalUserId inside RetryUtil.retry.
 */
package b

import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.consent.RetryUtil

suspend fun firebaseUserIdCoroutine(finalUserId: String) {
    RetryUtil.retry {
        FirebaseCrashlytics.getInstance().setUserId(finalUserId)
    }
}
