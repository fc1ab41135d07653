/*
 * Keeps the SDK's persistent state in a private SharedPreferences file named ez_commerce, and
 * every member reads or writes through the typed get/put helpers. init must run first because it
 * assigns the lateinit preference handle, so any read or write before it throws
 * UninitializedPropertyAccessException. On the first run, init stores the first-open time and
 * version code, which later drive firstLaunch, installDays, installRawDay and isUpgradeUser.
 * Writes use apply(), so the in-memory value changes at once while the disk write happens in the
 * background.
 */
package com.ez.commerce.data

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import java.util.TimeZone
import kotlin.math.abs

internal object DataMgr {

    private lateinit var mPreference: SharedPreferences

    // 首次打开时间
    private const val KEY_LONG_FIRST_OPEN_TIME = "commerce_key_long_first_open_time"
    private const val KEY_INT_FIRST_INSTALL_VERSION_CODE = "commerce_key_int_first_install_version_code"
    const val KEY_BOOL_EVENT_UPLOADED_PREFIX = "commerce_key_bool_event_uploaded_"
    const val KEY_BOOL_COUNTRY_CONFIRMED = "commerce_key_bool_country_confirm"
    const val KEY_BOOL_UPLOAD_AD_ID_SUCCESS = "commerce_key_upload_ad_id_success"
    const val KEY_INT_FIRST_DAY_AD_SHOW_COUNT_PREFIX = "commerce_key_int_first_day_ad_show_count_"
    const val KEY_FLOAT_TAICHI_TROAS_CACHE = "commerce_key_float_taichi_troas_cache"
    private const val KEY_BOOL_CREATE_MO_ID = "commerce_key_bool_create_mo_id"
    const val KEY_LONG_LAST_UPLOAD_MULTI_RECORD_TIME = "commerce_key_long_last_upload_multi_record_time"
    private const val KEY_STR_TIME_ZONE = "commerce_key_str_time_zone"
    private const val KEY_STR_MO_ID = "commerce_key_string_mo_id"
    private const val KEY_STR_GAID = "commerce_key_string_gaid"
    private const val KEY_STR_COUNTRY = "commerce_key_string_country"

    // 是否是首次安装后的启动（尚未记录过首次打开时间）
    // 要保证是跟随进程的，也就是必须要是在 init 中对它赋值
    var firstLaunch: Boolean = false
        private set


    /**
     * 初始化数据，检测是否首次安装，首次时将当前时间和当前版本号写入SP文件
     */
    fun init(context: Context) {
        mPreference = context.getSharedPreferences("ez_commerce", Context.MODE_PRIVATE)
        // A stored first-open time of 0 means none was recorded, so this process counts as the
        // first launch. The flag is set only here, so it stays fixed for the life of the process
        // even after the time is written just below.
        firstLaunch = 0L == this.firstOpenTime
        if (firstLaunch) {
            this.putLong(KEY_LONG_FIRST_OPEN_TIME, System.currentTimeMillis())
            this.putInt(KEY_INT_FIRST_INSTALL_VERSION_CODE, AppUtil.getVersionCode(context))
        }
    }

    val recordRemark2FirstStart: String
        /**
         * 本次进程是否为首次安装后的启动，是返回 "1"，否则返回 "0"
         */
        get() = if (firstLaunch) "1" else "0"


    val timeZone: String
        /**
         * 获取时区，未保存时返回系统默认时区
         */
        get() {
            val tz = TimeZone.getDefault().id
            // A saved zone id takes priority over the device default.
            return getString(KEY_STR_TIME_ZONE, tz)
        }


    val firstOpenTime: Long
        /**
         * 获取首次打开时间
         */
        get() = getLong(KEY_LONG_FIRST_OPEN_TIME, 0)


    val firstInstallVersionCode: Int
        get() = getInt(KEY_INT_FIRST_INSTALL_VERSION_CODE, 0)

    val gaId: String
        get() = getString(KEY_STR_GAID, "")

    fun putGaId(gaId: String) {
        putString(KEY_STR_GAID, gaId)
    }

    val moId: String
        /**
         * 获取用户id，未保存时返回空串
         */
        get() {
            val uuid: String = getString(KEY_STR_MO_ID, "")
            return uuid
        }

