/*
 * Polls about once a second for a ready interstitial while the caller waits, using the optional
 * loading dialog created by AdUtil.interAdDelayLoading. Each tick first asks the callback whether
 * the ad is still wanted, then tries AdMob and then the platform MediationRegistry currently
 * selects. A successful show cancels the timer and dismisses the dialog. If time runs out with
 * nothing shown, onFinish dismisses the dialog and reports adClose(false, 0).
 */
package com.ss.baselib.ad

import android.app.Activity
import android.os.CountDownTimer
import com.ss.baselib.ad.admob.AdMobAdUtil
import com.ss.baselib.base.ad.applovin.ApplovinAdUtil
import com.ss.baselib.ad.bigo.BigoAdUtil
import com.ss.baselib.base.ad.common.adListener.RewardAdCloseListener
import com.ss.baselib.base.ad.common.interf.IShowAdCallback
import com.ss.baselib.base.ad.mediation.MediationRegistry
import com.ss.baselib.ad.topon.TopOnAdUtil
import com.ss.baselib.base.util.DialogUtil
import com.ss.baselib.base.util.LogUtil
import com.ss.baselib.base.widget.dialog.LoadingDialog

/**
 * 插屏广告等待的超时倒计时
 */
internal class InterAdCountDownTimer(
    private val entrance: String,
    private val adCallback: IShowAdCallback,
    private val loadingDialog: LoadingDialog?,
    private val activity: Activity,
    private val listener: RewardAdCloseListener?,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000L) {
    /**
     * Set on the first tick that shows an ad. onFinish checks it to decide whether to report
     * adClose.
     */
    var showSuccess: Boolean = false


    /**
     * CountDownTimer does not call this after cancel(), so it runs only when the full wait has
     * passed.
     */
    override fun onFinish() {
        LogUtil.e("UnityTool", "[$entrance]wait inter ad timeout!")
        if (null != loadingDialog && loadingDialog.isShowing) {
            if (DialogUtil.isShouldShow(activity)) {
                loadingDialog.dismiss()
            }
        }
        if (!showSuccess) {
            if (listener != null) {
                listener.adClose(false, 0)
            }
        }
    }

    /**
     * The platform is selected again on every tick, so a change in MediationRegistry's choice
     * during the wait is picked up.
     */
    override fun onTick(millisUntilFinished: Long) {
        LogUtil.i("UnityTool", "[$entrance]wait for inter ad...")
        val shouldShowAd = adCallback.shouldShowAd()
        if (!shouldShowAd) { //不展示广告
            // Ends the wait when the callback no longer wants the ad. No adClose is sent from
            // here, because cancelling also suppresses onFinish.
            this.cancel()
            if (null != loadingDialog && loadingDialog.isShowing) {
                if (DialogUtil.isShouldShow(activity)) {
                    loadingDialog.dismiss()
                }
            }
            return
        }

        //判断是否存在可用的ADMOB
        if (AdMobAdUtil.isAdReady("inter")) {
            // AdMob's interstitial show takes no activity, while the Bigo and TopOn branches below
            // pass the timer's activity.
            AdMobAdUtil.showAd("inter", entrance, listener)
            showSuccess = true
        } else {
            val second = MediationRegistry.selectAdPlatform("inter").second
            if ("MAX" == second) {
                if (ApplovinAdUtil.isAdReady("inter")) {
                    ApplovinAdUtil.showAd("inter", entrance, listener)
                    showSuccess = true
                }
            } else if ("Bigo" == second) {
                if (BigoAdUtil.isAdReady("inter")) {
                    BigoAdUtil.showAd("inter", entrance, listener, activity)
                    showSuccess = true
                }
            } else if ("TOPON" == second) {
                if (TopOnAdUtil.isAdReady("inter")) {
                    TopOnAdUtil.showAd("inter", entrance, listener, activity)
                    showSuccess = true
                }
            }
        }

        // Stops further ticks so the same ad is not shown twice, and removes the dialog that was
        // covering the wait.
        if (this.showSuccess) {
            this.cancel()
            if (null != loadingDialog && loadingDialog.isShowing) {
                if (DialogUtil.isShouldShow(activity)) {
                    loadingDialog.dismiss()
                }
            }
        }
    }
}
