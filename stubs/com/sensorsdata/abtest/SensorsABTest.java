// Stand-in for the Sensors A/B Testing SDK (not served; an outside A/B service): one instance that holds the experiment
// values it has (none until an experiment is put in) and answers each lookup from them or with the caller's default;
// fetches answer on the main thread.
package com.sensorsdata.abtest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SensorsABTest {
    private static final SensorsABTest instance = new SensorsABTest();
    public final Map<String, Object> experiments = new ConcurrentHashMap<>();
    public volatile SensorsABTestConfigOptions options;
    public volatile JSONObject customProperties;

    public static SensorsABTest shareInstance() {
        return instance;
    }

    public static void startWithConfigOptions(Context context, SensorsABTestConfigOptions options) {
        Log.i("SensorsABTest", "start " + options.url);
        instance.options = options;
        instance.customProperties = options.customProperties;
    }

    public void setCustomProperties(JSONObject properties) {
        customProperties = properties;
    }

    @SuppressWarnings("unchecked")
    public <T> T fetchCacheABTest(String key, T defaultValue) {
        Object value = experiments.get(key);
        if (value == null || (defaultValue != null && !defaultValue.getClass().isInstance(value))) {
            return defaultValue;
        }
        return (T) value;
    }

    public <T> void fastFetchABTest(String key, T defaultValue, OnABTestReceivedData<T> listener) {
        asyncFetchABTest(key, defaultValue, listener);
    }

    public <T> void asyncFetchABTest(String key, T defaultValue, OnABTestReceivedData<T> listener) {
        T value = fetchCacheABTest(key, defaultValue);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onResult(value);
            }
        });
    }
}
