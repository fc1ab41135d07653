package abtest

import android.content.Context

/**
 * AB 测试平台基类
 *
 * 提供通用功能：
 * - 日志记录
 * - 初始化状态管理
 */
abstract class BaseABTestPlatform : ABTestPlatform {

    protected var initialized: Boolean = false
    /**
     * Copied from config.enabled in configure; stays false for a provider that was never
     * configured.
     */
    protected var enabled: Boolean = false

    /**
     * 配置平台
     *
     * @param context Android Context
     * @param config 配置对象
     */
    open fun configure(context: Context, config: ABTestPlatformConfig) {
        enabled = config.enabled
    }

    protected fun getLogTag(): String {
        return "ABTestManager.${getName()}"
    }

    /**
     * Nothing in this class sets initialized back to false.
     */
    fun markInitialized() {
        initialized = true
    }
}
