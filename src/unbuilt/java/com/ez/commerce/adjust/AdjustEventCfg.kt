/*
 * Holds one Adjust event's settings (type, name, token and two string values), with companion
 * constants naming the event types.
 */
package com.ez.commerce.adjust

data class AdjustEventCfg(
    val eventType:String,
    val eventName:String,
    val eventToken:String,
    val eventValue1:String,
    val eventValue2:String,
){
    companion object{
        //首日奖励广告次数
        const val TYPE_FIRST_DAY_REWARD_AD_COUNT = "event_d"
        //首日最高收入及累计奖励广告次数
        const val TYPE_FIRST_DAY_REWARD_AD_COUNT_AND_HIGHEST_REVENUE = "event_f"
    }
}
