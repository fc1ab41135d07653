/*
 * Starts the AppLovin MAX SDK with the configured ad unit ids. In the SDK's init callback it
 * creates one AdLogic per ad type that has a non-blank unit id, then schedules each type's preload
 * as the A/B settings allow. adLogics is the shared registry filled only inside that callback, so
 * showAd, hideAd, canShow and init find nothing until initialize has finished. showAd routes each
 * request through the type's AdLogic: gate check, cached show, a loading-dialog wait for reward
 * ads, or an immediate onAdClose(false, 0). getBannerConfig turns the banner A/B JSON into
 * per-entrance switches.
 */
package ads

import android.app.Activity
import android.content.Context
import android.util.ArrayMap
import android.view.ViewGroup
import abtest.ABTestManager
import adconfig.ABTestReporter
import app.commerce.EzCommercePrefs
import app.device.RecordMgrNew
import app.util.AppStatusManager
import app.util.LogUtil
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object PushInitializer {

    private const val TAG = "AdMgr"
    private const val AD_TYPE_OPEN = "open"
    private const val AD_TYPE_REWARD = "reward"
    private const val AD_TYPE_INTER = "inter"
    private const val AD_TYPE_BANNER = "banner"

    /**
     * Keyed by "open", "reward", "inter" and "banner"; entries are added only by createAdLogic.
     */
    val adLogics = HashMap<String, AdLogic>()
    private val scope = MainScope()
    /**
     * Stays true until the first init() call, so only later init() calls reload the open ad.
     */
    private var coldStart = true

    // region-- SDK功能 --

    internal fun recordFirstRewardRevenue(firstRewardRevenue: Double) {
        // -1 marks "not yet recorded", so only the first revenue is kept and forwarded; for
        // example, 0.02 and then 0.05 leaves 0.02 stored.
        val fc = EzCommercePrefs.getFloat("commerce_key_float_first_reward_ad_revenue", -1f)
        if (fc != -1f) return
        EzCommercePrefs.setFloat("commerce_key_float_first_reward_ad_revenue", firstRewardRevenue.toFloat())
        RecordMgrNew.updateFirstRewardAdRevenue(firstRewardRevenue)
    }

    fun initialize(context: Context) {
        LogUtil.info(TAG, "开始初始化")
        val commerceSdk = EzCommerceSdk
        val sdkKey = commerceSdk.data.appLovinSdkKey
        // Returning here means no AdLogic is ever created, so every later showAd ends in
        // onAdClose(false, 0).
        if (sdkKey.isBlank()) {
            LogUtil.info(TAG, "初始化广告失败，sdkKey 不能为空")
            return
        }
        val builder = AppLovinSdkInitializationConfiguration.builder(sdkKey, context)
            .setMediationProvider("max")
        // Types with an empty unit id are dropped; if all are empty, setAdUnitIds is skipped and
        // no selective list is passed.
        val adUnitIds = listOf(
            "open",
            "reward",
            "inter",
            "banner",
        ).map { commerceSdk.data.getAdUnitId(it) }.filter { it.isNotEmpty() }
        if (adUnitIds.isNotEmpty()) {
            builder.setAdUnitIds(adUnitIds)
            LogUtil.info(TAG, "选择性初始化广告Id：$adUnitIds")
        }
        val configuration = builder.build()
        val settings = AppLovinSdk.getInstance(context).settings
        settings.setUserIdentifier(EzCommercePrefs.getMoId())
        settings.setVerboseLogging(EzCommerceSdk.debug)
        settings.isCreativeDebuggerEnabled = false

        AppLovinSdk.getInstance(context).initialize(configuration) {
            LogUtil.info(TAG, "初始化成功")
            createAdLogic(AD_TYPE_OPEN)
            createAdLogic(AD_TYPE_REWARD)
            createAdLogic(AD_TYPE_INTER)
            createAdLogic(AD_TYPE_BANNER)
            LogUtil.info(TAG, "开始检查预加载广告配置")
            // Each type is checked on its own: open is skipped on first launch, and any type is
            // skipped when its preload is disabled. A delay of 3000 reloads three seconds after
            // the callback, while 0 or less reloads at once.
            adLogics.keys.forEach { key ->
                val adLogic = adLogics[key] ?: return@forEach
                if (key == AD_TYPE_OPEN && EzCommercePrefs.isFirstLaunch()) {
                    LogUtil.info(TAG, "APP首次启动，不预加载开屏广告")
                    return@forEach
                }
                if (!ABTestReporter.isPreloadEnabled(key)) {
                    LogUtil.info(TAG, "广告类型 $key 未开启，不预加载")
                    return@forEach
                }
                val preloadDelayTime = ABTestReporter.getPreloadDelayTime(key)
                // MainScope runs reloadIfNotReady on the main dispatcher.
                scope.launch {
                    LogUtil.info(TAG, "广告类型 $key 预加载延迟 $preloadDelayTime 毫秒")
                    if (preloadDelayTime > 0) delay(preloadDelayTime)
                    LogUtil.info(TAG, "预加载广告 $key")
                    adLogic.reloadIfNotReady()
                }
            }
        }
    }

    fun hideAd(adType: String) {
        val adLogic = adLogics[adType] as? BannerAdLogic
        adLogic?.hideBanner()
    }

    fun showAd(adType: String, entrance: String, callback: IAdShowCallback?, viewGroup: ViewGroup? = null, getCurrentActivity: Activity? = AppStatusManager.getCurrentActivity(), exData: Map<String, Any>? = null) {
        LogUtil.info(TAG, "showAd adType = $adType, entrance = $entrance")
        // This branch is reached when initialize has not finished or when this type had a blank
        // unit id.
        val adLogic = adLogics[adType] ?: run {
            LogUtil.error(TAG, "无广告逻辑 $adType, entrance = $entrance，回调广告关闭")
            callback?.onAdClose(false, 0)
            return
        }
        // triggerAd runs for every request that reaches a logic, including requests that canShow
        // then blocks.
        adLogic.triggerAd(entrance)
        if (!adLogic.canShow(entrance)) {
            LogUtil.error(TAG, "广告已拦截展示$adType, entrance = $entrance，回调广告关闭")
            // A blocked banner request also hides whatever banner is currently shown.
            if (adType == AD_TYPE_BANNER) hideAd(adType)
            callback?.onAdClose(false, 0)
            return
        }
        if (adLogic.isLoaded()) {
            LogUtil.info(TAG, "有广告缓存 $adType, entrance = $entrance")
            adLogic.logPrepare()
            adLogic.showAd(entrance, callback, viewGroup, getCurrentActivity, exData)
        } else if (adType == AD_TYPE_REWARD) {
            adLogic.reloadIfNotReady()
            LogUtil.error(TAG, "无广告缓存 $adType, entrance = $entrance，等待5秒")
            if (getCurrentActivity != null) {
                LogUtil.info(TAG, "[$entrance] 显示loading弹窗 $getCurrentActivity")
                val loadingDialog = LoadingDialog(getCurrentActivity)
                loadingDialog.show()
                // A fresh scope is used per wait, separate from the object's MainScope;
                // SupervisorJob keeps a failing child from cancelling its siblings.
                CoroutineScope(Dispatchers.Main + SupervisorJob()).launch { WaitRewardAd(entrance, loadingDialog, callback, getCurrentActivity, exData).run() }
            } else {
                LogUtil.error(TAG, "waitRewardAd error, activity = " + getCurrentActivity)
                callback?.onAdClose(false, 0)
            }
        } else {
            // The status is reported before reloadIfNotReady so it reflects the state at the failed show.
            adLogic.logUnprepare(adLogic.getLoadState())
            adLogic.reloadIfNotReady()
            LogUtil.error(TAG, "无广告缓存 $adType, entrance = $entrance，回调广告关闭")
            callback?.onAdClose(false, 0)
        }
    }

    /**
     * Works like showAd but takes every argument explicitly, so a null activity is passed through
     * instead of being looked up.
     */
    fun showAdWithParams(adType: String, entrance: String, callback: IAdShowCallback?, viewGroup: ViewGroup?, activity: Activity?, params: Map<String, Any>?) =
        showAd(adType, entrance, callback, viewGroup, activity, params)

    fun init() {
        // The flag is cleared before the open-logic checks, so the first call uses it up even when
        // no open logic exists yet.
        val needTryLoad = coldStart
        coldStart = false
        val adLogic = adLogics[AD_TYPE_OPEN] ?: return
        if (adLogic !is AppOpenAdLogic) return
        // Set on every call that finds an AppOpenAdLogic, not only the first.
        adLogic.coldStart = true
        LogUtil.info(adLogic.getLogTag(), "标记当前为冷启动开屏")
        if (!needTryLoad && ABTestReporter.isPreloadEnabled(AD_TYPE_OPEN)) adLogic.reloadIfNotReady()
    }

    // endregion-- SDK功能 --

    private fun createAdLogic(adType: String) {
        // A repeat call for the same type keeps the existing logic.
        if (adLogics[adType] != null) return
        val adUnitId = EzCommerceSdk.data.getAdUnitId(adType)
        if (adUnitId.isBlank()) return
        val adLogic = when(adType) {
            AD_TYPE_BANNER -> BannerAdLogic(adUnitId)
            AD_TYPE_OPEN -> AppOpenAdLogic(adUnitId)
            AD_TYPE_REWARD -> RewardAdLogic(adUnitId)
            AD_TYPE_INTER -> InterstitialAdLogic(adUnitId)
            else -> null
        } ?: return
        adLogics[adType] = adLogic
    }

    fun showDebugger() {
        val activity = AppStatusManager.getCurrentActivity() ?: return kotlin.run { LogUtil.error(TAG, "showAdDebugger error, activity is null") }
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * Checks only whether an ad is loaded; the logic's per-entrance canShow gate is not consulted.
     */
    fun canShow(adType: String): Boolean {
        val logic = adLogics[adType] ?: return false
        return logic.isLoaded()
    }

    data class BannerSwitchConfig(
        val entrance: String,
        val switchOn: Boolean,
     )
    data class BannerConfig(
        val showSwitchMap: Map<String, BannerSwitchConfig>,
        val refreshCdSecond: Int,
        val needLoadAd: Boolean
    ) {
        fun isEntranceSwitchOn(entrance: String): Boolean {
            // An entrance missing from the map counts as off.
            return showSwitchMap[entrance]?.switchOn == true
        }
    }

    /**
     * 获取Banner广告配置
     */
    suspend fun getBannerConfig(): BannerConfig {
        val configs = ABTestManager.getBannerConfig()
        val showSwitchMap = ArrayMap<String, BannerSwitchConfig>()
        var needLoadAd = false
        // Each entry carries "entrance" and "switch"; only "1" turns it on. A later entry for the
        // same entrance overwrites an earlier one, but needLoadAd stays true once any entry was
        // on.
        val switchConfigs = configs.optJSONArray("bannerswitch")
        switchConfigs?.apply {
            repeat(length()) {
                val config = optJSONObject(it) ?: return@repeat
                val entrance = config.optString("entrance") ?: return@repeat
                val switchOn = config.optString("switch") == "1"
                showSwitchMap[entrance] = BannerSwitchConfig(entrance, switchOn)
                if (switchOn) {
                    needLoadAd = true
                }
            }
        }
        // Falls back to 15 when "bannerrefresh" or its "refreshCD" key is absent.
        val bannerRefreshCd = configs.optJSONObject("bannerrefresh")?.optInt("refreshCD", 15) ?: 15
        val result = BannerConfig(showSwitchMap, bannerRefreshCd, needLoadAd)
        LogUtil.info(TAG, "switchConfigs = $switchConfigs, 成功解析 ${showSwitchMap.size} 条, bannerRefreshCd = $bannerRefreshCd")
        return result
    }

}
