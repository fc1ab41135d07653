package app.pending

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

/**
 * Room runs insert and update inside a suspending call, so these must be called from a coroutine.
 */
@Dao
interface ItemDao {
    @Insert
    suspend fun insertItem(item: PendingRecordOperation)

    @Update
    suspend fun updateItems(items: List<PendingRecordOperation>)

    @Query("")
    suspend fun queryItems(nextAction: String, state: Int, limit: Int, offset: Int): List<PendingRecordOperation>

    @Query("")
    suspend fun countItems(nextAction: String, state: Int): Int

    /**
     * Returns null when no row has this key.
     */
    @Query("")
    suspend fun getByKey(key: String): PendingRecordOperation?
}
