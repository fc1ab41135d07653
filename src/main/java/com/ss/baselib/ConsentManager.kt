/*
 * Runs the Google UMP consent flow for an activity and reports one result through ConsentCallback.
 * On a successful info update it loads and shows the form when UMP requires one. It calls back
 * after that form step with the required flag and the current status. When the update itself
 * fails, it calls back at once with required false.
 */
package com.ss.baselib

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.ss.baselib.base.util.LogUtil

/**
 * Google UMP consent: updates the consent info, shows the form when it is required, then reports
 * the outcome. The callback may run more than once.
 */
object ConsentManager {
    private const val TAG = "ConsentManager"

    fun interface ConsentCallback {
        fun onConsentInfoUpdated(isConsentRequired: Boolean, status: Int, error: String?)
    }

    fun requestConsentInfoUpdate(activity: Activity, callback: ConsentCallback) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        info.requestConsentInfoUpdate(activity, ConsentRequestParameters.Builder().build(), {
            // Read before the form runs, so it reflects the status before the user's choice, while
            // the status argument is read again after the form.
            val required = info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                LogUtil.d(TAG, "consent form done, status = ${info.consentStatus}, error = ${formError?.message}")
                callback.onConsentInfoUpdated(required, info.consentStatus, formError?.message)
            }
        }, { formError ->
            LogUtil.e(TAG, "consent info update failed: ${formError.message}")
            // Reports required false and whatever status UMP already holds, along with the update
            // error text.
            callback.onConsentInfoUpdated(false, info.consentStatus, formError.message)
        })
    }

    fun resetUmpStatus() {
        // Clears the stored consent state on the application context, so the next update asks UMP
        // again from scratch.
        UserMessagingPlatform.getConsentInformation(BaseLibApp.getAppContext()).reset()
    }
}
