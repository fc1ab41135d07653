package com.ez.commerce.inter

/**
 * Result of BridgeManager.requestAppReview: onFail gives code -1 (no activity), -2 (review info
 * request failed) or -3 (review flow failed).
 */
interface IRequestAppReviewListener {
    fun onSuccess()

    fun onFail(isCancel: Boolean, code: Int, msg: String)
}
