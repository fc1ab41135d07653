/*
 * Stores queued analytics operations as Room rows, one per platform key, operation type and sort
 * position. The operation column goes through OperationConverter. On write, each operation becomes
 * a JSON object tagged with an integer "type", and that text is encrypted with the shared cipher.
 * On read, the text is decrypted, parsed and rebuilt from the tag. Any failure on read gives a
 * null operation, not an exception. equals and hashCode cover all seven columns.
 */
package app.pending

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters

import app.device.RecordMgrNew.RecordOperation as Event
import app.device.RecordMgrNew.RecordOperation.*
import com.ez.commerce.EzCommerceSdk

import crypto.StringCipher

import org.json.JSONObject

/**
 * 待处理的事件
 */
@Entity(tableName = "pending_record_operations")
@TypeConverters(PendingRecordOperation.OperationConverter::class)
class PendingRecordOperation(
    @PrimaryKey
    @ColumnInfo
    val id: Long,
    @ColumnInfo
    val platformKey: String,
    @ColumnInfo
    val operationType: Int,
    @ColumnInfo
    val sort: Int,//用于同一个 operationType 的多次操作之间的顺序排列
    @ColumnInfo
    val operation: Event?,
    @ColumnInfo
    var status: Int,
    @ColumnInfo
    val createTime: Long
) {
    /**
     * Both converter directions use this single cipher, so a row can only be read back with the
     * key it was written under. Otherwise deserialize fails and returns null.
     */
    companion object {
        val cipher = StringCipher("CIPHER_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8))
    }

    /**
     * Used when queuing a new operation: id and status start at 0, and createTime is the current
     * wall-clock time.
     */
    constructor(platformKey: String, operationType: Int, sort: Int, operation: Event?)
            : this(0, platformKey, operationType, sort, operation, 0, System.currentTimeMillis())

    /**
     * Room calls serialize when writing the operation column and deserialize when reading it, so
     * the integer tags in both functions must stay matched.
     */
    object OperationConverter {
        @JvmStatic
        @TypeConverter
        fun serialize(operation: Event?): String {
            // A null operation is stored as an empty string, which deserialize's blank check maps
            // back to null.
            if (operation == null) return ""

            // Each branch writes the tag that deserialize switches on, plus only the fields that
            // subclass carries.
            val json = when (operation) {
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
                        put("isGranted", operation.isGranted)
                    }.toString()
                }

                is ProfileSetOnce -> {
                    JSONObject().apply {
                        put("type", 5)
                        // Properties are stored as a nested JSON string, not a nested object, so
                        // deserialize parses them a second time.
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
                        // A null map is stored as "{}". Because deserialize turns "{}" back into
                        // null, Track("e", JSONObject()) also reads back with null properties.
                        put("properties", operation.properties?.toString() ?: "{}")
                    }.toString()
                }
            }

            return cipher.encrypt(json)
        }

        @JvmStatic
        @TypeConverter
        fun deserialize(value: String?): Event? {
            // Catches both the empty string written for a null operation and a null column.
            if (value.isNullOrBlank()) {
                return null
            }
            try {
                val decryptedValue = cipher.decrypt(value)
                val json = JSONObject(decryptedValue)
                // A missing tag makes getInt throw, and an unrecognised tag throws here too. The
                // catch below turns both into a null operation.
                return when (val type = json.getInt("type")) {
                    0 -> UpdateUserId(
                        moId = json.getString("moId"),
                        gaId = json.getString("gaId")
                    )

                    1 -> UpdateCountry(country = json.getString("country"))

                    2 -> UpdateThirdPartyId(thirdPartyId = json.getString("thirdPartyId"))

                    3 -> UpdateFirstRewardAdRevenue(revenue = json.getDouble("revenue"))

                    4 -> UpdatePushPermission(isGranted = json.getBoolean("isGranted"))

                    5 -> ProfileSetOnce(properties = JSONObject(json.getString("properties")))

                    6 -> ProfileSet(properties = JSONObject(json.getString("properties")))

                    // Reverses the "{}" placeholder written for null properties.
                    7 -> {
                        val properties = json.getString("properties")
                        Track(
                            eventName = json.getString("eventName"),
                            properties = if (properties == "{}") null else JSONObject(properties)
                        )
                    }

                    else -> throw IllegalArgumentException("Unknown operation type: $type")
                }
            } catch (error: Exception) {
                // The stack trace is printed only in debug builds. In every case the read yields
                // null rather than failing the query.
                if (EzCommerceSdk.debug) {
                    error.printStackTrace()
                }
                return null
            }
        }
    }

    /**
     * Event subclasses are data classes, so operations compare by value.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingRecordOperation) return false
        // operation is compared with its own equals, so this result depends on how each operation
        // class defines equality.
        return id == other.id && platformKey == other.platformKey && operationType == other.operationType && sort == other.sort && operation == other.operation && status == other.status && createTime == other.createTime
    }

    /**
     * Combines the same fields that equals compares, multiplying by 31 at each step, so objects
     * that are equal get equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + platformKey.hashCode()
        // The Int columns are added directly, with no hashCode call.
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
