/*
 * Room database of sku records, opened as one process-wide instance through getInstance.
 */
package com.ss.baselib.base.billingrepo.localdb

import android.app.Application
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local sku records; the Room code behind it is the hand-written LocalBillingDb_Impl.
 */
@Database(entities = [AugmentedSkuDetails::class], version = 1, exportSchema = false)
abstract class LocalBillingDb : RoomDatabase() {
    abstract fun skuDetailsDao(): AugmentedSkuDetailsDao

    companion object {
        private const val DATABASE_NAME = "purchase_db"

        @Volatile
        private var INSTANCE: LocalBillingDb? = null

        fun getInstance(application: Application): LocalBillingDb {
            // The second null check inside synchronized stops two threads that both saw a null
            // INSTANCE from building two databases. Destructive fallback drops and recreates the
            // table when the schema version changes without a migration, so stored skus are lost.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(application, LocalBillingDb::class.java, DATABASE_NAME)
                    .fallbackToDestructiveMigration()
                    .build().also { INSTANCE = it }
            }
        }
    }
}
