/*
 * DAO action that inserts one cache record; SaveCacheLambda passes it to
 * EzCommerceDatabase.useRecordDao.
 */
package recordcache

import cachemodel.CacheRecord

class SaveCacheInsertLambda(private val cache: CacheRecord): suspend RecordDao.() -> Unit {
    override suspend fun invoke(p1: RecordDao) = p1.insertCache(cache)
}
