/*
 * Binds the shared AdLogic flow to a MAX app-open ad created from the SDK's application context,
 * so no activity is needed to load. A coldStart flag, true at construction and refreshed from the
 * show bundle, decides whether a finished load sends message 121 through BridgeManager. The first
 * display of a cold-start ad clears the flag, so later loads skip the message.
 */
package ads

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import app.util.LogUtil
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager

class AppOpenAdLogic(adId: String) : AdLogic("open", adId) {

    private var appOpenAd: MaxAppOpenAd? = null
    var lastShowTime = 0L
        private set

    // 是否为冷启动开屏
    var coldStart = true

    init {
        setEntrance("entrance_default_open")
    }

    override fun getMediaType(): String = "mobpub_media_open"

    override fun loadAd() {
        appOpenAd?.loadAd()
    }

    override fun createAd() {
        if (appOpenAd == null) {
            appOpenAd = MaxAppOpenAd(getAdId(), EzCommerceSdk.context).also {
                it.setListener(this)
                it.setRevenueListener(this)
            }
        }
    }

    override fun isLoaded(): Boolean {
        return appOpenAd?.isReady == true
    }

    override fun isAdCreated(): Boolean = appOpenAd != null

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        vg: ViewGroup?,
        tag: Activity?,
        bundle: Map<String, Any>?
    ) {
        super.showAd(entrance, callback, vg, tag, bundle)
        // Only a Boolean true under key_bool_is_cold_open counts; a missing bundle, an absent key
        // or any other type gives false.
        coldStart =
            (bundle?.get("key_bool_is_cold_open") as? Boolean) == true
        LogUtil.info(
            getLogTag(), "当前为冷启动开屏: $coldStart"
        )
        if (isLoaded()) {
            LogUtil.info(getLogTag(), "调用广告展示接口")
            markShowStart()
            appOpenAd?.showAd()
        }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        super.onAdDisplayed(maxAd)
        // The display time is recorded only for warm shows; a cold show instead ends cold-start
        // mode.
        if (!coldStart) {
            lastShowTime = SystemClock.elapsedRealtime()
        } else {
            coldStart = false
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        LogUtil.info(getLogTag(), "开屏广告加载完毕，是否需要通知Unity: $coldStart")
        if (coldStart) {
            BridgeManager.sendMessageToUnity("121")
        }
    }
}
