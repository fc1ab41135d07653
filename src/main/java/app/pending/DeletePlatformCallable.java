/*
 * Deletes one platform's pending operations that are in status 4. It borrows the DAO's shared
 * delete statement, binds the key and status, runs the delete inside a transaction and releases
 * the statement in every case.
 */
package app.pending;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class DeletePlatformCallable implements Callable {
    public final int status;

    public final PendingRecordDaoImpl owner;

    public final String platformKey;

    public DeletePlatformCallable(final PendingRecordDaoImpl pendingRecordDaoImpl, final String platformKey) {
        this.owner = pendingRecordDaoImpl;
        this.platformKey = platformKey;
        // only records of the platform in status 4 are deleted
        this.status = 4;
    }

    @Override
    public final Object call() throws Exception {
        final SupportSQLiteStatement statement = PendingRecordDaoImpl.getDeleteStatement(this.owner).acquire();
        final String key = this.platformKey;
        // A null key is bound as SQL NULL, and `platformKey = NULL` is never true in SQLite, so
        // the delete then matches no rows.
        if (key == null) {
            statement.bindNull(1);
        }
        else {
            statement.bindString(1, key);
        }
        statement.bindLong(2, this.status);
        this.owner.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.owner.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        }
        finally {
            this.owner.database.endTransaction();
            // Release comes after endTransaction so the shared statement goes back to Room even
            // when the update throws.
            PendingRecordDaoImpl.getDeleteStatement(this.owner).release(statement);
        }
    }

}
