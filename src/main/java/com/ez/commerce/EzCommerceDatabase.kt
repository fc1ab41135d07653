/*
 * The commerce SDK's Room database (version 3): cache_record, the server events that could not be
 * sent, and pending_record_operations, the platform operations that wait for their platform.
 * EzCommerceDatabase_Impl is its Room code, found by Room.databaseBuilder under this name.
 */
package com.ez.commerce

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.pending.ItemDao
import app.pending.PendingRecordOperation
import com.ez.commerce.record.bean.CacheRecordItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import record.RecordDao

@Database(entities = [CacheRecordItem::class, PendingRecordOperation::class], version = 3)
abstract class EzCommerceDatabase : RoomDatabase() {
    abstract fun cacheRecordDao(): RecordDao

    abstract fun pendingRecordOperationDao(): ItemDao

    override fun clearAllTables() {
        val db = openHelper.writableDatabase
        db.execSQL("DELETE FROM `cache_record`")
        db.execSQL("DELETE FROM `pending_record_operations`")
    }

    companion object {
        @Volatile
        private var instance: EzCommerceDatabase? = null

        fun getDatabase(): EzCommerceDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(EzCommerceSdk.context, EzCommerceDatabase::class.java, "ez_commerce.db")
                .build().also { instance = it }
        }

        /** Runs [block] with the cache_record DAO off the main thread. */
        suspend fun <T> withDao(block: suspend (RecordDao) -> T): T =
            withContext(Dispatchers.IO) { block(getDatabase().cacheRecordDao()) }

        /** Runs [block] with the pending_record_operations DAO off the main thread. */
        suspend fun <T> transaction(block: suspend ItemDao.() -> T): T =
            withContext(Dispatchers.IO) { getDatabase().pendingRecordOperationDao().block() }
    }
}
