/*
 * Runs an asynchronous task over and over until it reports success or the retry intervals run out.
 * start resets the round counter and calls poll. poll passes onPoll the 1-based round number and a
 * result callback. On failure, the callback moves index forward and posts poll again on the
 * main-looper Handler, after the interval stored at the old index. onFinish gets true on the first
 * success, or false once index reaches the list size. The running flag blocks a second start while
 * a run is in progress.
 */
package app.config

import android.os.Handler
import android.os.Looper
import android.util.Log

class PollingHelper(
    private val intervals: List<Long>,
    private val onPoll: (Int, (Boolean) -> Unit) -> Unit,
    private val onFinish: (Boolean) -> Unit
) {

    private var index = 0
    private var running = false
    /**
     * Retried polls are posted here, so from the second round on, poll runs on the main thread.
     * The first round runs on whichever thread calls start.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun poll() {
        // With an empty list, start reports false at once and never calls onPoll.
        if (index >= intervals.size) {
            Log.d("PollingHelper", "轮询结束, task failed")
            onFinish.invoke(false)
            running = false
            return
        }
        // The delay is read before index is incremented, so a failure in round 1 waits
        // intervals[0] (5000 ms in the factory list) before round 2.
        val delay = intervals[index]
        Log.d("PollingHelper", "task start 第${index + 1}轮")
        onPoll.invoke(index + 1, object : (Boolean) -> Unit {
            override fun invoke(success: Boolean) {
                if (success) {
                    Log.d("PollingHelper", "task succeed，停止轮询")
                    onFinish.invoke(success)
                    running = false
                } else {
                    index++
                    if (index < intervals.size) {
                        Log.d("PollingHelper", "task failed 间隔：$delay" + "毫秒后执行下一轮")
                    }
                    // After the last round fails, this still posts one more poll, which lands in
                    // the failure branch above. With the factory list, that last delay is 0.
                    handler.postDelayed({ poll() }, delay)
                }
            }
        })
    }

    fun start() {
        if (running) {
            Log.d("PollingHelper", "轮询已在进行中，跳过本次启动")
            return
        }
        Log.d("PollingHelper", "轮询开始")
        running = true
        // Resetting here makes a finished helper start again from round 1.
        index = 0
        poll()
    }

    object Factory {
        /**
         * Ten intervals give ten rounds. The waits before round 10 add up to 375000 ms:
         * 5000+10000+20000+40000 plus five times 60000.
         */
        fun create(
            onPoll: (Int, (Boolean) -> Unit) -> Unit,
            onFinish: (Boolean) -> Unit
        ): PollingHelper {
            // 每轮失败后的等待间隔（毫秒），最长60秒
            val intervals = listOf<Long>(
                5000L,
                10000,
                20000,
                40000,
                60000,
                60000,
                60000,
                60000,
                60000,
                0
            )
            return PollingHelper(intervals, onPoll, onFinish)
        }
    }
}
