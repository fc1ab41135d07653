package b

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 3 added the queue of platform operations that wait for their platform.
 */
class DatabaseMigration2To3 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_record_operations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `platformKey` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `operation` TEXT, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL)")
    }
}
