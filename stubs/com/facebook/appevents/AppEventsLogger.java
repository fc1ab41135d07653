// Stand-in for the Facebook SDK's app events logger (com.facebook:facebook-core), which is not
// rebuilt here: it keeps and logs the events it is given, with only the members the app calls.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    /** Every event logged in this process: the name, then the parameters (or null). */
    public static final List<Object[]> loggedEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEvents.add(new Object[]{eventName, parameters});
        Log.i("AppEventsLogger", "logEvent " + eventName + " " + parameters);
    }
}
