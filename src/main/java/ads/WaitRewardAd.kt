/*
 * Waits up to five seconds for the reward ad to become ready, then shows it, or reports a failed
 * close. run polls the "reward" entry of PushInitializer.adLogics, dismisses the loading dialog on
 * success, timeout or exception, and hands the callback either to showAd or to onAdClose(false,
 * 0).
 */
package ads

import android.app.Activity
import app.util.LogUtil
import com.ez.commerce.ad.IAdShowCallback
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class WaitRewardAd(
    private val entrance: String,
    private val dialog: LoadingDialog,
    private val callback: IAdShowCallback?,
    private val activity: Activity,
    private val showExtParams: Map<String, Any>?
) {
    /**
     * Cancellation also ends here: a CancellationException from delay is caught below, while
     * isActive turning false ends the loop and takes the timeout path.
     */
    suspend fun run() {
        try {
            val timeout = 5000 // 最多等待5秒
            val interval = 1000 // 每次检查间隔
            var waited = 0

            // Polls once per second for up to 5000 ms, so the ad is checked at most five times (at
            // 0 through 4000 ms).
            while (coroutineContext.isActive && waited < timeout) {
                LogUtil.info("AdMgr", "[$entrance] 等待激励视频广告 $waited ms")
                val rewardLogic = PushInitializer.adLogics["reward"]
                // A true result from reloadIfNotReady is treated as ready to show; false waits
                // another interval.
                if (rewardLogic != null && rewardLogic.reloadIfNotReady()) {
                    dialog.dismiss()
                    // The map is read again here rather than reusing rewardLogic.
                    val reward = PushInitializer.adLogics["reward"]
                    if (reward != null) {
                        reward.logPrepare()
                        reward.showAd(
                            entrance,
                            callback,
                            null,
                            activity,
                            showExtParams
                        )
                    }
                    // Returning here skips the timeout path, so the callback is left to showAd.
                    return
                }
                delay(interval.toLong())
                waited += interval
            }

            // 超时处理
            LogUtil.error("AdMgr", "[$entrance] 激励视频等待时间超时")
            dialog.dismiss()
            val reward = PushInitializer.adLogics["reward"]
            if (reward != null) {
                // Records the load state at the moment the wait gave up.
                reward.logUnprepare(reward.getLoadState())
            }
            // The caller gets the same onAdClose(false, 0) as on an exception.
            callback?.onAdClose(false, 0)
        } catch (e: Exception) {
            LogUtil.logException("AdMgr", "waitRewardAd error", e)
            dialog.dismiss()
            callback?.onAdClose(false, 0)
        }
    }
}
