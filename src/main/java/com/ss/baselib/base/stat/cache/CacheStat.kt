package com.ss.baselib.base.stat.cache

import org.litepal.crud.LitePalSupport

/** An event that could not be sent, kept in the database until a batch upload takes it. */
class CacheStat : LitePalSupport() {
    var event: String? = null
    var entrance: String? = null
    var location: String? = null
    var remark: String? = null
    var remark2: String? = null
    var plan: String? = null
    var adNetwork: String? = null
    var revenue: Double = 0.0
    var logTime: Long = 0
    var eventDuration: Long = 0
    var operationType: Int = 0
    var currCount: Float = 0f
    var transCount: Float = 0f
    var installDays: Int = 0
    var installDaysNature: Int = 0
    var netType: String? = null
    var msg: String? = null
}
