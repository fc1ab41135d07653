package com.ez.commerce.ad

/**
 * 广告关闭回调: whether the close came from the ad and the reward count (0 or 1).
 */
interface AdCloseCallback {
    fun onAdClose(success: Boolean, code: Int)
}
