/*
 * Room access to the cache_record table: it inserts one item, reads at most pageSize rows in no
 * set order, and deletes rows by id list.
 */
package record

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ez.commerce.record.bean.CacheRecordItem

@Dao
interface RecordDao {
    @Insert
    suspend fun insertCache(cache: CacheRecordItem)

    @Query("SELECT * FROM cache_record LIMIT :pageSize")
    fun queryCaches(pageSize: Int): ArrayList<CacheRecordItem>

    @Query("DELETE FROM cache_record WHERE id IN (:ids)")
    suspend fun deleteCaches(ids: ArrayList<Int>)
}
