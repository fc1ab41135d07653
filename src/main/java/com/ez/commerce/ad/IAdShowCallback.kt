package com.ez.commerce.ad

/**
 * 广告展示回调: onAdClose gets whether the close came from the ad and the reward count (0 or 1).
 */
interface IAdShowCallback {
    fun onAdShow()

    fun onAdClose(success: Boolean, code: Int)

    fun onAdClicked()
}
