/*
 * Suspend DAO action that deletes the given cache records, passing their ids collected into a
 * list.
 */
package recordcache

import cachemodel.CacheRecord

class RemoveCacheLambda(private val cacheList: List<CacheRecord>): suspend RecordDao.() -> Unit {
    override suspend fun invoke(p1: RecordDao) = p1.deleteCaches(
        cacheList.map {
            it.id
        } as ArrayList<Long>
    )
}
