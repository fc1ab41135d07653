/*
 * Shared base that providers extend for two flags. The enabled flag is copied from config in
 * applyConfig, and subclasses raise the initialized flag only through markInitialized.
 */
package abtest

import android.content.Context

/**
 * Base class for A/B test providers.
 *
 * Holds the initialized and enabled flags shared by subclasses.
 */
abstract class BaseABTestProvider : ABTestProvider {

    /**
     * Recomputed from platformName on every access.
     */
    val logTag: String
        get() = "ABTestManager.$platformName"

    /** Set by [markInitialized]. */
    protected var _isInitialized = false
        private set
    private var _isEnabled = false
    fun isEnabled(): Boolean = _isEnabled

    /** Mark this provider as initialized. */
    protected fun markInitialized() {
        _isInitialized = true
    }

    open fun applyConfig(context: Context, config: ABTestConfig) {
        _isEnabled = config.isEnabled
    }
}
