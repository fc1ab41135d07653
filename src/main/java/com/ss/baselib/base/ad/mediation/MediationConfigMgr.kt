/*
 * Keeps an on/off table for each ad platform and ad type, filled from a JSON array taken from the
 * network config manager or from built-in defaults chosen by country. init parses the startup
 * string, then parses again each time the config manager's state becomes "state_success". Every
 * parse writes into one shared map and asks for a delayed ad load when an entry is on and its
 * switch value has changed. Callers query by names such as "MAX" and "reward", which
 * getMediationConfig translates to server spellings; unknown pairs get a fresh "off" entry.
 */
package com.ss.baselib.base.ad.mediation

import android.util.ArrayMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ss.baselib.NormalLibSdk
import com.ss.baselib.ad.AdUtil
import com.ss.baselib.base.netConfig.ShotConfigManager
import com.ss.baselib.base.unity.UnityBaseTool
import com.ss.baselib.base.util.LogUtil

object MediationConfigMgr {
    private const val TAG = "MediationConfig"

    /**
     * These are the server-side platform spellings. getMediationConfig puts them into its fallback
     * entries, and loadAd compares against them after lowercasing, which is why "MAX" and "Topon"
     * are matched through .lowercase().
     */
    const val MEDIATION_ADMOB = "admob"
    const val MEDIATION_APPLOVIN = "MAX"
    const val MEDIATION_BIGO = "bigo"
    const val MEDIATION_TOPON = "Topon"

    /**
     * Server-side ad-type spellings. getMediationConfig maps caller names onto these and loadAd
     * maps them back, so "rewards" becomes "reward" again before reaching AdUtil.
     */
    private const val AD_TYPE_OPEN = "open"

    //内部传入的是 reward，但是服务器是 rewards
    private const val AD_TYPE_REWARD = "rewards"
    private const val AD_TYPE_INTER = "inter"
    private const val AD_TYPE_BANNER = "banner"
    private const val AD_TYPE_NATIVE = "native"

    /**
     * Holds the latest entry per lowercased "platform_type" key, such as "max_rewards" or
     * "bigo_inter". Parses only add or replace keys, so an entry missing from a later server JSON
     * keeps its earlier value. parseJson writes this map and getMediationConfig reads it.
     */
    private val mediationCfgMap = ArrayMap<String, MediationConfig>()

    /**
     * The comparison ignores case, so "RU" or "Br" also selects the bigo-country defaults; every
     * other value does not.
     */
    private fun isBigoCountry(): Boolean {
        val country = UnityBaseTool.country()
        return "ru".equals(country, ignoreCase = true) ||
                "br".equals(country, ignoreCase = true)
    }

    /**
     * The getter is re-evaluated on each read, so the country is checked at the moment init or the
     * observer falls back to defaults, not once at startup.
     */
    private val localConfigJson: String
        //本地默认使用工具配置，按国家区分
        get() {
            return if (isBigoCountry()) {
                toolLocalBigoCountryConfigJson
            } else {
                toolLocalOtherConfigJson
            }
        }

    private const val gameLocalBigoCountryConfigJson = """
        [
          {
            "mediation":"admob",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"rewards",
            "switch":"on",
            "lazy_init":"0"
          },
          {
            "mediation":"MAX",
            "ad_type":"inter",
            "switch":"on",
            "lazy_init":"1"
          },
          {
            "mediation":"MAX",
            "ad_type":"banner",
            "switch":"on",
            "lazy_init":"2"
          },
          {
            "mediation":"bigo",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"rewards",
            "switch":"on",
            "lazy_init":"0"
          },
          {
            "mediation":"bigo",
            "ad_type":"inter",
            "switch":"on",
            "lazy_init":"1"
          },
          {
            "mediation":"bigo",
            "ad_type":"banner",
            "switch":"on",
            "lazy_init":"2"
          },
          {
            "mediation":"Topon",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          }
        ]
    """

    private const val gameLocalOtherConfigJson = """
        [
          {
            "mediation":"admob",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"rewards",
            "switch":"on",
            "lazy_init":"0"
          },
          {
            "mediation":"MAX",
            "ad_type":"inter",
            "switch":"on",
            "lazy_init":"1"
          },
          {
            "mediation":"MAX",
            "ad_type":"banner",
            "switch":"on",
            "lazy_init":"2"
          },
          {
            "mediation":"bigo",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          }
        ]
    """

