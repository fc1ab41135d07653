/*
 * Persists commerce state such as identifiers, country, time zone, launch count, first-install
 * facts and one-time flags in the private ez_commerce SharedPreferences file. init must run before
 * any other call, since every getter and setter reads the lateinit mPreference. init records
 * first-install facts, normalizes the stored launch count and creates a push test tag once, and
 * recordLaunch then updates the count. A few values are cached in fields after their first
 * positive or non-null read.
 */
package app.commerce

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import app.util.DeviceUtil
import app.util.LogUtil
import com.ez.commerce.EzCommerceSdk
import kotlin.random.Random
import java.util.Locale
import java.util.TimeZone

object EzCommercePrefs {

    private const val PREFS_NAME = "ez_commerce"

    private const val KEY_COUNTRY = "commerce_key_string_country"
    private const val KEY_MO_ID = "commerce_key_string_mo_id"
    private const val KEY_AD_ID = "commerce_key_string_ad_id"
    private const val KEY_GAID = "commerce_key_string_gaid"
    private const val KEY_APP_INSTANCE_ID = "commerce_key_string_app_instance_id"
    private const val KEY_TIME_ZONE = "commerce_key_str_time_zone"
    private const val KEY_HAD_CREATED_PUSH_TEST_TAG = "commerce_key_string_had_created_push_test_tag"

    private const val KEY_FIRST_OPEN_TIME = "commerce_key_long_first_open_time"
    private const val KEY_LAUNCH_COUNT_INITIALIZED = "commerce_key_bool_launch_count_initialized"
    private const val KEY_LAUNCH_COUNT = "commerce_key_long_launch_count"
    private const val KEY_FIRST_LOAD_REWARD_VIDEO_AD = "commerce_key_bool_first_load_reward_video_ad"
    private const val KEY_FIRST_LOAD_REWARD_VIDEO_AD_ECPM = "commerce_key_float_first_load_reward_video_ad_ecpm"
    private const val KEY_FIRST_INSTALL_VERSION_CODE = "commerce_key_int_first_install_version_code"
    private const val KEY_FIRST_INSTALL_OS_VERSION = "commerce_key_int_first_install_os_version"

    private const val KEY_UPLOAD_MEMORY = "commerce_key_bool_upload_memory"
    private const val KEY_GOT_ADJUST_INFO = "commerce_key_bool_got_adjust_info"
    private const val KEY_CREATE_MO_ID = "commerce_key_bool_create_mo_id"
    private const val KEY_USER_LEVEL = "commerce_key_int_user_level"

    /**
     * Set only by init; touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mPreference: SharedPreferences

    /**
     * Cache for getFirstOpenTime; values not above zero count as unloaded, so an unset time is
     * re-read from storage on each call.
     */
    private var firstOpenTime = -1L
    /**
     * In-memory count behind getLaunchCount and isFirstLaunch; it reads 1 until init or
     * recordLaunch assigns it.
     */
    private var launchCount = 1L
    private var firstInstallVersionCode = -1
    private var firstInstallOsVersion: String? = null

    fun init(context: Context) {
        mPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A first open time of 0 means none was ever stored, which is how a first install is
        // detected.
        val isFirstInstall = getFirstOpenTime() == 0L
        var launchCount = getLong(KEY_LAUNCH_COUNT, 1L)
        if (isFirstInstall) {
            setLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())

            val versionCode = DeviceUtil.getVersionCode(context)
            setFirstInstallVersionCode(versionCode)

            val osVersion = Build.VERSION.RELEASE
            setFirstInstallOsVersion(osVersion)
        } else {
            // On a later start a stored count of 1 or less is raised to 2, so this install no
            // longer reports a first launch.
            if (launchCount <= 1L) {
                launchCount = 2L
                setLaunchCount(launchCount)
            }
        }
        // 预先更新 Count 值
        EzCommercePrefs.launchCount = launchCount

