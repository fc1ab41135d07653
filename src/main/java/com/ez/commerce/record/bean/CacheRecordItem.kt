/*
 * Stores one event as a row of the Room table cache_record and turns it into a JSON object with
 * snake_case keys. Unlike RecordBean, it keeps only the event-level fields plus install days,
 * network type and operation type, with no session id or device header.
 */
package com.ez.commerce.record.bean

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "cache_record")
class CacheRecordItem {
    /**
     * Room assigns a new key on insert while id is 0, so a fresh item needs no id set.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
    var event: String = "" //log类型
    var installDays: Int = -1
    var netType: String = "" //网络类型
    var operationType: Int = 0
    var installDaysNature: Int = 0
    var entrance: String? = null //Ad记录来源入口
    var location: String? = null //事件触发方式
    var remark: String? = null //Ad记录备注信息
    var remark2: String? = null //Ad记录备注2信息
    var adNetwork: String? = null //广告供应商
    var revenue: Double = 0.0
    var plan: String? = null
    var logTime = 0L //事件发生的时间
    var msg: String? = null
    var remark3: String? = null
    var remark4: String? = null

    /**
     * Nullable fields left null are dropped rather than written as JSON null, because
     * JSONObject.put with a null value removes the key. A NaN or infinite revenue makes put throw,
     * and the catch then returns the object with only the keys written before that point.
     */
    open fun toJSONObject() : JSONObject {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("event", event)
            jsonObject.put("entrance", entrance)
            jsonObject.put("location", location)
            jsonObject.put("remark", remark)
            jsonObject.put("remark2", remark2)
            jsonObject.put("ad_network", adNetwork)
            jsonObject.put("revenue", revenue)
            jsonObject.put("plan", plan)
            jsonObject.put("log_time", logTime)
            jsonObject.put("msg", msg)
            jsonObject.put("remark3", remark3)
            jsonObject.put("remark4", remark4)

            jsonObject.put("install_days", installDays)
            jsonObject.put("net_type", netType)
            jsonObject.put("operation_type", operationType)
            jsonObject.put("install_days_nature", installDaysNature)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

}
