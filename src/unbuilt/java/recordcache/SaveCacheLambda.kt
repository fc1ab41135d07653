/*
 * Coroutine body that inserts one CacheRecord through the database's record DAO.
 */
package recordcache

import app.util.LogUtil
import cachemodel.CacheRecord
import com.ez.commerce.EzCommerceDatabase
import kotlinx.coroutines.CoroutineScope

class SaveCacheLambda(private val cache: CacheRecord): suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // The log reports success with the record's summary. Any exception is logged and not
        // rethrown, so the launching scope never fails here.
        try {
            EzCommerceDatabase.useRecordDao(SaveCacheInsertLambda(cache))
            LogUtil.info("RecordMgr", "saveCache ${cache.summary()} success")
        } catch (e: Exception) {
            LogUtil.logException("RecordMgr", "saveCache failed", e)
        }
    }
}
