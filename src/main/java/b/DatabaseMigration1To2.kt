package b

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 2 added the two last event parameters to cache_record.
 */
class DatabaseMigration1To2 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE `cache_record` ADD COLUMN `remark3` TEXT")
        db.execSQL("ALTER TABLE `cache_record` ADD COLUMN `remark4` TEXT")
    }
}
