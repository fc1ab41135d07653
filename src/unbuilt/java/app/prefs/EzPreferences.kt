/*
 * Stores SDK state in one private SharedPreferences file behind typed getters and setters:
 * country, time zone, ids, first-install values, launch counting and one-shot flags. init must run
 * before any other member, since every accessor goes through the lateinit preference field and
 * throws UninitializedPropertyAccessException otherwise. Launch count, first open time,
 * first-install version code and OS version are cached in fields after they are read. Writes use
 * apply, so they reach memory at once and disk later, and reads right after a write already see
 * the new value.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.consent.AppUtil
import app.consent.LogUtil
import com.ez.commerce.EzCommerceSdk
import mathutil.MathUtils
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object EzPreferences {
    private lateinit var mPreference: SharedPreferences
    /**
     * The values -1 and null mean "not read yet"; the matching getters fill these caches from the
     * preferences.
     */
    private var cachedVersionCode = -1
    private var cachedOsVersion: String? = null
    /**
     * Because this starts at 1, isFirstLaunch reports true until init loads the stored count.
     */
    private var cachedLaunchCount = 1L
    private var cachedFirstOpenTime = -1L

    val firstLaunchFlag: String
        get() = if (this.isFirstLaunch) "1" else "0"

    val timeZone: String
        get() = getString(
            KEY_TIME_ZONE,
            TimeZone.getDefault().id
        )

    /**
     * A stored first open time of 0 marks the very first run, which records the time, the app
     * version code and the OS release. On a later start the count is raised from 1 to 2, so
     * isFirstLaunch turns false: a fresh install keeps count 1, and the next start sets 2.
     */
    fun init(context: Context) {
        val prefsName = "ez_commerce"
        // Mode 0 is Context.MODE_PRIVATE.
        mPreference = context.getSharedPreferences(prefsName, 0)

        cachedLaunchCount = getLong(KEY_LAUNCH_COUNT, 1)

        if (this.firstOpenTime == 0L) {
            putLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())
            this.putInt(AppUtil.getVersionCode(context), KEY_FIRST_INSTALL_VERSION_CODE)
            this.putString(KEY_FIRST_INSTALL_OS_VERSION, Build.VERSION.RELEASE)
        } else if (cachedLaunchCount <= 1) {
            cachedLaunchCount = 2L
            putLong(KEY_LAUNCH_COUNT, 2)
        }
    }

    fun setTimeZone(timeZone: String) {
        putString(KEY_TIME_ZONE, timeZone)
    }

    fun getInt(key: String): Int {
        return mPreference.getInt(key, 0)
    }

    /**
     * The value comes before the key here, unlike every other put method in this object.
     */
    fun putInt(value: Int, key: String) {
        mPreference.edit().putInt(key, value).apply()
    }

    /**
     * The default country is computed from the SDK context on every call, even when a stored value
     * exists.
     */
    fun getCountry(): String {
        val defaultCountry = AppUtil.getCountryCodeOrDefault(
            EzCommerceSdk.getContext()
        )
        return getString(KEY_COUNTRY_ID, defaultCountry)
    }

    fun setCountry(country: String) {
        putString(KEY_COUNTRY_ID, country)
    }

    fun getGaId(): String {
    return getString(KEY_GA_ID, "")
}

