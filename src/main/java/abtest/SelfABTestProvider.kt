/*
 * Serves experiment values from the app's shared config, turning the stored string into the type
 * of the caller's default. Synchronous reads, the CACHE strategy and FAST with a configured key
 * answer at once. Other ASYNC and FAST requests are queued until the config listener reports a
 * parse or a main-thread timer expires, and then every queued task is resolved against the current
 * config. A 20-second soft timer restarts on each enqueue, while a 60-second hard timer starts
 * only when the queue was empty, so a steady stream of requests cannot hold answers back past a
 * minute. applyConfig must run first to register the listener.
 */
package abtest

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.ConfigManager
import app.util.LogUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class SelfABTestProvider : BaseABTestProvider(), ConfigManager.ConfigListener {
    /**
     * A queued request whose callback already maps a null result back to the caller's default, so
     * drainQueue can pass getCachedValue's result straight in.
     */
    private data class PendingTask(
        val key: String,
        val defaultValue: Any?,
        val callback: (Any?) -> Unit
    )

    /**
     * Requesting threads add to this queue and flushing threads poll it; the concurrent queue lets
     * both happen without a lock.
     */
    private val pendingQueue: ConcurrentLinkedQueue<PendingTask> by lazy { ConcurrentLinkedQueue() }
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Runnables kept so they can be removed from mainHandler; null means no timer of that kind is
     * posted.
     */
    private var softTimeoutTask: Runnable? = null
    private var hardTimeoutTask: Runnable? = null
    /**
     * Set while a flush runs, so a second trigger returns without draining; the running loop still
     * handles anything added meanwhile because it polls until the queue is empty.
     */
    private val flushing = AtomicBoolean(false)
    override val platformName: String = "SelfABTestProvider"
    private val enabled get() = isEnabled()
    private val LOG_TAG get() = logTag

    override fun prepare() {

    }

    /**
     * Called by ConfigManager after applyConfig registers this listener; fromTimeout false cancels
     * both timers before draining.
     */
    override fun onConfigParsed() {
        if (enabled) {
            LogUtil.info(LOG_TAG, "onConfigUpdated flush queue")
        }
        flushQueue(fromTimeout = false)
    }

    override val isInitialized: Boolean get() = _isInitialized

    /**
     * Converts by the runtime type of defaultValue: a String default takes the raw value, Int uses
     * toIntOrNull and Boolean accepts only "true" or "false". For example "12" with default 0
     * gives 12, "12a" gives null so 0 is kept, and "TRUE" with default false stays false. Any
     * other default type, or the NOT_CONFIGURED marker, returns the default unchanged.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> getCachedValue(key: String, defaultValue: T, firstRequest: Boolean): T {
        val valueStr = ConfigManager.getConfigValue(key, firstRequest)
        var result = defaultValue
        try {
            if (valueStr != "NOT_CONFIGURED") {
                val resolved = when (defaultValue) {
                    is String -> valueStr
                    is Int -> valueStr.toIntOrNull()
                    is Boolean -> valueStr.toBooleanStrictOrNull()
                    else -> defaultValue
                }
                if (resolved != null) result = resolved as T
            }
        } catch (e: Exception) {
            if (isEnabled()) {
                LogUtil.error(LOG_TAG, "getExperimentValue failed key=$key valueStr=$valueStr error=${e.message}")
            }
        }
        if (isEnabled()) {
            LogUtil.info(
                LOG_TAG,
                "getExperimentValue key=$key request=$firstRequest valueStr=$valueStr -> result=$result"
            )
        }
        return result
    }

    private fun <T> asyncRequest(
        key: String,
        defaultValue: T,
        strategy: FetchStrategy,
        callback: ResultCallback<T>
    ) {
        if (isEnabled()) {
            LogUtil.info(
                LOG_TAG,
                "asyncFetchABTest enter key=$key strategy=$strategy queueSize=${pendingQueue.size}"
            )
        }
        // Answers synchronously on the caller's thread from whatever config is already loaded.
        when (strategy) {
            FetchStrategy.CACHE -> {
                val result = getCachedValue(key, defaultValue, firstRequest = true)
                if (isEnabled()) LogUtil.info(LOG_TAG, "CACHE immediate result key=$key value=$result")
                callback.onResult(result)
            }

            FetchStrategy.ASYNC -> {
                if (isEnabled()) {
                    LogUtil.info(LOG_TAG, "ASYNC requestConfig force=true")
                }
                // Forces a config request before queueing, so the answer comes after the next
                // parse or a timeout.
                ConfigManager.requestConfig(
                    entrance = "asyncFetchABTest",
                    force = true,
                )
                // Only matters when the default itself is null, because getCachedValue never
                // returns null for a non-null default.
                val wrapped: (Any?) -> Unit = {
                    @Suppress("UNCHECKED_CAST")
                    val resolved = if (it != null) it as T else defaultValue
                    callback.onResult(resolved)
                }
                // Checked before add so only the request that finds an empty queue arms the hard
                // timer.
                val firstEnqueue = pendingQueue.isEmpty()
                pendingQueue.add(PendingTask(key, defaultValue, wrapped))
                if (enabled) LogUtil.info(LOG_TAG, "enqueue task, size=${pendingQueue.size} key=$key")
                scheduleTimeouts(firstEnqueue)
            }

            // Unlike ASYNC, a missing key does not trigger a config request here, so the queued
            // task waits for a parse started elsewhere or a timeout.
            FetchStrategy.FAST -> {
                val configured = ConfigManager
                    .getConfigValue(key, true) != "NOT_CONFIGURED"
                if (isEnabled()) {
                    LogUtil.info(LOG_TAG, "FAST configured=$configured key=$key")
                }
                if (configured) {
                    val result = getCachedValue(key, defaultValue, firstRequest = false)
                    if (isEnabled()) LogUtil.info(LOG_TAG, "FAST immediate result key=$key value=$result")
                    callback.onResult(result)
                } else {
                    if (isEnabled()) LogUtil.info(LOG_TAG, "FAST enqueue waiting key=$key")
                    val wrapped: (Any?) -> Unit = {
                        @Suppress("UNCHECKED_CAST")
                        val resolved = if (it != null) it as T else defaultValue
                        callback.onResult(resolved)
                    }
                    val firstEnqueue = pendingQueue.isEmpty()
                    pendingQueue.add(PendingTask(key, defaultValue, wrapped))
                    if (enabled) LogUtil.info(LOG_TAG, "enqueue task, size=${pendingQueue.size} key=$key")
                    scheduleTimeouts(firstEnqueue)
                }
            }
        }
    }

    /**
     * A config-triggered flush cancels both timers first. A timeout flush leaves them, and the
     * finally block then cancels both if the queue is empty or restarts only the soft timer,
     * keeping any posted hard timer.
     */
    private fun flushQueue(fromTimeout: Boolean) {
        if (!flushing.compareAndSet(false, true)) {
            if (enabled) LogUtil.info(LOG_TAG, "flush running, skip concurrent trigger fromTimeout=$fromTimeout")
            return
        }
        try {
            if (!fromTimeout) synchronized(this) {
                softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                softTimeoutTask = null
                hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                hardTimeoutTask = null
                if (enabled) LogUtil.info(LOG_TAG, "cancel all timeouts")
            }
            if (enabled) {
                LogUtil.info(LOG_TAG, "start flush, fromTimeout=$fromTimeout queueSize=${pendingQueue.size}")
            }
            drainQueue()
        } finally {
            flushing.set(false)
            if (enabled) {
                LogUtil.info(LOG_TAG, "finish flush, remaining=${pendingQueue.size}")
            }
            // Under the lock, an empty queue cancels both timers and a non-empty one reschedules.
            scheduleTimeouts(firstEnqueue = false)
        }
    }

    /**
     * Example: tasks queued at 0s and 15s move the soft timer to 35s while the hard timer stays at
     * 60s; with a new task every 10s the soft timer never fires and the hard timer flushes at 60s.
     */
    @Synchronized
    private fun scheduleTimeouts(firstEnqueue: Boolean) {
        if (pendingQueue.isEmpty()) {
            softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            softTimeoutTask = null
            hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            hardTimeoutTask = null
            if (enabled) LogUtil.info(LOG_TAG, "cancel all timeouts")
            return
        }
        softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        softTimeoutTask = null
        if (isEnabled()) {
            LogUtil.info(LOG_TAG, "reschedule soft timeout 20000ms, pending=${pendingQueue.size}")
        }
        softTimeoutTask = Runnable {
            if (isEnabled()) {
                LogUtil.info(LOG_TAG, "soft timeout reached, flush pending tasks")
            }
            flushQueue(fromTimeout = true)
        }
        mainHandler.postDelayed(softTimeoutTask!!, 20000L)
        if (firstEnqueue) {
            hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            hardTimeoutTask = null
            if (isEnabled()) {
                LogUtil.info(LOG_TAG, "schedule hard timeout 60000ms since first enqueue")
            }
            hardTimeoutTask = Runnable {
                if (isEnabled()) {
                    LogUtil.info(LOG_TAG, "hard timeout reached, flush pending tasks")
                }
                flushQueue(fromTimeout = true)
            }
            mainHandler.postDelayed(hardTimeoutTask!!, 60000L)
        }
    }

    /**
     * Resolves each task with firstRequest false and invokes its callback on the thread doing the
     * flush.
     */
    private fun drainQueue() {
        if (pendingQueue.isEmpty()) return
        if (isEnabled()) LogUtil.info(LOG_TAG, "flush ${pendingQueue.size} pending tasks")
        var task = pendingQueue.poll()
        while (task != null) {
            if (isEnabled()) LogUtil.info(LOG_TAG, "process task key=${task.key}")
            val resolved = getCachedValue(task.key, task.defaultValue, false)
            if (isEnabled()) LogUtil.info(LOG_TAG, "task key=${task.key} resolvedValue=$resolved")
            task.callback.invoke(resolved)
            task = pendingQueue.poll()
        }
    }

    /**
     * Never waits for a parse; returns the default when the key is not configured.
     */
    override fun <T> getValue(key: String, defaultValue: T): T {
        val result = getCachedValue(key, defaultValue, firstRequest = true)
        if (isEnabled()) {
            LogUtil.info(LOG_TAG, "getValueFromCache key=$key -> $result")
        }
        return result
    }

    /**
     * Always requests the key banner_config and resumes the coroutine through
     * SuspendResultCallback.
     */
    override suspend fun <T> fetchValueSuspend(key: String, defaultValue: T, strategy: FetchStrategy): T =
        suspendCancellableCoroutine { cont ->
            if (isEnabled()) {
                LogUtil.info(
                    LOG_TAG,
                    "getValueSuspend start key=banner_config strategy=$strategy"
                )
            }
            asyncRequest(
                key,
                defaultValue,
                strategy,
                SuspendResultCallback(this, strategy, cont)
            )
        }

    /**
     * The callback may run at once on the caller's thread or later on whichever thread flushes the
     * queue.
     */
    override fun <T> fetchValueAsync(
        key: String,
        defaultValue: T,
        callback: (T) -> Unit,
        strategy: FetchStrategy
    ) {
        if (isEnabled()) {
            LogUtil.info(LOG_TAG, "getValueAsync key=$key strategy=$strategy")
        }
        if (isEnabled()) LogUtil.info(LOG_TAG, "getValueAsync wrapper key=$key strategy=$strategy")
        asyncRequest(key, defaultValue, strategy, AsyncResultCallback(this, key, strategy, callback))
    }

    /**
     * The listener is added before markReady, so parses that arrive afterwards flush queued
     * requests.
     */
    override fun applyConfig(context: Context, config: ABTestConfig) {
        super.applyConfig(context, config)
        if (isEnabled()) {
            LogUtil.info(LOG_TAG, "自研ABTest系统初始化成功: ${(config as? ABTestConfig)?.apiUrl}")
        }
        ConfigManager.addConfigListener(this)
        markInitialized()
    }

    interface ResultCallback<in T> {
        fun onResult(value: T)
    }
}
