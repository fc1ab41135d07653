/*
 * Defines the event-name strings as compile-time constants in a companion object, so callers can
 * refer to them as RecordEvents.X without creating an instance.
 */
package com.ez.commerce.record

class RecordEvents {
    companion object {
        /**
         * Each value is an exact, case-sensitive string, and some mix lower and upper case, so any
         * comparison against a stored event name must use the value unchanged.
         */
        const val APP_START = "app_start"
        const val AD_REQUEST = "ad_request"
        const val AD_FAILED = "ad_failed"
        const val AD_LOADED = "ad_loaded"
        const val AD_SHOW = "ad_show"
        const val AD_CLICK = "ad_click"
        const val AD_CLOSE = "ad_close"
        const val AD_PREPARE = "ad_prepare"
        const val AD_UNPREPARE = "ad_unprepare"
        const val AD_ERROR = "ad_error"
        const val AD_TRIGGER = "ad_trigger"
        const val AD_CALLBACK = "ad_callback"
        const val GET_ADJUST_ADID = "get_adjust_adid"
        const val UPLOAD_ADJUST_ADID = "upload_adjust_adid"
        const val GET_COUNTRY_RESULT = "get_country_result"
        const val REQUEST_GOOGLEUMP = "request_googleUMP"
        const val REQUEST_FAILED_GOOGLEUMP = "request_failed_googleUMP"
        const val REQUSET_SHOW_GOOGLEUMP = "requset_show_googleUMP"
        const val CALLBACK_GOOGLEUMP = "callback_googleUMP"
        const val CALLBACK_PUSHMENT = "callback_pushment"
        const val CLOSE_GOOGLEUMP = "close_googleUMP"
    }
}
