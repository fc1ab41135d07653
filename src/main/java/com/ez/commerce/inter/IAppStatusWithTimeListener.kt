package com.ez.commerce.inter

/**
 * Registered and removed through BridgeManager's register and unregister time-listener methods.
 */
interface IAppStatusWithTimeListener {
    /**
     * 当前 App 切到前台
     * @param time
     * 当前时间
     */
    fun onAppForeground(time: Long)

    /**
     * 当前 App 切到后台
     * @param time
     * 当前时间
     */
    fun onAppBackground(time: Long)
}
