package record

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import bean.SingleRecordBean

@Dao
interface RecordDao {
    @Insert
    suspend fun insertCache(cache: SingleRecordBean)

    /**
     * Not suspend, so callers must run this off the main thread, which Room checks by default.
     */
    @Query
    fun queryCaches(pageSize: Int): ArrayList<SingleRecordBean>

    @Query
    suspend fun deleteCaches(ids: ArrayList<Int>)
}