    /**
     * Defaults for the "ru"/"br" case: only the MAX and bigo rewards and inter entries are on, and
     * every other pair, banner included, is off.
     */
    private const val toolLocalBigoCountryConfigJson = """
        [
          {
            "mediation":"admob",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"rewards",
            "switch":"on",
            "lazy_init":"0"
          },
          {
            "mediation":"MAX",
            "ad_type":"inter",
            "switch":"on",
            "lazy_init":"1"
          },
          {
            "mediation":"MAX",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"rewards",
            "switch":"on",
            "lazy_init":"0"
          },
          {
            "mediation":"bigo",
            "ad_type":"inter",
            "switch":"on",
            "lazy_init":"1"
          },
          {
            "mediation":"bigo",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          }
        ]
    """

    /**
     * Defaults for all other countries: only MAX rewards and MAX inter are on, so bigo stays off
     * here.
     */
    private const val toolLocalOtherConfigJson = """
        [
          {
            "mediation":"admob",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"admob",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"MAX",
            "ad_type":"rewards",
            "switch":"on",
            "lazy_init":"0"
          },
          {
            "mediation":"MAX",
            "ad_type":"inter",
            "switch":"on",
            "lazy_init":"1"
          },
          {
            "mediation":"MAX",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"bigo",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"open",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"rewards",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"inter",
            "switch":"off",
            "lazy_init":"-"
          },
          {
            "mediation":"Topon",
            "ad_type":"banner",
            "switch":"off",
            "lazy_init":"-"
          }
        ]
    """

    /**
     * 检测各平台的开机广告是否有开启的
     */
    fun isOpenAdSwitchOn(): Boolean {
        // Each check goes through getMediationConfig, which gives the keys "max_open",
        // "admob_open", "topon_open" and "bigo_open". "TOPON" falls into that method's else
        // branch, which also yields Topon. Both built-in defaults set every open entry to off, so
        // this returns true only after a server JSON turns one on.
        return getMediationConfig("MAX", "open").isSwitchOn
                || getMediationConfig("Admob", "open").isSwitchOn
                || getMediationConfig("TOPON", "open").isSwitchOn
                || getMediationConfig("Bigo", "open").isSwitchOn
    }

    /**
     * 广告配置有更新，请求加载广告
     */
    private fun loadAd(mediationConfig: MediationConfig) {
        // Debug only, because it runs a full Gson toJson on every load request.
        if (NormalLibSdk.debug) {
            LogUtil.i(TAG, "服务器mediation配置 ${Gson().toJson(mediationConfig)} 更新，开始请求广告")
        }
        // Converts the server spelling back to the caller-side name. A null or unrecognised type
        // becomes an empty string, and that empty string is still passed on below.
        val adType = when (mediationConfig.adType?.lowercase()) {
            AD_TYPE_OPEN -> "open"
            AD_TYPE_REWARD -> "reward"
            AD_TYPE_NATIVE -> "native"
            AD_TYPE_BANNER -> "banner"
            AD_TYPE_INTER -> "inter"
            else -> ""
        }
        // Lowercasing the input lets "max", "MAX" and "Max" all map to "MAX". An unknown or null
        // platform becomes an empty string.
        val mediation = when (mediationConfig.mediation?.lowercase()) {
            MEDIATION_ADMOB -> "Admob"
            MEDIATION_BIGO -> "Bigo"
            MEDIATION_TOPON.lowercase() -> "TOPON"
            MEDIATION_APPLOVIN.lowercase() -> "MAX"
            else -> ""
        }

        // A server entry MAX/rewards reaches this call as ("MAX", "reward").
        AdUtil.delayLoad(mediation, adType)
    }

