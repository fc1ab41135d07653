/*
 * Room DAO for PendingRecordOperation rows: it inserts one row, updates a batch, and reads rows
 * matching a nextAction and state one page at a time, with countItems giving the total for the
 * same filter.
 */
package app.pending

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ItemDao {
    @Insert
    suspend fun insertItem(item: PendingRecordOperation)

    @Update
    suspend fun updateItems(items: List<PendingRecordOperation>)

    @Query("")
    suspend fun queryItems(nextAction: String, state: Int, offset: Int, limit: Int): List<PendingRecordOperation>

    @Query("")
    suspend fun countItems(nextAction: String, state: Int): Int

    /**
     * Deletes the rows of this platform key that are done (status 4).
     */
    @Query("")
    suspend fun getByKey(key: String)
}
