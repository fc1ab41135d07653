package com.ez.commerce.inter

/**
 * Registered and removed through BridgeManager's register and unregister time-listener methods.
 */
interface IAppStatusWithTimeListener {
    /**
     * 当前 App 切到前台
     * @param time
     * 刚结束的后台时长（毫秒）
     */
    fun onAppForeground(time: Long)

    /**
     * 当前 App 切到后台
     * @param time
     * 刚结束的前台时长（毫秒）
     */
    fun onAppBackground(time: Long)
}