fun setGaId(gaId: String) {
    putString(KEY_GA_ID, gaId)
}

    fun getMoId(): String {
        return getString(KEY_STR_MO_ID, "")
    }

    fun setMoId(moId: String) {
        putString(KEY_STR_MO_ID, moId)
    }

    /**
     * A null result is not cached, so each call reads the preferences again until a value has been
     * stored.
     */
    fun getOsVersion(): String? {
        if (cachedOsVersion != null) {
            return cachedOsVersion
        } else {
            cachedOsVersion = mPreference.getString(KEY_FIRST_INSTALL_OS_VERSION, null)
            return cachedOsVersion
        }
    }

    fun getRewardVideoAdEcpm(): String {
        return getString(KEY_FIRST_LOAD_REWARD_VIDEO_AD_ECPM, "")!!
    }

    fun setEcpm(ecpm: String) {
        putString(KEY_FIRST_LOAD_REWARD_VIDEO_AD_ECPM, ecpm)
    }

    /**
     * Only positive values are cached; an unset code reads as 0 and is fetched again on the next
     * call.
     */
    fun getVersionCode(): Int {
        if (cachedVersionCode > 0) {
            return cachedVersionCode
        } else {
            cachedVersionCode = getInt(KEY_FIRST_INSTALL_VERSION_CODE)
            return cachedVersionCode
        }
    }

    /**
     * A value of 0 means no first open time has been stored yet; it is not cached, so init's write
     * is picked up on the next read.
     */
    val firstOpenTime: Long
        get() {
            if (cachedFirstOpenTime > 0) {
                return cachedFirstOpenTime
            } else {
                cachedFirstOpenTime = getLong(KEY_FIRST_OPEN_TIME, 0)
                return cachedFirstOpenTime
            }
        }

    /**
     * The first day counts as day 1. For example, 36 hours elapsed gives toDays 1 and returns 2. A
     * clock set back before the first open clamps to 0 and returns 1.
     */
    fun getDaysSinceFirstOpen(): Int {
        val elapsedDayMills = MathUtils.max(System.currentTimeMillis() - this.firstOpenTime, 0)
        return (TimeUnit.MILLISECONDS.toDays(elapsedDayMills) + 1).toInt()
    }

    /**
     * This returns the in-memory count set by init or recordLaunch, not a fresh read.
     */
    val launchCount: Long
        get() = cachedLaunchCount

    /**
     * The first call ever only sets the initialized flag and keeps the stored count (default 1).
     * Each later call adds one, so the calls yield 1, then 2, then 3. The new count is written and
     * cached together.
     */
    fun recordLaunch() {
        val newLaunchCount: Long
        val init = getBoolean(KEY_LAUNCH_COUNT_INIT, false)
        val oldLaunchCount = getLong(KEY_LAUNCH_COUNT, 1)
        if (!init) {
            putBoolean(KEY_LAUNCH_COUNT_INIT, true)
            newLaunchCount = oldLaunchCount
        } else {
            newLaunchCount = oldLaunchCount + 1
        }
        putLong(KEY_LAUNCH_COUNT, newLaunchCount)
        cachedLaunchCount = newLaunchCount
        LogUtil.info("EzCommerceSdk", "当前启动次数：$newLaunchCount")
    }

    private const val KEY_COUNTRY_ID = "commerce_key_string_country"
    private const val KEY_FIRST_OPEN_TIME = "commerce_key_long_first_open_time"

    private const val KEY_STR_MO_ID = "commerce_key_string_mo_id"
    private const val KEY_BOOL_CREATE_MO_ID = "commerce_key_bool_create_mo_id"
    private const val KEY_LAUNCH_COUNT = "commerce_key_long_launch_count"
    private const val KEY_LAUNCH_COUNT_INIT = "commerce_key_bool_launch_count_initialized"
    val isFirstLaunch: Boolean
        get() = cachedLaunchCount == 1L
    private const val KEY_FIRST_LOAD_REWARD_VIDEO_AD = "commerce_key_bool_first_load_reward_video_ad"

    /**
     * Reads true until clearFirstLoadRewardVideoAd stores false, which makes it a one-shot flag.
     */
    val isFirstLoadRewardVideoAd: Boolean
        get() = getBoolean(KEY_FIRST_LOAD_REWARD_VIDEO_AD, true)

    fun clearFirstLoadRewardVideoAd() {
        putBoolean(KEY_FIRST_LOAD_REWARD_VIDEO_AD, false)
    }

    private const val KEY_FIRST_LOAD_REWARD_VIDEO_AD_ECPM = "commerce_key_float_first_load_reward_video_ad_ecpm"

    private const val KEY_FIRST_INSTALL_OS_VERSION = "commerce_key_int_first_install_os_version"
    private const val KEY_TIME_ZONE = "commerce_key_str_time_zone"
    private const val KEY_GA_ID = "commerce_key_string_gaid"
    private const val KEY_FIRST_INSTALL_VERSION_CODE = "commerce_key_int_first_install_version_code"

    private const val KEY_GOT_ADJUST_INFO = "commerce_key_bool_got_adjust_info"

    val isAdjustInfoGot: Boolean
        get() = getBoolean(KEY_GOT_ADJUST_INFO, false)

    /**
     * Returns false when no first-install code was stored (0). Otherwise it compares the running
     * version with the first installed one: installed at 10 and now 12 gives true.
     */
    fun hasVersionUpgraded(): Boolean {
        val firstInstallVersionCode = getVersionCode()
        if (firstInstallVersionCode == 0) {
            return false
        }
        val versionCode = AppUtil.getVersionCode(EzCommerceSdk.getContext())
        return versionCode > firstInstallVersionCode
    }


    /**
     * Reads true until clearCreateMoId stores false.
     */
    val isCreateMoId: Boolean
        get() = getBoolean(KEY_BOOL_CREATE_MO_ID, true)

    fun clearCreateMoId() {
        putBoolean(KEY_BOOL_CREATE_MO_ID, false)
    }


    private const val KEY_MEMORY_UPLOAD = "commerce_key_bool_upload_memory"

    val isMemoryUploaded: Boolean
        get() = getBoolean(KEY_MEMORY_UPLOAD, false)

    fun setMemoryUploaded() {
        putBoolean(KEY_MEMORY_UPLOAD, true)
    }

    fun putLong(key: String, value: Long) {
        mPreference.edit().putLong(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return mPreference.getLong(key, defaultValue)
    }

    fun putFloat(key: String, value: Float) {
        mPreference.edit().putFloat(key, value).apply()
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return mPreference.getFloat(key, defaultValue)
    }

    fun putString(key: String, value: String) {
        mPreference.edit().putString(key, value).apply()
    }

    /**
     * A missing key yields defValue; the elvis operator also covers the platform type's nullable
     * return.
     */
    fun getString(key: String, defValue: String): String {
        return mPreference.getString(key, defValue) ?: defValue
    }

    fun putBoolean(key: String, value: Boolean) {
        mPreference.edit().putBoolean(key, value).apply()
    }
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return mPreference.getBoolean(key, defaultValue)
    }
}