        // pushtest_  随机数2位数
        val hadCreatedPushTestTag = getHadCreatedPushTestTag()
        // The tag is created only once; a drawn 7 is zero-padded by %02d into pushtest_07.
        if (hadCreatedPushTestTag.isEmpty()) {
            val random = Random.Default.nextInt(1, 11)
            val pushTestTag = "pushtest_${String.format(Locale.ENGLISH, "%02d", random)}"
            setHadCreatedPushTestTag(pushTestTag)
        }
    }

    fun getCountry(): String {
        // The device country is only the fallback; a stored country always wins.
        val defaultValue = DeviceUtil.getCountryCodeWithFallback(EzCommerceSdk.context)
        return getString(KEY_COUNTRY, defaultValue)
    }

    fun setCountry(country: String) {
        setString(KEY_COUNTRY, country)
    }

    fun getMoId(): String {
        return getString(KEY_MO_ID, "")
    }

    fun setMoId(moId: String) {
        setString(KEY_MO_ID, moId)
    }

    fun getGaid(): String {
        return getString(KEY_GAID, "")
    }

    fun setGaid(gaId: String) {
        setString(KEY_GAID, gaId)
    }

    fun setAppInstanceId(appInstanceId: String) {
        setString(KEY_APP_INSTANCE_ID, appInstanceId)
    }

    fun setAdId(adId: String) {
        setString(KEY_AD_ID, adId)
    }

    fun getFirstOpenTime(): Long {
        if (firstOpenTime > 0L) {
            return firstOpenTime
        }
        firstOpenTime = getLong(KEY_FIRST_OPEN_TIME, 0L)
        return firstOpenTime
    }

    /**
     * Counts whole 24-hour periods since the first open, starting at 1: 1.5 days elapsed is
     * 129600000 ms, which divides to 1, giving 2; elapsed time is held at no less than zero, so a
     * later clock gives 1.
     */
    fun getDaysSinceFirstOpen(): Int {
        val dayMills = getFirstOpenTime()
        val days = (System.currentTimeMillis() - dayMills).coerceAtLeast(0L)
        return (days / 86400000L).toInt() + 1
    }

    fun getLaunchCount(): Long {
        return launchCount
    }

    private fun setLaunchCount(count: Long) {
        setLong(KEY_LAUNCH_COUNT, count)
    }

    /**
     * Uses the in-memory count, so it reflects what init and recordLaunch set in this process.
     */
    fun isFirstLaunch(): Boolean {
        return getLaunchCount() == 1L
    }

    fun getFirstLaunchFlag(): String {
        return if (isFirstLaunch()) "1" else "0"
    }

    /**
     * A stored zone wins over the system default, which is used only while none is stored.
     */
    fun getTimeZone(): String {
        val timeZoneId = TimeZone.getDefault().id // 使用系统获取时区
        return getString(KEY_TIME_ZONE, timeZoneId)
    }

    fun setTimeZone(timeZone: String) {
        setString(KEY_TIME_ZONE, timeZone)
    }

    /**
     * The first call ever only sets the initialized flag and keeps the stored count, defaulting to
     * 1; every later call adds one, so a stored 4 becomes 5. The result is saved and mirrored into
     * the launchCount field.
     */
    fun recordLaunch() {
        val isInitialized = getBoolean(KEY_LAUNCH_COUNT_INITIALIZED, false)
        val lastCount = if (!isInitialized) {
            setBoolean(KEY_LAUNCH_COUNT_INITIALIZED, true)
            // 不增加，直接取上一次的值，默认从 1 开始
            getLong(KEY_LAUNCH_COUNT, 1L)
        } else {
            val count = getLong(KEY_LAUNCH_COUNT, 1L)
            // +1
            count + 1
        }

        setLaunchCount(lastCount)
        launchCount = lastCount

        LogUtil.info("EzCommerceSdk", "当前启动次数：$lastCount")
    }

    fun getHadCreatedPushTestTag(): String {
        return getString(KEY_HAD_CREATED_PUSH_TEST_TAG, "")
    }

    private fun setHadCreatedPushTestTag(pushTestTag: String) {
        setString(KEY_HAD_CREATED_PUSH_TEST_TAG, pushTestTag)
    }

    /**
     * Reads true until clearFirstLoadRewardVideoAd stores false.
     */
    fun isFirstLoadRewardVideoAd(): Boolean {

        return getBoolean(KEY_FIRST_LOAD_REWARD_VIDEO_AD, true)
    }

    fun clearFirstLoadRewardVideoAd() {
        setBoolean(KEY_FIRST_LOAD_REWARD_VIDEO_AD, false)
    }

    fun getFirstLoadRewardVideoAdEcpm(): String {
        return getString(KEY_FIRST_LOAD_REWARD_VIDEO_AD_ECPM, "")
    }

    fun setFirstLoadRewardVideoAdEcpm(ecpm: String) {
        setString(KEY_FIRST_LOAD_REWARD_VIDEO_AD_ECPM, ecpm)
    }

    /**
     * A version code of 0 means none was recorded, which counts as not updated; otherwise first
     * installed at 10 and now at 12 gives true, and equal codes give false.
     */
    fun isAppUpdated(): Boolean {
        val firstInstallVersionCode = getFirstInstallVersionCode()
        if (firstInstallVersionCode == 0) {
            return false
        }
        val currentVersionCode = DeviceUtil.getVersionCode(EzCommerceSdk.context)
        return currentVersionCode > firstInstallVersionCode
    }

    /**
     * Only a positive stored code is cached, so 0 keeps being re-read.
     */
    fun getFirstInstallVersionCode(): Int {
        if (firstInstallVersionCode > 0) {
            return firstInstallVersionCode
        }
        firstInstallVersionCode = getInt(KEY_FIRST_INSTALL_VERSION_CODE)
        return firstInstallVersionCode
    }

    private fun setFirstInstallVersionCode(firstInstallVersionCode: Int) {
        // setInt takes the value before the key, unlike the other setters.
        setInt(firstInstallVersionCode, KEY_FIRST_INSTALL_VERSION_CODE)
    }

    fun getFirstInstallOsVersion(): String? {
        if (firstInstallOsVersion != null) {
            return firstInstallOsVersion
        }
        // Null until init stores the release string on a first install; only a non-null result
        // stays cached.
        firstInstallOsVersion = mPreference.getString(KEY_FIRST_INSTALL_OS_VERSION, null)
        return firstInstallOsVersion
    }

    private fun setFirstInstallOsVersion(firstInstallOsVersion: String) {
        setString(KEY_FIRST_INSTALL_OS_VERSION, firstInstallOsVersion)
    }

    fun isUploadMemory(): Boolean {
        return getBoolean(KEY_UPLOAD_MEMORY, false)
    }

    fun setUploadMemory() {
        setBoolean(KEY_UPLOAD_MEMORY, true)
    }

    fun isGotAdjustInfo(): Boolean {
        return getBoolean(KEY_GOT_ADJUST_INFO, false)
    }

    fun setGotAdjustInfo() {
        setBoolean(KEY_GOT_ADJUST_INFO, true)
    }

    /**
     * Reads true until clearCreateMoId stores false.
     */
    fun isCreateMoId(): Boolean {
        return getBoolean(KEY_CREATE_MO_ID, true)
    }

    fun clearCreateMoId() {
        setBoolean(KEY_CREATE_MO_ID, false)
    }

    fun getUserLevel(): Int {
        return getInt(KEY_USER_LEVEL)
    }

    fun getFloat(key: String, defaultValue: Float): Float {
        return mPreference.getFloat(key, defaultValue)
    }

    fun setFloat(key: String, value: Float) {
        // Every setter uses apply, so the new value is visible to getters at once while the disk
        // write finishes later.
        mPreference.edit().putFloat(key, value).apply()
    }

    /**
     * Missing keys always read as 0, which callers here treat as unset.
     */
    fun getInt(key: String): Int {
        return mPreference.getInt(key, 0)
    }

    fun setInt(value: Int, key: String) {
        mPreference.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return mPreference.getLong(key, defaultValue)
    }

    fun setLong(key: String, value: Long) {
        mPreference.edit().putLong(key, value).apply()
    }

    /**
     * A stored null also falls back to defValue, so the result is never null.
     */
    fun getString(key: String, defValue: String): String {
        return mPreference.getString(key, defValue) ?: defValue
    }

    fun setString(key: String, value: String) {
        mPreference.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, value: Boolean): Boolean {
        return mPreference.getBoolean(key, value)
    }

    fun setBoolean(key: String, value: Boolean) {
        mPreference.edit().putBoolean(key, value).apply()
    }
}
