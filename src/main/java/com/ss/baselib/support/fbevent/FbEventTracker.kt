/*
 * Sends Facebook app events, either bare or with one string parameter, through one AppEventsLogger
 * that is created from the app context on the first read of eventLogger.
 */
package com.ss.baselib.support.fbevent

import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.ss.baselib.base.util.AppUtils

/**
 * Facebook app events sent for the game.
 */
object FbEventTracker {
    val eventLogger: EventLogger by lazy { EventLogger(AppEventsLogger.newLogger(AppUtils.getAppContext())) }

    class EventLogger(private val logger: AppEventsLogger) {
        fun logEvent(name: String) {
            logger.logEvent(name)
        }

        fun logEventWithParam(name: String, key: String, value: String?) {
            val params = Bundle()
            // A null value still puts the key into the parameters, mapped to null.
            params.putString(key, value)
            logger.logEvent(name, params)
        }
    }
}
