/*
 * Declares a type-use annotation kept only in source, grouping the string constants for a
 * request's lifecycle: the initial state, start, success, waiting to retry, and failure.
 */
package com.ss.baselib.base.netConfig.shot

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/** 请求状态
 *
 */
@Target(AnnotationTarget.TYPE)
@Retention(AnnotationRetention.SOURCE)
annotation class ShotState {
    companion object {
        /** 初始状态 */
        const val NONE = "state_none"

        /** 开始请求 */
        const val START_REQUEST = "state_start_request"

        /** 请求成功 */
        const val SUCCESS = "state_success"

        /** 待重试 */
        const val RETRYING = "state_retrying"

        /** 请求失败 */
        const val FAILED = "state_failed"
    }
}
