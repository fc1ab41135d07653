/*
 * Reads '|'-separated id lists from the app's manifest meta-data and appends them to lists that
 * callers pass in. getMetaList delegates to getMetaListForKey, which uses a per-key flag map so
 * that each key's meta-data is read at most once per process. After the first read, calls for that
 * key hand back the passed list without adding to it.
 */
package com.ss.baselib.appconfig

import android.text.TextUtils

import com.ss.baselib.base.util.AppUtils
import com.ss.baselib.base.util.LogUtil

import java.util.ArrayList
import java.util.HashMap

object AppConfig {
    const val TAG = "AppConfig"

    const val CONSUMABLE_SKUS_ID = "consumable_skus"
    const val NO_CONSUMABLE_SKUS_ID = "no_consumable_skus"
    const val SUBS_SKUS_ID = "subs_skus"
    const val INAPP_SKUS_ID = "inapp_skus"

    const val RETENTION = "retention"
    const val NEW_USER_DAY1_AD_COUNT = "newuser_day1_ad"
    const val NEW_USER_DAY1_LEVEL_COUNT = "newuser_day1_level"
    const val ALL_USER_LEVEL = "alluser_level"

    const val BASE_64_ENCODED_PUBLIC_KEY = "encode_public_key"

    /**
     * Holds the keys whose meta-data has already been read; only the key matters, since the stored
     * value is always true.
     */
    private val appMetaConfig = HashMap<String, Boolean>()

    // The meta-data value is a '|'-separated id list; newlines and spaces are ignored.
    private fun splitId(tag: String, ids: String?): List<String> {
        if (TextUtils.isEmpty(ids)) {
            return ArrayList()
        }
        val idSpaces = ids!!.replace("\n", "").replace(" ", "")
        LogUtil.d(tag, "idSpaces:$idSpaces")
        // For example, "a | b\n|c" becomes "a|b|c" and then [a, b, c]; a trailing '|' leaves an
        // empty string as the last element.
        val idList = idSpaces.split("|")
        LogUtil.d(tag, "idList:$idList")
        return idList
    }

    fun getMetaListForKey(tag: String,key: String, value: ArrayList<String>): ArrayList<String> {
        // On later calls the list is returned as given, so its content depends on the caller
        // passing the same list that the first call filled.
        if (appMetaConfig.containsKey(key)) {
            LogUtil.d(tag, "key:$key cached value:$value")
            return value
        }
        val appMetaDataString = AppUtils.getAppMetaDataString(AppUtils.getAppContext(), key)
        value.addAll(splitId(tag, appMetaDataString))
        // The key is flagged even when the meta-data is empty or missing, so it is not read again.
        appMetaConfig[key] = true
        LogUtil.d(tag, "key:$key value:$appMetaDataString")
        return value
    }

    fun getMetaList(key: String, value: ArrayList<String>): ArrayList<String> {
        return getMetaListForKey(TAG, key, value)
    }
}