    fun putMoId(moId: String) {
        putString(KEY_STR_MO_ID, moId)
    }

    fun putTimeZone(timeZone: String) {
        putString(KEY_STR_TIME_ZONE, timeZone)
    }


    fun putCountry(country: String) {
        putString(KEY_STR_COUNTRY, country)
    }

    /**
     * @param defaultValue 读取不到配置时候的默认值
     */
    fun getCountry(defaultValue: String = AppUtil.getTelephonyCountry(EzCommerceSdk.getContext())): String {
        return getString(KEY_STR_COUNTRY, defaultValue)
    }

    fun putInt(key: String, value: Int) {
        mPreference.edit().putInt(key, value).apply()
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return mPreference.getInt(key, defaultValue)
    }

    fun putLong(key: String, value: Long) {
        mPreference.edit().putLong(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return mPreference.getLong(key, defaultValue)
    }

    fun putString(key: String, value: String) {
        mPreference.edit().putString(key, value).apply()
    }

    /**
     * 此函数返回绝对要求有值的字符串，如果字段从来没有存储过值，将会返回 defValue
     * 这部分函数供外界使用，用来获取SharePreference进行存储的
     */
    fun getString(key: String, defValue: String): String {
        val v = mPreference.getString(key, defValue)
        // The platform getString is declared nullable, so the elvis keeps the result non-null for
        // the String return type.
        return v ?: defValue
    }


    fun getFloat(key: String, defValue: Float): Float {
        return mPreference.getFloat(key, defValue)
    }

    fun putFloat(key: String, value: Float) {
        mPreference.edit().putFloat(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return mPreference.getBoolean(key, defValue)
    }

    fun putBoolean(key: String, value: Boolean) {
        mPreference.edit().putBoolean(key, value).apply()
    }

    /**
     * 从第一次打开app开始去算，第一天是1，第二天是2等等
     */
    val installDays: Int
        get() {
            val startTime: Long = this.firstOpenTime
            // Counts whole 24-hour spans since first open, plus one; a clock earlier than that
            // time is clamped to 0 elapsed, giving 1. Example: 30 hours after first open gives
            // 30/24 = 1, so day 2.
            return ((System.currentTimeMillis() - startTime).coerceAtLeast(0L) / DateUtils.DAY_IN_MILLIS).toInt() + 1
        }

    /**
     * 按 UTC+8 的自然日计算安装后的天数，首日为1
     */
    val installRawDay: Int
        get() {
            val now = System.currentTimeMillis()
            if (now < 0) {
                return 1
            }
            val startTime: Long = this.firstOpenTime
            // Both times are moved back to midnight in UTC+8 by subtracting their offset into that
            // day, so the result counts calendar days rather than elapsed hours. Example: first
            // open at 23:00 and now at 01:00 the next day (both UTC+8) give midnights one day
            // apart, so this returns 2, where installDays would return 1.
            val nowOffset = (now + 8 * DateUtils.HOUR_IN_MILLIS) % DateUtils.DAY_IN_MILLIS
            val startOffset: Long =
                (startTime + 8 * DateUtils.HOUR_IN_MILLIS) % DateUtils.DAY_IN_MILLIS
            return (abs(now - nowOffset - (startTime - startOffset)) / DateUtils.DAY_IN_MILLIS + 1).toInt()
        }

    fun isUpgradeUser(): Boolean {
        val fistInstallVersionCode = this.firstInstallVersionCode
        // A stored version code of 0 means no install version was recorded, so the user is not
        // counted as upgraded. Otherwise any higher current version counts, so first install 5 and
        // current 7 gives true.
        return if (fistInstallVersionCode == 0) {
            false
        } else AppUtil.getVersionCode(EzCommerceSdk.getContext()) > fistInstallVersionCode
    }

    /**
     * 业务层决定app是否需要创建mo id了,默认开启
     */
    fun needCreateMoId(): Boolean {
        // Defaults to true until setNeedCreateMoId stores a value.
        return getBoolean(KEY_BOOL_CREATE_MO_ID, true)
    }

    fun setNeedCreateMoId(bool: Boolean) {
        putBoolean(KEY_BOOL_CREATE_MO_ID, bool)
    }
}
