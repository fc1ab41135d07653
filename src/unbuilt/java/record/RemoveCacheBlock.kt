/*
 * Deletes the cache rows of the given records by collecting their ids and passing them to the DAO
 * in one call.
 */
package record

import bean.SingleRecordBean

class RemoveCacheBlock(private val cacheList: List<SingleRecordBean>) {
    suspend operator fun invoke(dao: RecordDao) {
        dao.deleteCaches(ArrayList<Int>(cacheList.map { element -> element.id }))
    }
}
