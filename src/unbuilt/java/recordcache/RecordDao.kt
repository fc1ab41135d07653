/*
 * Room DAO over CacheRecord rows: query up to a given number of rows, suspend bulk delete by an
 * id list, and suspend insert.
 */
package recordcache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import cachemodel.CacheRecord

@Dao
interface RecordDao {
    @Query("SELECT * FROM cache_record LIMIT :type")
    fun queryCaches(type: Int): ArrayList<CacheRecord>

    @Query("DELETE FROM cache_record WHERE id IN (:indexes)")
    suspend fun deleteCaches(indexes: ArrayList<Long>)

    @Insert
    suspend fun insertCache(cache: CacheRecord)
}
