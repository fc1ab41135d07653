// Stand-in for AppLovin MAX (an ad service, not rebuilt): one SDK object; a start (the real one is a round trip to its servers) completes 0.5 s later on the wall clock, the listener is called on the main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private final AppLovinSdkSettings settings;
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration();
    private volatile boolean initialized;
    public volatile String mediationProvider;
    public volatile int debuggerShown;

    private AppLovinSdk(Context context) {
        settings = new AppLovinSdkSettings(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context);
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    public void setUserIdentifier(String userIdentifier) {
        settings.setUserIdentifier(userIdentifier);
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        mediationProvider = config.mediationProvider;
        initializeSdk(listener);
    }

    /**
     * Every start succeeds here, as the stub has no failure path, and the configuration it reports
     * is an empty default.
     */
    public void initializeSdk(SdkInitializationListener listener) {
        Log.i(TAG, "initialize");
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                initialized = true;
                if (listener != null) {
                    listener.onSdkInitialized(configuration);
                }
            });
        }).start();
    }

    /**
     * Only counts and logs here, where MAX opens its mediation debugger screen.
     */
    public void showMediationDebugger() {
        debuggerShown++;
        Log.i(TAG, "showMediationDebugger");
    }
}
