/*
 * A singleton that starts the AppLovin SDK with MAX mediation and routes ad requests by type. Once
 * the SDK reports success, it builds one AdLogic each for "reward", "inter" and "banner" in a
 * shared map. showAd looks up that map and shows a ready ad at once. For rewarded ads only, it
 * instead waits up to five seconds behind a loading dialog. Other types report a close with false.
 * init must run first: until onSdkInitialized fires the map is empty, so showAd calls back false,
 * and preloadAds only records that a preload is pending.
 */
package ad

import android.content.Context
import android.view.ViewGroup
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.AdCloseCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tb.ActivityHolder
import tb.Logger
import u9.AdConfig

object AdManager {

    private var initialized = false
    /**
     * Set by preloadAds when it runs before initialization; onSdkInitialized reads it to preload
     * once the logics exist.
     */
    private var preloadWhenInit = false
    private val adLogicMap = hashMapOf<String, AdLogic>()

    /**
     * Returns the live map itself, so callers see and can change the same entries AdManager uses.
     */
    fun getAdLogicMap(): HashMap<String, AdLogic> {
        return adLogicMap
    }

    fun init(context: Context) {
        Logger.info("AdMgr", "开始初始化")
        // 初始化 AppLovin SDK
        val appKey = EzCommerceSdk.data?.appKey ?: return
        val initializationConfiguration =
            AppLovinSdkInitializationConfiguration.builder(appKey, context)
                .setMediationProvider("max")
                .build()
        AppLovinSdk.getInstance(context).settings.userIdentifier = AdConfig.userId()
        AppLovinSdk.getInstance(context).initialize(initializationConfiguration, this::onSdkInitialized)
    }

    /**
     * SDK completion callback; the config is unused, and logics are created only here, in the
     * order reward, inter, banner.
     */
    fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        initialized = true
        Logger.info("AdMgr", "初始化成功 preloadWhenInit = " + preloadWhenInit)
        createAdLogic("reward")
        createAdLogic("inter")
        createAdLogic("banner")
        if (preloadWhenInit) {
            preloadAds()
        }
    }

    /**
     * Idempotent per type: an existing entry is kept. A null or blank unit id or an unknown type
     * leaves no entry, so showAd for that type calls back false at once.
     */
    fun createAdLogic(adType: String) {
        if (adLogicMap[adType] != null) {
            return
        }
        val adId = EzCommerceSdk.data?.adUnitIdFor(adType) ?: return
        if (adId.isBlank()) return
        val adLogic = when (adType) {
            "inter" -> {
                InterstitialAdLogic(adId)
            }
            "reward" -> {
                RewardedAdLogic(adId)
            }
            "banner" -> {
                BannerAd(adId)
            }
            else -> {
                null
            }
        } ?: return
        adLogicMap[adType] = adLogic
    }

    /**
     * 门面API，展示广告
     * @param adType 广告类型
     * @param entrance 广告入口
     * @param callback 结果回调
     * @param adContainer Banner广告的容器
     */
    fun showAd(adType: String, entrance: String, callback: AdCloseCallback?, adContainer: ViewGroup?) {
        Logger.info("AdMgr", "showAd adType = $adType, entrance = $entrance")
        val adLogic = adLogicMap[adType]
        if (adLogic == null) {
            Logger.warn("AdMgr", "无广告逻辑 $adType, entrance = $entrance，回调广告关闭")
            callback?.onAdClose(false, 0)
            return
        }

        // The state code is captured before checkReadyOrRequest, so the non-reward failure report
        // carries the state from before this attempt.
        adLogic.reportTrigger()
        val stateCode = adLogic.getStateCode()
        val hasRequest = adLogic.checkReadyOrRequest()

        if (hasRequest) {
            Logger.info("AdMgr", "有广告缓存 $adType, entrance = $entrance")
            adLogic.reportPrepare()
            // Shown on the current top activity, which may be null here; only the rewarded wait
            // path checks for that.
            adLogic.show(entrance, callback, adContainer, ActivityHolder.topActivity())
        } else {
            if (adType == "reward") {
                Logger.warn("AdMgr", "无广告缓存 $adType, entrance = $entrance，等待5秒")
                val currentActivity = ActivityHolder.topActivity()
                if (currentActivity == null) {
                    Logger.warn("AdMgr", "waitRewardAd error, activity = $currentActivity")
                    callback?.onAdClose(false, 0)
                } else {
                    Logger.info("AdMgr", "[$entrance] 显示loading弹窗 $currentActivity")
                    val loadingDialog = LoadingDialog(currentActivity)
                    loadingDialog.show()

                    // Runs on the main dispatcher because it dismisses the dialog and shows the
                    // ad.
                    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
                    scope.launch {
                        try {
                            var totalTime = 0L
                            val maxTime = 5 * 1000
                            // The ad is checked at 0, 1000, 2000, 3000 and 4000 ms; after the
                            // fifth delay totalTime is 5000, so the loop ends and the timeout path
                            // runs about five seconds in.
                            while (isActive && totalTime < maxTime) {
                                Logger.info("AdMgr", "[$entrance] 等待激励视频广告 $totalTime ms")
                                // Each check re-reads the map entry rather than using the captured
                                // adLogic.
                                if (adLogicMap["reward"]?.checkReadyOrRequest() == true) {
                                    loadingDialog.dismiss()
                                    adLogicMap["reward"]?.apply {
                                        reportPrepare()
                                        show(entrance, callback, null, currentActivity)
                                    }
                                    return@launch
                                }
                                delay(1000L)
                                totalTime += 1000L
                            }
                            Logger.warn("AdMgr", "[$entrance] 激励视频等待时间超时")
                            loadingDialog.dismiss()
                            adLogicMap["reward"]?.let { it.reportUnprepare(it.getStateCode()) }
                            callback?.onAdClose(false, 0)
                        } catch (e: Exception) {
                            Logger.error("AdMgr", "waitRewardAd error", e)
                            loadingDialog.dismiss()
                            callback?.onAdClose(false, 0)
                        }
                    }
                }
            } else {
                Logger.warn("AdMgr", "无广告缓存 $adType, entrance = $entrance，回调广告关闭")
                adLogic.reportUnprepare(stateCode)
                callback?.onAdClose(false, 0)
            }
        }
    }

    /**
     * 移除Banner广告
     */
    fun hideBanner() {
        val logic = adLogicMap["banner"]
        // No-op when no banner logic was created.
        if (logic is BannerAd) {
            logic.detachBanner()
        }
    }

    /**
     * 预加载广告
     */
    fun preloadAds() {
        if (!initialized) {
            preloadWhenInit = true
            Logger.warn("AdMgr", "还没初始化成功，等待初始化成功后再加载广告")
            return
        }
        Logger.info("AdMgr", "开始预加载广告")
        // Each existing logic gets one checkReadyOrRequest call; types whose creation was skipped
        // are not in the map.
        adLogicMap.keys.forEach {
            adLogicMap[it]?.apply {
                Logger.info("AdMgr", "预加载广告 $it")
                checkReadyOrRequest()
            }
        }
    }

    /**
     * 显示Debugger
     */
    fun showAdDebugger() {
        val currentActivity = ActivityHolder.topActivity()
        if (currentActivity == null) {
            Logger.warn("AdMgr", "showAdDebugger error, activity is null")
            return
        }
        AppLovinSdk.getInstance(currentActivity).showMediationDebugger()
    }

}
