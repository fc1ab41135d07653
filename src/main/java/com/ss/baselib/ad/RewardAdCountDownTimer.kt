/*
 * Polls about once a second for a ready rewarded ad during the wait started by
 * AdUtil.rewardAdDelayLoading, with an optional loading dialog. Each tick checks whether the
 * callback still wants the ad, then tries AdMob and then the platform MediationRegistry selects at
 * that moment. The first successful show cancels the timer and dismisses the dialog. When the
 * timer runs out with nothing shown, onFinish dismisses the dialog and sends adClose(false, 0).
 * For example, a wait of 5000 ms gives about five tries.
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
 * description 广告等待的超时倒计时
 */
internal class RewardAdCountDownTimer(
    private val entrance: String,
    private val adCallback: IShowAdCallback,
    private val loadingDialog: LoadingDialog?,
    private val activity: Activity,
    private val listener: RewardAdCloseListener?,
    millisInFuture: Long
) : CountDownTimer(millisInFuture, 1000L) {

    /**
     * Becomes true once a tick has shown an ad. It stops onFinish from reporting a failed close.
     */
    var showSuccess: Boolean = false


    /**
     * This is reached only when the timer was not cancelled, meaning the callback kept wanting the
     * ad and no tick managed to show one.
     */
    override fun onFinish() {
        LogUtil.e("UnityTool", "[$entrance]wait for reward ad timeout")
        if (loadingDialog != null && loadingDialog.isShowing) {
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
     * Each tick runs the same sequence: the callback check, then AdMob, then the currently
     * selected platform.
     */
    override fun onTick(millisUntilFinished: Long) {
        LogUtil.i("UnityTool", "[$entrance]wait for reward ad...")
        val shouldShowAd = adCallback.shouldShowAd()
        if (!shouldShowAd) { //不展示广告
            // Cancelling here ends the wait without calling the listener, since onFinish will not
            // run after cancel().
            this.cancel()
            if (loadingDialog != null && loadingDialog.isShowing) {
                if (DialogUtil.isShouldShow(activity)) {
                    loadingDialog.dismiss()
                }
            }
            return
        }

        //判断是否存在可用的ADMOB
        if (AdMobAdUtil.isAdReady("reward")) {
            // Unlike the interstitial timer, the AdMob rewarded show is given the activity.
            AdMobAdUtil.showAd("reward", entrance, listener, activity)
            showSuccess = true
        } else {
            // MAX uses showAdOnActivity with the stored activity, while AdUtil's immediate MAX
            // path calls showAd without one.
            val second = MediationRegistry.selectAdPlatform("reward").second
            if ("MAX" == second) {
                if (ApplovinAdUtil.isAdReady("reward")) {
                    ApplovinAdUtil.showAdOnActivity(
                        "reward",
                        entrance,
                        listener,
                        activity
                    )
                    showSuccess = true
                }
            } else if ("Bigo" == second) {
                if (BigoAdUtil.isAdReady("reward")) {
                    BigoAdUtil.showAd(
                        "reward",
                        entrance,
                        listener,
                        activity
                    )
                    showSuccess = true
                }
            } else if ("TOPON" == second) {
                if (TopOnAdUtil.isAdReady("reward")) {
                    TopOnAdUtil.showAd("reward", entrance, listener, activity)
                    showSuccess = true
                }
            }
        }

        // A successful show cancels the remaining ticks and dismisses the dialog, if it is still
        // showing and the activity allows it.
        if (this.showSuccess) {
            this.cancel()
            if (loadingDialog != null && loadingDialog.isShowing) {
                if (DialogUtil.isShouldShow(activity)) {
                    loadingDialog.dismiss()
                }
            }
        }
    }
}
