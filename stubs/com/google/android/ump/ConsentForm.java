// Stand-in for Google's UMP consent SDK (an ad-consent service, not rebuilt): the consent form's dismissal callback.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form closed normally or was not needed. */
        void onConsentFormDismissed(FormError formError);
    }
}
