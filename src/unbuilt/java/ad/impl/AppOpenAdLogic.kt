/*
 * Drives a MAX app-open ad on top of AdLogic, creating it with the SDK context rather than an
 * activity and tracking whether the current display is a cold-start one. showAd reads the
 * cold-start flag before showing. onAdLoaded messages Unity while that flag is set, and
 * onAdDisplayed clears it after the cold-start display.
 */
package ad.impl

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import app.consent.LogUtil
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAppOpenAd
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager

class AppOpenAdLogic(adId: String) : AdLogic("open", adId) {

    private var appOpenAd: MaxAppOpenAd? = null
    private var displayStartTime: Long = 0L
    /**
     * Starts true, so loads before the first showAd message Unity.
     */
    private var coldStart = true

    init {
        mEntrance = "entrance_default_open"
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        placementParams: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, placementParams)

        // Only a Boolean true under "key_bool_is_cold_open" counts; a missing key, null params or
        // a value of another type give false.
        coldStart = (placementParams?.get("key_bool_is_cold_open")) as? Boolean == true
        LogUtil.info(TAG, "当前为冷启动开屏: $coldStart")
        if (isLoaded()) {
            LogUtil.info(TAG, "调用广告展示接口")
            markShowStart()
            appOpenAd?.showAd()
        }
    }

    override fun isAdCreated() = appOpenAd != null

    override fun createAd() {
        if (appOpenAd == null) {
            if (appOpenAd == null) {
                appOpenAd = MaxAppOpenAd(adId, EzCommerceSdk.getContext()).also {
                    it.setListener(this)
                    it.setRevenueListener(this)
                }
            }
        }
    }

    override fun mediaType(): String = "mobpub_media_open"
    override fun loadAd() { appOpenAd?.loadAd() }
    /**
     * Readiness comes from the SDK object, not from the isAdLoaded flag.
     */
    override fun isLoaded(): Boolean = appOpenAd?.isReady == true

    override fun onAdDisplayed(maxAd: MaxAd) {
        super.onAdDisplayed(maxAd)
        if (!coldStart) {
            displayStartTime = SystemClock.elapsedRealtime()
        } else {
            coldStart = false
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        LogUtil.info(TAG,"开屏广告加载完毕，是否需要通知Unity: $coldStart")
        if (coldStart) BridgeManager.sendMessageToUnity("121")
    }
}