    /**
     * Applies one JSON array to the shared map. isLocal changes only which debug message is
     * logged.
     */
    private fun parseJson(jsonStr: String, isLocal: Boolean) {
        val listType = object : TypeToken<List<MediationConfig>>() {}.type
        // Any Gson exception, such as malformed JSON, is logged and treated as an empty list,
        // which leaves the map as it was.
        val type: List<MediationConfig> = try {
            Gson().fromJson(jsonStr, listType)
        } catch (e: Exception) {
            LogUtil.e(TAG, "解析mediationConfig失败，json = $jsonStr")
            emptyList()
        }
        if (type.isNotEmpty()) {
            type.forEach {
                // Entries without a platform are skipped. An entry with no ad_type is still
                // stored, under a key ending in "_null".
                if (it.mediation != null) {
                    val key = "${it.mediation.lowercase()}_${it.adType?.lowercase()}"
                    // The old value is read before the overwrite so the check below can compare
                    // against it. On the first parse it is null, so every entry reporting
                    // isSwitchOn triggers a load. A later parse with the same switch string for
                    // "max_rewards" loads nothing.
                    val lastSwitch = mediationCfgMap[key]?.switch
                    mediationCfgMap[key] = it

                    //只有新配置打开，且与之前配置不同，重新加载广告
                    if (it.isSwitchOn && it.switch != lastSwitch) {
                        loadAd(it)
                    }
                }
            }
        }


        // Logs the parsed list as received, not the merged map.
        if (NormalLibSdk.debug) {
            if (isLocal) {
                LogUtil.i(TAG, "本地默认 mediationConfig = ${Gson().toJson(type)}")

            } else {
                LogUtil.i(TAG, "最终使用 mediationConfig = ${Gson().toJson(type)}")
            }
        }
    }

    /**
     * Translates the caller names, then looks up the lowercased "<mediation>_<type>" key. For
     * example, ("MAX", "reward") becomes "MAX" and "rewards", giving the key "max_rewards". The
     * input names must match exactly, case included.
     */
    fun getMediationConfig(adPlatform: String, adType: String): MediationConfig {
        // Any unrecognised platform, including wrong case such as "admob", is treated as Topon.
        val mediation = when (adPlatform) {
            "Admob" -> MEDIATION_ADMOB
            "MAX" -> MEDIATION_APPLOVIN
            "Bigo" -> MEDIATION_BIGO
            else -> MEDIATION_TOPON
        }
        // Any unrecognised type, including "Reward", is treated as inter, so a mistyped type
        // returns the inter entry rather than a miss.
        val myAdType = when (adType) {
            "open" -> AD_TYPE_OPEN
            "reward" -> AD_TYPE_REWARD
            "inter" -> AD_TYPE_INTER
            "banner" -> AD_TYPE_BANNER
            "native" -> AD_TYPE_NATIVE
            else -> AD_TYPE_INTER
        }

        var mediationConfig = mediationCfgMap["${mediation.lowercase()}_${myAdType.lowercase()}"]
        if (mediationConfig == null) {
            // The fallback is built fresh on each call and never stored, so later parses still
            // decide the real value. A "native" request always lands here unless a server JSON
            // supplies native entries, because neither built-in default has one.
            mediationConfig = MediationConfig(mediation, myAdType, "off", "0")

            if (NormalLibSdk.debug) {
                LogUtil.e(TAG, "$adPlatform $adType 配置错误，关闭广告 mediationConfig = $mediationConfig")
            }
        }

        return mediationConfig
    }


    /**
     * Same lookup under another name; the result is identical to getMediationConfig.
     */
    fun getMediationConfig2(adPlatform: String, adType: String): MediationConfig = getMediationConfig(adPlatform, adType)

    /**
     * A further alias of getMediationConfig with identical results.
     */
    fun getConfig(adPlatform: String, adType: String): MediationConfig = getMediationConfig(adPlatform, adType)

    /**
     * Until this runs, every lookup returns a fallback. It parses the stored server string, or the
     * country defaults when that string is blank, and then registers an observer with
     * observeForever. Nothing here removes that observer.
     */
    fun init() {
        var jsonStr = ShotConfigManager.getInstance().mediationConfig
        if (jsonStr.isBlank()) {
            jsonStr = localConfigJson
        }
        // The startup parse is logged as local even when the stored server string was used.
        parseJson(jsonStr, isLocal = true)
        //设置网络配置监听器，实时监听网络配置变化
        ShotConfigManager.getInstance().stateLD.observeForever {
            // Only "state_success" causes a new parse; other states leave the table untouched.
            // Because stored switches are compared, applying an unchanged server JSON again
            // requests no new loads.
            if (it == "state_success") {
                jsonStr = ShotConfigManager.getInstance().mediationConfig
                if (jsonStr.isBlank()) {
                    jsonStr = localConfigJson
                    LogUtil.e(TAG, "mediationConfig 为空，使用默认配置 $jsonStr")
                }
                parseJson(jsonStr, false)
            }
        }
    }
}
