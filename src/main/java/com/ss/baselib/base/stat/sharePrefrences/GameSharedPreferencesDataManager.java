/*
 * Gives the process one shared manager over a single private SharedPreferences file, opened
 * through the application context on first use. It offers typed getters and setters on that file.
 * Each method treats a null key as a no-op, so getters return the supplied default and setters
 * write nothing. Writes go through apply(), so the in-memory value changes at once while the disk
 * write happens in the background.
 */
package com.ss.baselib.base.stat.sharePrefrences;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.baselib.base.util.AppUtils;

public class GameSharedPreferencesDataManager {



    /**
     * Changing this name points the manager at a different preferences file, and values stored
     * under the old name are no longer read.
     */
    public static final String SHAREDPREFERENCES_FILE_NAME = "com.ss.baselib.v2.playerprefs";
    public static final String CURRENT_MONEY = "CurrentMoney";

    private SharedPreferences mPreference;
    private Context mContext;

    private static GameSharedPreferencesDataManager sInstance;

    private GameSharedPreferencesDataManager() {
        mContext = AppUtils.getAppContext();
        mPreference = mContext.getSharedPreferences(SHAREDPREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The constructor uses
     * AppUtils.getAppContext() at once, so that context must be non-null by the first call.
     */
    public static synchronized GameSharedPreferencesDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameSharedPreferencesDataManager();
        }
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        if (key == null) {
            return defValue;
        }
        return mPreference.getBoolean(key, defValue);
    }

    public float getCurrCount() {
        // Reads the CurrentMoney float through the shared instance, which gives 0 when nothing is
        // stored.
        return getInstance().getFloat(CURRENT_MONEY, 0f);
    }

    public float getFloat(String key, float defValue) {
        if (key == null) {
            return defValue;
        }
        // As with the other getters, if a value of another type is stored under this key,
        // SharedPreferences throws ClassCastException.
        return mPreference.getFloat(key, defValue);
    }

    public int getInt(String key, int defValue) {
        if (key == null) {
            return defValue;
        }
        return mPreference.getInt(key, defValue);
    }

    /**
     * The default is an int, widened to long before the lookup.
     */
    public long getLong(String key, int defValue) {
        if (key == null) {
            return defValue;
        }
        return mPreference.getLong(key, defValue);
    }

    public SharedPreferences getSharedPreferences() {
        return mPreference;
    }

    public String getString(String key, String defValue) {
        if (key == null) {
            return defValue;
        }
        return mPreference.getString(key, defValue);
    }

    public void putBoolean(String key, boolean b) {
        if (key == null) {
            return;
        }
        mPreference.edit()
                .putBoolean(key, b)
                .apply();
    }

    public void putFloat(String key, float f) {
        if (key == null) {
            return;
        }
        mPreference.edit()
                .putFloat(key, f)
                .apply();
    }

    public void putInt(String key, int i) {
        if (key == null) {
            return;
        }
        mPreference.edit()
                .putInt(key, i)
                .apply();
    }

    public void putLong(String key, long l) {
        if (key == null) {
            return;
        }
        mPreference.edit()
                .putLong(key, l)
                .apply();
    }

    public void putString(String key, String s) {
        // A null value is ignored as well, so this method cannot clear a key.
        if (key == null || s == null) {
            return;
        }
        mPreference.edit()
                .putString(key, s)
                .apply();
    }
}
