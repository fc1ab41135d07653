/*
 * Parses the ad_config JSON array into per-ad-type settings and answers preload-switch and delay
 * lookups from one shared ConcurrentHashMap. setAdConfig parses on Dispatchers.Default, then back
 * on the main scope merges the result into configs and drops keys missing from the new set. The
 * getters read configs directly and return false or 0 for an unknown type, which includes any call
 * made before the first parse finishes.
 */
package adconfig

import app.adconfig.AdConfig
import app.util.LogUtil
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 广告配置管理器
 * 核心功能：从广告配置json中解析目标广告的预加载、展示时间配置
 * 配置数组名称为ad_config
 *
 */
object ABTestReporter {

    private const val TAG = "AdConfigManager"
    private const val AD_TYPE_KEY = "adType"
    private const val PRELOAD_SWITCH_KEY = "preloadSwitch"
    private const val PRELOAD_DELAY_TIME_MILLISECOND_KEY = "preloadDelayTimeMilliSecond"
    private const val SHOW_DELAY_TIME_MILLISECOND_KEY = "showDelayTimeMilliSecond"

    /**
     * Keyed by adType; its contents are replaced only when a parse yields at least one entry.
     */
    private val configs: ConcurrentHashMap<String, AdConfig> = ConcurrentHashMap()

    private val scope = MainScope()

    val configMap: ConcurrentHashMap<String, AdConfig>
        get() = configs

    /**
     * 加载并解析广告配置数据
     * @param root json对象
     */
    fun setAdConfig(root: JSONObject) {
        scope.launch {
            // Parsing runs in the Dispatchers.Default context. The swap into configs happens after
            // withContext returns to the main scope.
            val adConfigs = withContext(Dispatchers.Default) {
                val configMap = HashMap<String, AdConfig>()
                try {
                    // 获取广告数组
                    val adConfigList = root.optJSONArray("ad_config") ?: run {
                        LogUtil.warn(TAG,"loadConfig: 没有ad_config数组")
                        // A missing or non-array ad_config gives an empty map, which leaves the
                        // existing configs unchanged because of the size check below.
                        return@withContext configMap
                    }

                    // Elements that are not JSON objects are skipped.
                    for (i in 0 until adConfigList.length()) {
                        // 获取json对象
                        val adConfigItem = adConfigList.optJSONObject(i) ?: continue

                        val adType = adConfigItem.optString(AD_TYPE_KEY)
                        // Missing or unparsable numeric fields fall back to 0 through org.json's
                        // opt defaults.
                        val preloadSwitch = adConfigItem.optInt(PRELOAD_SWITCH_KEY)
                        val preloadDelayTimeMilliSecond = adConfigItem.optLong(PRELOAD_DELAY_TIME_MILLISECOND_KEY)
                        val showDelayTimeMilliSecond = adConfigItem.optLong(SHOW_DELAY_TIME_MILLISECOND_KEY)

                        val adConfig = AdConfig(
                            adType, preloadSwitch, preloadDelayTimeMilliSecond, showDelayTimeMilliSecond
                        )
                        LogUtil.debug(TAG,"loadConfig: 添加广告配置 $adConfig")

                        // For duplicate adType values the later item wins: two "splash" items
                        // leave only the second.
                        configMap[adConfig.adType] = adConfig
                    }

                } catch (e: Exception) {
                    // An exception part-way keeps the entries already parsed, and those are still
                    // applied below.
                    LogUtil.logException(TAG, "loadConfig: 解析广告配置异常", e)
                }
                return@withContext configMap
            }
            // An empty result keeps the previous configs instead of clearing them.
            if (adConfigs.size > 0) {
                configs.putAll(adConfigs)
                // Old keys {a,b} and new keys {b,c}: putAll gives {a,b,c} with b updated, then
                // retainAll leaves {b,c}.
                configs.keys.retainAll(adConfigs.keys)
            }
            LogUtil.debug(TAG, "loadConfig: 解析完成，广告配置数量 = ${adConfigs.size}")
        }
    }

    /**
     * 根据广告类型判断广告是否开启预加载
     *
     * @param adType     广告类型
     * @return 标识是否开启
     */
    fun isPreloadEnabled(adType: String): Boolean {
        val adConfig = configs[adType]
        if (adConfig != null) {
            // Only the value 1 enables preloading; 0, 2 or a negative value disables it.
            return adConfig.preloadSwitch == 1
        }
        return false
    }

    /**
     * 根据广告类型获取预加载时机
     *
     * @param adType     广告类型
     * @return 预加载延迟时间（毫秒），无配置时为0
     */
    fun getPreloadDelayTime(adType: String): Long {
        val adConfig = configs[adType]
        if (adConfig != null) {
            return adConfig.preloadDelayTimeMilliSecond
        }
        return 0
    }

    /**
     * 根据广告类型获取展示时机
     *
     * @param adType     广告类型
     * @return 展示延迟时间（毫秒），无配置时为0
     */
    fun getShowDelayTime(adType: String): Long {
        val adConfig = configs[adType]
        if (adConfig != null) {
            return adConfig.showDelayTimeMilliSecond
        }
        return 0
    }

}
