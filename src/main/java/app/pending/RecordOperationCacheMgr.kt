/*
 * Keeps record operations in a database table through EzCommerceDatabase transactions, keyed by a
 * platform key. addPendingOperation turns each operation into a PendingRecordOperation row tagged
 * with a numeric code. getPendingOperations reads rows page by page.
 * markWaitInitOperationsComplete assigns new statuses to rows already read and writes them back.
 * Database errors are caught in every method: reads fall back to an empty list or zero, and writes
 * log the error and return.
 */
package app.pending

import app.device.RecordMgrNew.RecordOperation
import app.util.LogUtil
import com.ez.commerce.EzCommerceDatabase

/**
 * Handles caching operations for the RecordManager:
 * Adding operations called by the user
 * Retrieving operations for processing
 * Marking operations as complete, clearing and counting them.
 */
class RecordOperationCacheMgr {


    companion object {
        /**
         * Maps each operation subtype to a fixed code from 0 to 7. The when has no else, so a new
         * subtype fails to compile until it gets a branch. markWaitInitOperationsComplete tests
         * operationType against 7, the Track code here, so renumbering would change which rows it
         * treats as Track.
         */
        fun operationCode(
            mgr: RecordOperationCacheMgr,
            operation: RecordOperation
        ) =
            when (operation) {
                is RecordOperation.UpdateUserId -> 0
                is RecordOperation.UpdateCountry -> 1
                is RecordOperation.UpdateThirdPartyId -> 2
                is RecordOperation.UpdateFirstRewardAdRevenue -> 3
                is RecordOperation.UpdatePushPermission -> 4
                is RecordOperation.ProfileSetOnce -> 5
                is RecordOperation.ProfileSet -> 6
                is RecordOperation.Track -> 7
            }

    }

    /**
     * Returns up to limit rows with the given status, starting at offset. Any failure gives an
     * empty list, which looks the same to the caller as no rows.
     */
    suspend fun getPendingOperations(platformKey: String, status: Int, offset: Int, limit: Int): List<PendingRecordOperation> {
        return try {
                val sql = EzCommerceDatabase.transaction {
                    queryItems(platformKey, status, offset, limit)
                }
                LogUtil.info("RecordMgrNew_cache", "getPendingOperations from db, offset = $offset, limit = $limit, realCount = ${sql.size}")
                sql
        } catch (e: Exception) {
            LogUtil.logException("RecordMgrNew_cache", "getPendingOperations error", e)
            emptyList()
        }

    }

    suspend fun markWaitInitOperationsComplete(platformKey: String, operations: List<PendingRecordOperation>): Boolean {
        operations.forEach {
            // Only Track rows (code 7) that still carry an operation, on a platform key other than
            // "sensor", get status 1. Every other row, including a Track row whose operation is
            // null, gets status 4.
            if (it.operationType == 7 && platformKey != "sensor") {
                if (it.operation != null) {
                    it.status = 1
                } else {
                    it.status = 4
                }
            } else {
                it.status = 4
            }
        }
        // The statuses are already set on the passed objects, so callers see them even if this
        // write throws; false tells the caller they were not saved.
        try {
            EzCommerceDatabase.transaction {
                updateItems(operations)
            }
            return true
        } catch (e: Exception) {
            LogUtil.logException("RecordMgrNew_cache", "markWaitInitOperationsComplete error", e)
            return false
        }

    }

    suspend fun clearTrash(platformKey: String) {
        try {
            EzCommerceDatabase.transaction {
                getByKey(platformKey)
            }

            LogUtil.info("RecordMgrNew_cache", "clearTrash $platformKey")
        } catch (e: Exception) {
            LogUtil.logException("RecordMgrNew_cache", "clearTrash $platformKey error", e)
        }
    }

    /**
     * Add an operation to the pending queue
     */
    suspend fun addPendingOperation(
        platformKey: String,
        operation: RecordOperation
    ) {
        // The code and the operation are both stored on the row. A failed insert is logged and the
        // operation is dropped, with no signal to the caller.
        try {
            LogUtil.info("RecordMgrNew_cache", "addPendingOperation to db: $platformKey, operation: $operation")
            EzCommerceDatabase.transaction {
                val pos = PendingRecordOperation(
                    platformKey,
                    operationCode(this@RecordOperationCacheMgr, operation),
                    operation.type, operation
                )
                insertItem(pos)
            }
        } catch (e: Exception) {
            LogUtil.error("RecordMgrNew_cache", "addPendingOperation error: ${e}")
        }

    }

    /**
     * Counts only rows with status 0 for this key. Errors return 0 and are not logged.
     */
    suspend  fun getPendingOperationCount(platformKey: String): Int {
        return try {
            val op = EzCommerceDatabase.transaction {
                countItems(platformKey, 0)
            }
            op
        } catch (e: Exception) {
            0
        }
    }
}
