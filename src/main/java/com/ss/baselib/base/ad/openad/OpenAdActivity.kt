/*
 * Activity that shows one splash ad full screen inside fl_ad_container and closes itself when the
 * ad ends. show starts it with the entrance and platform name as extras. onCreate reads them back
 * and sends the "TOPON" platform to TopOnAdUtil and any other value to BigoAdUtil.
 */
package com.ss.baselib.base.ad.openad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.ss.baselib.R
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.ad.topon.TopOnAdUtil
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.util.LogUtil

/**
 * Full-screen host of the Bigo and TopOn splash (app-open) ads, which show inside a container.
 * It finishes when the ad closes or fails; Bigo's result goes to OpenAdManager here (TopOn's tool
 * reports its own).
 */
class OpenAdActivity : Activity() {

    companion object {
        private const val TAG = "OpenAdActivity"
        private const val KEY_ENTRANCE = "key_entrance"
        private const val KEY_AD_PLATFORM = "key_ad_platform"

        @JvmStatic
        fun show(activity: Activity?, entrance: String, adPlatform: String) {
            // With no host activity nothing can be started, so the request is only logged and
            // dropped, and no listener is told.
            if (activity == null) {
                LogUtil.e(TAG, "show error: activity is null")
                return
            }
            val intent = Intent(activity, OpenAdActivity::class.java)
            intent.putExtra(KEY_ENTRANCE, entrance)
            intent.putExtra(KEY_AD_PLATFORM, adPlatform)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bigo_open)
        // A missing entrance extra falls back to COLD_START; a missing platform stays null and so
        // takes the Bigo branch.
        val entrance = intent.getStringExtra(KEY_ENTRANCE) ?: OpenAdManager.COLD_START
        val adPlatform = intent.getStringExtra(KEY_AD_PLATFORM)
        val container = findViewById<ViewGroup>(R.id.fl_ad_container)
        LogUtil.i(TAG, "show $adPlatform open ad, entrance = $entrance")
        if (adPlatform == "TOPON") {
            // TopOn's shown flag and reward count are ignored here; the activity only finishes.
            TopOnAdUtil.showAd("open", entrance, RewardAdCloseListener { _, _ -> finish() }, this, container)
        } else {
            BigoAdUtil.showAd("open", entrance, RewardAdCloseListener { isAdShow, _ ->
                if (isAdShow) {
                    OpenAdManager.INSTANCE.closeOpenAd("applovin_bigo_open")
                } else {
                    OpenAdManager.INSTANCE.showOpenAdResult("applovin_bigo_open", false)
                }
                finish()
            }, this, container)
        }
    }
}
