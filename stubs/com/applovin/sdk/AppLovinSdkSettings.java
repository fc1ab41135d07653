// Stand-in for AppLovin MAX (an ad service, not rebuilt): the settings the app gives the SDK, kept.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {
    private volatile String userIdentifier;
    private volatile boolean verboseLogging;
    private volatile boolean creativeDebuggerEnabled = true;

    public AppLovinSdkSettings(Context context) {
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }
}
