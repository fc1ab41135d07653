/*
 * Room DAO over CacheRecord rows: query by type, suspend bulk delete by an id list, and suspend
 * insert.
 */
package recordcache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cachemodel.CacheRecord

@Dao
interface RecordDao {
    @Query()
    fun queryCaches(type: Int): ArrayList<CacheRecord>

    @Query()
    suspend fun deleteCaches(indexes: ArrayList<Long>)

    @Insert
    suspend fun insertCache(cache: CacheRecord)
}
