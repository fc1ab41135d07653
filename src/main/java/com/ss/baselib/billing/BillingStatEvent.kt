/*
 * Holds the event names for billing statistics: connection, purchase updates and success, and
 * acknowledge and consume results.
 */
package com.ss.baselib.billing

object BillingStatEvent {
    const val CONNECT_FINISHED_EVENT = "connect_finished"
    const val PURCHASES_UPDATED_EVENT = "purchases_updated"
    const val PURCHASES_SUCCESS_EVENT = "purchases_success"
    const val ACKNOWLEDGE_RESULT_EVENT = "acknowledge_result"
    const val CONSUME_RESULT_EVENT = "consume_result"
}
