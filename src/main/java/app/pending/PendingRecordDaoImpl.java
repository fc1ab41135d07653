/*
 * Room data-access object for the pending_record_operations table. Each method builds or borrows a
 * statement and hands a Callable to CoroutinesRoom.execute, so the work runs as a suspending call
 * whose result or Unit reaches the Continuation. Reads bind a platform key and a status, then map
 * cursor rows into PendingRecordOperation objects, turning the stored operation text back through
 * OperationConverter. Writes go through the insert and update adapters or the shared
 * delete-by-platform statement, each inside a transaction. The static getters let the adapters and
 * DeletePlatformCallable reach this instance's database, adapters, statement and converter.
 */
package app.pending;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.ez.commerce.EzCommerceDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;
import kotlin.Unit;

public final class PendingRecordDaoImpl implements ItemDao {

    public final RoomDatabase database;

    public final PendingRecordInsertAdapter insertAdapter;

    /**
     * The adapters reach this converter through getPayloadBuilder, but the actual text conversion
     * runs through OperationConverter's static methods.
     */
    public final PendingRecordOperation.OperationConverter payloadBuilder = PendingRecordOperation.OperationConverter.INSTANCE;
    public final DeleteByPlatformStatement deleteStatement;
    public final PendingRecordUpdateAdapter updateAdapter;


    public PendingRecordDaoImpl(EzCommerceDatabase ezCommerceDatabase) {
        this.database = ezCommerceDatabase;
        this.insertAdapter = new PendingRecordInsertAdapter(this, ezCommerceDatabase);
        new PendingRecordDeleteAdapter(ezCommerceDatabase);
        this.updateAdapter = new PendingRecordUpdateAdapter(this, ezCommerceDatabase);
        this.deleteStatement = new DeleteByPlatformStatement(ezCommerceDatabase);
    }

    public static PendingRecordOperation.OperationConverter getPayloadBuilder(PendingRecordDaoImpl pendingRecordDaoImpl) {
        return pendingRecordDaoImpl.payloadBuilder;
    }

    public static RoomDatabase getDatabase(PendingRecordDaoImpl pendingRecordDaoImpl) {
        return pendingRecordDaoImpl.database;
    }

    public static PendingRecordInsertAdapter getInsertAdapter(PendingRecordDaoImpl pendingRecordDaoImpl) {
        return pendingRecordDaoImpl.insertAdapter;
    }

    public static PendingRecordUpdateAdapter getUpdateAdapter(PendingRecordDaoImpl pendingRecordDaoImpl) {
        return pendingRecordDaoImpl.updateAdapter;
    }

    public static DeleteByPlatformStatement getDeleteStatement(PendingRecordDaoImpl pendingRecordDaoImpl) {
        return pendingRecordDaoImpl.deleteStatement;
    }

    /**
     * Counts the rows for a key and status. Passing false means Room opens no transaction for this
     * read, and the cancellation signal lets a cancelled coroutine interrupt the query.
     */
    @Override
    public Object countItems(final String platformKey, final int status, final Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM pending_record_operations WHERE platformKey = ? AND status = ?", 2);
        if (platformKey == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, platformKey);
        }
        query.bindLong(2, status);
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // COUNT(*) always yields one row, so three matching rows give 3. The value stays
                // null only if there is no first row or column 0 is NULL.
                Integer value = null;
                final Cursor cursor = DBUtil.query(PendingRecordDaoImpl.this.database, query, false, null);
                try {
                    if (cursor.moveToFirst()) {
                        final boolean isNull = cursor.isNull(0);
                        if (!isNull) {
                            value = cursor.getInt(0);
                        }
                    }
                    return value;
                }
                finally {
                    // Closing the cursor and releasing the pooled query in finally returns both
                    // resources even when reading throws. The query must not be used after
                    // release.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Updates each operation by id in one transaction, so on an exception no row in the list
     * changes. Passing true runs the work on Room's transaction executor.
     */
    @Override
    public Object updateItems(List<PendingRecordOperation> list, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                PendingRecordDaoImpl.this.database.beginTransaction();
                try {
                    // An empty list performs no updates but still commits an empty transaction.
                    PendingRecordDaoImpl.this.updateAdapter.handleMultiple(list);
                    PendingRecordDaoImpl.this.database.setTransactionSuccessful();

                    return Unit.INSTANCE;
                } finally {
                    PendingRecordDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation
        );
    }

    /**
     * Returns one page of a platform's operations in a given status, ordered by sort and then
     * createTime. Limit is bound before offset because LIMIT precedes OFFSET in the SQL. For
     * example, offset 20 and limit 10 return the 21st to 30th rows.
     */
    @Override
    public Object queryItems(final String platformKey, final int status, final int offset, final int limit, final Continuation<? super List<PendingRecordOperation>> continuation) {

        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pending_record_operations WHERE platformKey = ? AND status = ? ORDER BY sort ASC, createTime ASC LIMIT ? OFFSET ?", 4);
        if (platformKey == null) {
            query.bindNull(1);
        }
        else {
            query.bindString(1, platformKey);
        }
        query.bindLong(2, status);
        query.bindLong(3, limit);
        query.bindLong(4, offset);
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<List<PendingRecordOperation>>() {
            @Override
            public List<PendingRecordOperation> call() throws Exception {
                final Cursor cursor = DBUtil.query(PendingRecordDaoImpl.this.database, query, false, null);
                try {
                    // Column indexes are looked up by name once, before the loop. A missing column
                    // throws IllegalArgumentException instead of reading the wrong field.
                    final int idColumn = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    final int platformKeyColumn = CursorUtil.getColumnIndexOrThrow(cursor, "platformKey");
                    final int operationTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "operationType");
                    final int sortColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sort");
                    final int operationColumn = CursorUtil.getColumnIndexOrThrow(cursor, "operation");
                    final int statusColumn = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    final int createTimeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "createTime");
                    // An empty result gives an empty list, never null.
                    final ArrayList<PendingRecordOperation> list = new ArrayList<PendingRecordOperation>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        final long id = cursor.getLong(idColumn);
                        final boolean isNull = cursor.isNull(platformKeyColumn);
                        String key = null;
                        if (!isNull) {
                            key = cursor.getString(platformKeyColumn);
                        }
                        payloadBuilder.getClass();
                        // The operation text is deserialized, or null is passed when the column is
                        // NULL. Values go to the constructor in the order id, key, type, sort,
                        // operation, status, createTime.
                        list.add(new PendingRecordOperation(id, key, cursor.getInt(operationTypeColumn), cursor.getInt(sortColumn), PendingRecordOperation.OperationConverter.deserialize(cursor.isNull(operationColumn) ? null : cursor.getString(operationColumn)), cursor.getInt(statusColumn), cursor.getLong(createTimeColumn)));
                    }
                    return list;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation
        );
    }

    /**
     * Inserts in a write transaction. Because the adapter uses INSERT OR REPLACE, a row with the
     * same id is replaced.
     */
    @Override
    public Object insertItem(final PendingRecordOperation pendingRecordOperation, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    insertAdapter.insert(pendingRecordOperation);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation
        );
    }

    /**
     * The method deletes the platform's status-4 rows through DeletePlatformCallable, which opens
     * its own transaction.
     */
    @Override
    public Object getByKey(final String platformKey, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new DeletePlatformCallable(this, platformKey), continuation);
    }

}
