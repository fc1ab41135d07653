/*
 * Defines the Room row for an analytics operation waiting to be sent, tagged with a platform key
 * and a sort value. The RecordOperation payload goes through OperationConverter. On write it turns
 * each subtype into JSON with a numeric type tag and encrypts it with ByteCipher; on read it
 * reverses both steps. Rows that cannot be decoded, or have an unknown type, give a null operation
 * instead of making the query fail.
 */
package app.device

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

import app.device.RecordMgrNew.RecordOperation
import app.device.RecordMgrNew.RecordOperation.ProfileSet
import app.device.RecordMgrNew.RecordOperation.ProfileSetOnce
import app.device.RecordMgrNew.RecordOperation.Track
import app.device.RecordMgrNew.RecordOperation.UpdateCountry
import app.device.RecordMgrNew.RecordOperation.UpdateFirstRewardAdRevenue
import app.device.RecordMgrNew.RecordOperation.UpdatePushPermission
import app.device.RecordMgrNew.RecordOperation.UpdateThirdPartyId
import app.device.RecordMgrNew.RecordOperation.UpdateUserId

import com.ez.commerce.EzCommerceSdk

import crypto.ByteCipher

import org.json.JSONObject

@Entity
@TypeConverters(OperationConverter::class)
class PendingRecordOperation(
    @ColumnInfo
    @PrimaryKey(autoGenerate = true)
    val id: Long,

    @ColumnInfo
    val platformKey: String,

    @ColumnInfo
    val operationType: Int,

    @ColumnInfo
    val sort: Int,

    @ColumnInfo
    val operation: RecordOperation?,

    @ColumnInfo
    var status: Int,

    @ColumnInfo
    val createTime: Long
) {

    /**
     * Used for new rows: id and status start at 0, and createTime comes from
     * System.currentTimeMillis().
     */
    constructor(
        platformKey: String,
        operationType: Int,
        sort: Int,
        operation: RecordOperation?
    ) : this(0L, platformKey, operationType, sort, operation, 0, System.currentTimeMillis())

    companion object {
        // Both converter directions share one cipher built from a fixed key, so rows written by
        // serializeOperation can be read back by deserializeOperation.
        private val cipherKey = ByteCipher("EzCommerce".toByteArray())
    }

    object OperationConverter {
        @TypeConverter
        fun serializeOperation(operation: RecordOperation?): String {
            if (operation == null) return ""
            return cipherKey.encrypt(
                when (operation) {
                    is UpdateUserId -> {
                        JSONObject().apply {
                            put("type", 0)
                            put("moId", operation.moId)
                            put("gaId", operation.gaId)
                        }.toString()
                    }
                    is UpdateCountry -> {
                        JSONObject().apply {
                            put("type", 1)
                            put("country", operation.country)
                        }.toString()
                    }
                    is UpdateThirdPartyId -> {
                        JSONObject().apply {
                            put("type", 2)
                            put("thirdPartyId", operation.thirdPartyId)
                        }.toString()
                    }
                    is UpdateFirstRewardAdRevenue -> {
                        JSONObject().apply {
                            put("type", 3)
                            put("revenue", operation.revenue)
                        }.toString()
                    }
                    is UpdatePushPermission -> {
                        JSONObject().apply {
                            put("type", 4)
                            put("isGranted", operation.granted)
                        }.toString()
                    }
                    is ProfileSetOnce -> {
                        JSONObject().apply {
                            put("type", 5)
                            // Properties are stored as a JSON string nested inside the object, not
                            // as a nested object, so the decoder parses them with a second
                            // JSONObject call.
                            put("properties", operation.properties.toString())
                        }.toString()
                    }
                    is ProfileSet -> {
                        JSONObject().apply {
                            put("type", 6)
                            put("properties", operation.properties.toString())
                        }.toString()
                    }
                    is Track -> {
                        JSONObject().apply {
                            put("type", 7)
                            put("eventName", operation.eventName)
                            // A null properties object is written as "{}", and the decoder turns
                            // "{}" back into null. So a Track with an empty properties object also
                            // reads back with null properties.
                            put("properties", operation.properties?.toString() ?: "{}")
                        }.toString()
                    }
                }
            )
        }

        @TypeConverter
        fun deserializeOperation(value: String): RecordMgrNew.RecordOperation? {
            return value.takeIf { it.isNotBlank() }?.let { str ->
                try {
                    val decrypt = cipherKey.decrypt(str)
                    JSONObject(decrypt).let { json ->
                        val type = json.getInt("type")
                        when (type) {
                            0 -> UpdateUserId(
                                moId = json.getString("moId"),
                                gaId = json.getString("gaId")
                            )
                            1 -> UpdateCountry(country = json.getString("country"))
                            2 -> UpdateThirdPartyId(thirdPartyId = json.getString("thirdPartyId"))
                            3 -> UpdateFirstRewardAdRevenue(
                                revenue = json.getDouble("revenue")
                            )
                            4 -> UpdatePushPermission(
                                granted = json.getBoolean("isGranted")
                            )
                            5 -> {
                                JSONObject(
                                    json.getString("properties")
                                ).let {
                                    ProfileSetOnce(properties = it)
                                }
                            }
                            6 -> ProfileSet(
                                properties = JSONObject(json.getString("properties"))
                            )
                            7 -> {
                                val args = json.getString("properties")
                                Track(
                                    eventName = json.getString("eventName"),
                                    properties = if (args != "{}") JSONObject(args) else null
                                )
                            }
                            else -> throw IllegalArgumentException("Unknown operation type: $type")
                        }
                    }

                } catch (e: Exception) {
                    if (EzCommerceSdk.debug) {
                        e.printStackTrace()
                    }
                    null
                }
            }
        }
    }

    /**
     * Equality compares every column, including id, status and createTime, so two rows with the
     * same operation but different status are not equal. Comparing operations relies on
     * RecordOperation's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingRecordOperation) return false

        if (id != other.id) return false
        if (platformKey != other.platformKey) return false
        if (operationType != other.operationType) return false
        if (sort != other.sort) return false
        if (operation != other.operation) return false
        if (status != other.status) return false
        return createTime == other.createTime
    }

    override fun hashCode(): Int {
        // Combines the same fields as equals with the usual 31 multiplier, so equal rows get equal
        // hashes.
        var result = id.hashCode()
        result = 31 * result + platformKey.hashCode()
        result = 31 * result + operationType
        result = 31 * result + sort
        result = 31 * result + (operation?.hashCode() ?: 0)
        result = 31 * result + status
        result = 31 * result + createTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "PendingRecordOperations(id=$id, platformKey=$platformKey, operationType=$operationType, sort=$sort, operation=$operation, status=$status, createTime=$createTime)"
    }
}
