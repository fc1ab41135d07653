/*
 * Inserts one record into the cache table through the database's record DAO, then logs success;
 * any Exception is logged instead of being rethrown.
 */
package record

import bean.SingleRecordBean
import com.ez.commerce.EzCommerceDatabase
import app.consent.LogUtil

class SaveCacheBlock(private val cache: SingleRecordBean) {
    suspend operator fun invoke() {
        try {
            EzCommerceDatabase.withRecordDao { dao ->
                dao.insertCache(cache)
            }
            LogUtil.info("RecordMgr", "saveCache " + cache.name + " success")
        } catch (e: Exception) {
            LogUtil.logException("RecordMgr", "saveCache failed", e)
        }
    }
}
